/*
 * Counts tokens in a string with the jtokkit encoding registered for the ADA-002 embedding model,
 * using a registry built once per class load.
 */
package com.drarenor.smartdata.agiledataengine.util;

import com.knuddels.jtokkit.Encodings;
import com.knuddels.jtokkit.api.Encoding;
import com.knuddels.jtokkit.api.EncodingRegistry;
import com.knuddels.jtokkit.api.ModelType;

import org.springframework.util.StringUtils;

public class TokenUtils {

    private static final EncodingRegistry encodingRegistry = Encodings.newDefaultEncodingRegistry();

    public static int getTokenSize(String data) {
        // Null or empty input returns Integer.MAX_VALUE, so it compares as larger than any token
        // limit.
        if(!StringUtils.hasLength(data)) {
            return Integer.MAX_VALUE;
        }
        Encoding encoding = encodingRegistry.getEncodingForModel(ModelType.TEXT_EMBEDDING_ADA_002);
        return encoding.countTokens(data);
    }

}
