// Host stand-in: a text in several languages; the stand-in holds one (zh_CN).
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    /**
     * In this stub this always reads the zh_CN entry, while the host's LocaleString gives the text
     * of the current language.
     */
    public String getLocaleValue() {
        return get("zh_CN");
    }

    public void setLocaleValue(String value) {
        put("zh_CN", value);
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
