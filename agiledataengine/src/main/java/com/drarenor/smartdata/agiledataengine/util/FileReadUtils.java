/*
 * Loads the classpath resource template/<name>.txt and returns its content decoded as UTF-8. An
 * IOException, including one for a missing resource, is rethrown wrapped in a RuntimeException.
 */
package com.drarenor.smartdata.agiledataengine.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.core.io.ClassPathResource;
import org.springframework.util.StreamUtils;

public class FileReadUtils {

    public static String readFile(String fileName) {

        try {
            ClassPathResource classPathResource = new ClassPathResource("template/"+ fileName + ".txt");
            try (InputStream inputStream = classPathResource.getInputStream()) {
                return StreamUtils.copyToString(inputStream, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }
}
