package com.drarenor.app.host;

import com.drarenor.app.service.DWOnLoad;
import com.drarenor.app.service.DWService;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.restful.DWRequestBody;
import com.drarenor.app.service.restful.DWRequestMapping;
import com.drarenor.app.service.restful.DWRestfulService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the maker's application platform host: finds the module's DWService beans, maps
 * the methods of every {@link DWRestfulService} interface to their {@link DWRequestMapping} path and
 * HTTP method and every other service method to {@code /restful/service/<module>/<ServiceName>/<method>},
 * and calls each {@link DWOnLoad} method once when the application is ready.
 */
@Component
public class DWServiceRegistry implements SmartInitializingSingleton {

    private static final Logger LOGGER = LoggerFactory.getLogger(DWServiceRegistry.class);

    /** A service method with the bean that runs it. */
    public static class Route {
        private final String serviceName;
        private final Object bean;
        private final Method method;
        private final int bodyIndex;

        Route(String serviceName, Object bean, Method method, int bodyIndex) {
            this.serviceName = serviceName;
            this.bean = bean;
            this.method = method;
            this.bodyIndex = bodyIndex;
        }

        public String getServiceName() {
            return serviceName;
        }

        public Object getBean() {
            return bean;
        }

        public Method getMethod() {
            return method;
        }

        /** Index of the parameter that takes the whole request body; -1 for named parameters. */
        public int getBodyIndex() {
            return bodyIndex;
        }
    }

    private final ApplicationContext applicationContext;
    /** "POST /instant/agileData" -> route */
    private final Map<String, Route> restfulRoutes = new HashMap<>();
    /** service name (interface simple name or bean name) -> method name -> overloads */
    private final Map<String, Map<String, List<Route>>> serviceRoutes = new HashMap<>();

    public DWServiceRegistry(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public void afterSingletonsInstantiated() {
        applicationContext.getBeansOfType(DWService.class).forEach((beanName, bean) -> {
            for (Class<?> type : ClassUtils.getAllInterfacesForClassAsSet(AopUtils.getTargetClass(bean))) {
                if (type != DWService.class && DWService.class.isAssignableFrom(type)) {
                    register(beanName, bean, type);
                }
            }
        });
        LOGGER.info("platform host: {} RESTful paths {}, services {}", restfulRoutes.size(), restfulRoutes.keySet(), serviceRoutes.keySet());
    }

    private void register(String beanName, Object bean, Class<?> type) {
        boolean restful = type.isAnnotationPresent(DWRestfulService.class);
        for (Method method : type.getMethods()) {
            if (Modifier.isStatic(method.getModifiers()) || method.isDefault()) {
                continue;
            }
            DWRequestMapping mapping = method.getAnnotation(DWRequestMapping.class);
            if (restful && mapping != null) {
                restfulRoutes.put(mapping.method().name() + " " + normalize(mapping.path()),
                        new Route(type.getSimpleName(), bean, method, bodyIndex(method)));
                continue;
            }
            // parameters are named as the implementation names them (abstract interface methods
            // carry no names of their own in the compiled class without -parameters)
            Route route = new Route(type.getSimpleName(), bean, AopUtils.isJdkDynamicProxy(bean) ? method
                    : ClassUtils.getMostSpecificMethod(method, AopUtils.getTargetClass(bean)), -1);
            for (String name : new String[]{type.getSimpleName(), beanName}) {
                serviceRoutes.computeIfAbsent(name, k -> new HashMap<>())
                        .computeIfAbsent(method.getName(), k -> new ArrayList<>()).add(route);
            }
        }
    }

    /** The @DWRequestBody parameter, or the only parameter when none is marked. */
    private static int bodyIndex(Method method) {
        for (int i = 0; i < method.getParameterCount(); i++) {
            if (method.getParameters()[i].isAnnotationPresent(DWRequestBody.class)) {
                return i;
            }
        }
        return method.getParameterCount() == 1 ? 0 : -1;
    }

    static String normalize(String path) {
        String p = path.startsWith("/") ? path : "/" + path;
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    public Route findRestful(String httpMethod, String path) {
        return restfulRoutes.get(httpMethod + " " + normalize(path));
    }

    public boolean hasRestfulPath(String path) {
        String suffix = " " + normalize(path);
        return restfulRoutes.keySet().stream().anyMatch(k -> k.endsWith(suffix));
    }

    /**
     * The service method named, among overloads the one whose parameter names are exactly the
     * given ones, else the one with the most of them present.
     */
    public Route findService(String serviceName, String methodName, Set<String> argumentNames) {
        List<Route> overloads = serviceRoutes.getOrDefault(serviceName, Map.of()).get(methodName);
        if (overloads == null) {
            return null;
        }
        Route best = null;
        long bestScore = -1;
        for (Route route : overloads) {
            Set<String> names = new LinkedHashSet<>();
            for (java.lang.reflect.Parameter parameter : route.getMethod().getParameters()) {
                names.add(parameter.getName());
            }
            if (names.equals(argumentNames)) {
                return route;
            }
            long present = names.stream().filter(argumentNames::contains).count();
            long score = present * 1000 - (names.size() - present);
            if (score > bestScore) {
                best = route;
                bestScore = score;
            }
        }
        return best;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void runOnLoad() {
        Set<String> done = new HashSet<>();
        applicationContext.getBeansOfType(DWService.class).forEach((beanName, bean) -> {
            Class<?> target = AopUtils.getTargetClass(bean);
            List<Method> candidates = new ArrayList<>();
            for (Class<?> type : ClassUtils.getAllInterfacesForClassAsSet(target)) {
                candidates.addAll(List.of(type.getMethods()));
            }
            candidates.addAll(List.of(target.getMethods()));
            for (Method method : candidates) {
                if (!method.isAnnotationPresent(DWOnLoad.class) || method.getParameterCount() != 0
                        || !done.add(beanName + "#" + method.getName())) {
                    continue;
                }
                DWServiceContext.setContext(new DWServiceContext());
                try {
                    Method callable = AopUtils.selectInvocableMethod(method, bean.getClass());
                    LOGGER.info("platform host: @DWOnLoad {}.{} -> {}", beanName, method.getName(), callable.invoke(bean));
                } catch (Exception e) {
                    LOGGER.error("platform host: @DWOnLoad {}.{} failed", beanName, method.getName(),
                            e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e);
                } finally {
                    DWServiceContext.setContext(null);
                }
            }
        });
    }
}
