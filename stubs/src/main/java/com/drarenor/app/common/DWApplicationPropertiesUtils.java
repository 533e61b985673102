package com.drarenor.app.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the maker's platform class: reads {@code <name>.properties} of the module from the
 * classpath; a JVM system property of the same key wins, so a run can point a key elsewhere.
 */
public final class DWApplicationPropertiesUtils {

    private static final Map<String, Properties> FILES = new ConcurrentHashMap<>();

    private DWApplicationPropertiesUtils() {
    }

    public static String getProperty(String fileName, String key) {
        String override = System.getProperty(key);
        return override != null ? override : FILES.computeIfAbsent(fileName, DWApplicationPropertiesUtils::load).getProperty(key);
    }

    private static Properties load(String fileName) {
        Properties properties = new Properties();
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName + ".properties")) {
            if (in != null) {
                properties.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + fileName + ".properties", e);
        }
        return properties;
    }
}
