package com.drarenor.app.resource;

import com.drarenor.app.service.DWServiceContext;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Stand-in for the maker's platform class: the module's message bundle ({@code messages*.properties},
 * UTF-8) for the locale of the current request ("locale" header, e.g. zh_TW), with pattern
 * arguments. An unknown key answers itself.
 */
public final class DWModuleMessageResourceBundleUtils {

    private static final String BASE_NAME = "messages";

    private DWModuleMessageResourceBundleUtils() {
    }

    public static String getString(String key) {
        Object locale = DWServiceContext.getContext().getRequestHeader().get("locale");
        try {
            return ResourceBundle.getBundle(BASE_NAME, toLocale(locale == null ? "" : locale.toString())).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    public static String getString(String key, Object... args) {
        return MessageFormat.format(getString(key), args);
    }

    private static Locale toLocale(String locale) {
        String[] parts = locale.replace('-', '_').split("_");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }
}
