/*
 * Holds the IAM and ASM service base addresses injected from remote.api.iamAddr and
 * remote.api.asmAddr; the placeholders have no defaults, so both properties must be set.
 */
package com.drarenor.smartdata.agiledataengine.core.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class RemoteApiConfig {

    @Value("${remote.api.iamAddr}")
    public String iamAddr;
    @Value("${remote.api.asmAddr}")
    public String asmAddr;

    public String getIamAddr() {
        return iamAddr;
    }

    public void setIamAddr(String iamAddr) {
        this.iamAddr = iamAddr;
    }

    public String getAsmAddr() {
        return asmAddr;
    }

    public void setAsmAddr(String asmAddr) {
        this.asmAddr = asmAddr;
    }

    public RemoteApiConfig() {
    }
}
