/*
 * Returns the MD5 digest of a string as lowercase hexadecimal via Apache Commons Codec.
 */
package com.drarenor.smartdata.agiledataengine.util;

import org.apache.commons.codec.digest.DigestUtils;

public class DigestHashingUtils {

    public static String mdhasing(String originStr)
    {
        return DigestUtils.md5Hex(originStr);
    }

}
