package com.drarenor.smartdata.agiledataengine.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.springframework.core.io.ClassPathResource;
import org.springframework.util.StreamUtils;

public class FileReadUtils {

    public static String readFile(String fileName) {

        try {
            // Reads the classpath resource "template/<fileName>.txt" as UTF-8. A missing file or
            // read error is rethrown as an unchecked RuntimeException.
            ClassPathResource classPathResource = new ClassPathResource("template/"+ fileName + ".txt");
            String content = StreamUtils.copyToString(classPathResource.getInputStream(), StandardCharsets.UTF_8);
            return content;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }
}
