/*
 * List plugin that adds nothing to the AbstractListPlugin behaviour it inherits.
 */
package kd.taxc.tcvvt.formplugin.declare;

import kd.bos.list.plugin.AbstractListPlugin;

public class MainReportListPlugin extends AbstractListPlugin {
}
