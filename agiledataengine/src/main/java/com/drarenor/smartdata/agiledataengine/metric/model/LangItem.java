package com.drarenor.smartdata.agiledataengine.metric.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 多语言
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class LangItem implements Serializable {

    private static final long serialVersionUID = 4468312402565312587L;

    private TitleItem title;

    /**
     * The title for the locale; null when there is no title.
     */
    public String getLangByLocale(String locale) {
        return title == null ? null : title.getTitleByLocale(locale);
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class TitleItem implements Serializable {

        private static final long serialVersionUID = -5503604934213931003L;

        private String zh_CN;

        private String zh_TW;

        private String en_US;

        /**
         * zh_CN and zh_TW get their own text; any other locale, null included, gets en_US.
         */
        public String getTitleByLocale(String locale) {
            if ("zh_CN".equals(locale)) {
                return zh_CN;
            } else if ("zh_TW".equals(locale)) {
                return zh_TW;
            }
            return en_US;
        }
    }
}
