/*
 * Holds settings read once from the application properties file when the class is first loaded:
 * the IAM login URL, the theme map domain, the license key URL built from it, the license key MD5
 * key and the request source id. Because they are static finals, property changes made after class
 * loading are not seen.
 */
package com.drarenor.smartdata.agiledataengine.core.constant;

import com.drarenor.app.common.DWApplicationPropertiesUtils;

/**
 * 静态变量存放
 *
 */
public final class StaticConfig {

    private StaticConfig() {

    }

    /**
     * IAM登录地址，用于获取租户信息
     */
    public static final String IAM_USERLOGINURL = DWApplicationPropertiesUtils.getProperty(AsmFieldNameConstant.APPLICATION_PROPERTIES_NAME, "iamUserLoginUrl");
    /**
     * IAM服务的化名
     */
    public static final String IAM_IDENTITYTYPE = AsmFieldNameConstant.SECRETKEY_KEY;
    /**
     * 调用主题图服务域名
     */
    public static final String THEMEMAP_DOMAIN_URL = DWApplicationPropertiesUtils.getProperty(AsmFieldNameConstant.APPLICATION_PROPERTIES_NAME, "drarenor.km.url");
    /**
     * 请求获取lincese的url
     */
    public static final String THEMEMAP_LICENSEKEY_URL = THEMEMAP_DOMAIN_URL + "/service/knowledgegraph/app/getLicenseKey";
    /**
     * licenseKey md5值秘钥
     */
    public static final String THEMEMAP_LICENSEKEY_MD5_KEY = DWApplicationPropertiesUtils.getProperty(AsmFieldNameConstant.APPLICATION_PROPERTIES_NAME, "themeMap.licenseKey.md5.key");
    /**
     * 请求方标识
     */
    public static final String THEMEMAP_LICENSEKEY_REQUEST_FROM = DWApplicationPropertiesUtils.getProperty(AsmFieldNameConstant.APPLICATION_PROPERTIES_NAME, "themeMap.licenseKey.request.from");

}
