/*
 * An InputStreamResource that reports a file name and a fixed content length.
 */
package com.drarenor.smartdata.agiledataengine.util;

import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.io.InputStreamResource;

public class CommonInputStreamResourceUtil extends InputStreamResource {

    private String fileName;

    private int length = -1;

    /**
     * Create a new InputStreamResource.
     *
     * @param inputStream the InputStream to use
     */
    public CommonInputStreamResourceUtil(InputStream inputStream,String fileName) {
        super(inputStream);
        // A blank name falls back to "敏捷问数.zip". With this constructor the length stays -1.
        this.fileName = StringUtils.isBlank(fileName) ? "敏捷问数.zip" : fileName;
    }

    /**
     * This constructor leaves fileName null, so getFilename returns null.
     */
    public CommonInputStreamResourceUtil(InputStream inputStream,int length) {
        super(inputStream);
        this.length = length;
    }

    @Override
    public String getFilename(){
        return this.fileName;
    }

    @Override
    public long contentLength() {
        // A length of 0 is reported as 1. The default -1 is passed through unchanged.
        return this.length == 0 ? 1 : this.length;
    }
}
