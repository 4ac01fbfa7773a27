/*
 * Operation service plugin with no overrides, so every base behaviour runs unchanged.
 */
package kd.taxc.tcvvt.formplugin.rollinformation;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

@Deprecated
public class GroupRollSaveOp extends AbstractOperationServicePlugIn {

}
