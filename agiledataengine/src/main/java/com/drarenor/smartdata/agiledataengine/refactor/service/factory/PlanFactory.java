package com.drarenor.smartdata.agiledataengine.refactor.service.factory;

import com.drarenor.smartdata.agiledataengine.refactor.enumtype.PlanTypeEnum;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Definition;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.plan.PlanBase;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * PlanFactory 计划工厂 (重构版)/Plan Factory (Refactored)
 * <p>
 * 静态工厂类，用于根据定义创建相应的 {@link PlanBase} 实例。
 * <p>
 * Static factory class for creating {@link PlanBase} instances based on {@link Definition}.
 */
public class PlanFactory {

    private static final String CLASSPATH = "com.drarenor.smartdata.agiledataengine.refactor.pojo.plan";

    /**
     * 根据传入的定义创建相应的 Plan 对象。
     * Creates a Plan object based on the provided definition.
     *
     * @param definition 计划定义，包含创建 Plan 所需的信息 / Plan definition containing information needed to create the Plan
     * @return 创建的 Plan 对象，如果创建失败则为 null / The created Plan object, or null if creation fails
     */
    public static PlanBase createPlan(Definition definition) {
        try {
            String type = definition.getDefinitionType();
            PlanTypeEnum typeEnum = PlanTypeEnum.getEnumByType(type);
            // The class name is the plan package plus the enum's class name, joined with a dot.
            // Any failure in lookup, loading, the PlanBase cast or initInstance is caught below
            // and turns into null, so callers must check the result.
            Object o = newInstance(StringUtils.join(new String[]{CLASSPATH, typeEnum.getClassName()}, "."));
            return Optional.ofNullable(o).map(obj -> {
                PlanBase ins = (PlanBase) obj;
                // The instance is initialised with the raw definition type, not the enum.
                ins.initInstance(type, definition);
                return ins;
            }).orElse(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 通过类名创建一个实例。
     * Creates an instance by class name.
     *
     * @param className 类名 / Class name
     * @return 创建的实例 / Created instance
     * @throws Exception 如果无法创建实例 / If the instance cannot be created
     */
    public static Object newInstance(String className) throws Exception {
        if (StringUtils.isBlank(className)) {
            return null;
        }
        // Class.newInstance needs a public no-arg constructor and passes on any checked exception
        // the constructor throws.
        Class aClass = Class.forName(className);
        return aClass.newInstance();
    }
}
