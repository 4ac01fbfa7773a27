package kd.taxc.tcvvt.common.util;

import kd.bos.form.IFormView;

/**
 * 页面标识
 */
public class PageIdUtils {

    /**
     * The page id of the view, for a control that sends its events back to this page.
     */
    public static String getPageId(IFormView view) {
        return view.getPageId();
    }
}
