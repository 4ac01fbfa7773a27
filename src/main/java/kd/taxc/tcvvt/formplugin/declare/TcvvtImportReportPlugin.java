/*
 * Form plugin that registers for upload and hyperlink events; its hyperlink handler has an empty
 * body, so link clicks do nothing.
 */
package kd.taxc.tcvvt.formplugin.declare;

import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TcvvtImportReportPlugin extends AbstractFormPlugin implements UploadListener, HyperLinkClickListener {

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

    }

}
