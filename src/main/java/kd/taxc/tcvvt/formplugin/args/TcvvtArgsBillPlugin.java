/*
 * Shows the jtmc base-data field and makes it mandatory only while the issyncnszt flag is true.
 * This is applied when a new record is created and again each time that flag changes. Turning the
 * flag off also clears jtmc, so no value is left in a hidden field.
 */
package kd.taxc.tcvvt.formplugin.args;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TcvvtArgsBillPlugin extends AbstractFormPlugin {
    private static final String JT_MC = "jtmc";
    private static final String IS_SYNC_NSZT = "issyncnszt";

    @Override
    public void afterCreateNewData(EventObject e) {
        Boolean issyncnszt = (Boolean) this.getModel().getValue(IS_SYNC_NSZT);
        setJtmcMustInput(issyncnszt);
        this.getView().setVisible(issyncnszt,new String[]{JT_MC});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (IS_SYNC_NSZT.equalsIgnoreCase(name)) {
            Boolean issyncnszt = (Boolean) this.getModel().getValue(IS_SYNC_NSZT);
            setJtmcMustInput(issyncnszt);
            this.getView().setVisible(issyncnszt,new String[]{JT_MC});
            // The flag is unboxed here, so issyncnszt is expected never to be null.
            if (!issyncnszt)
                this.getModel().setValue(JT_MC,null);
        }
    }

    /**
     * Sets the must-input flag on both the BasedataProp behind jtmc and its BasedataEdit control.
     * The requirement therefore applies at the model level as well as on the edit control.
     */
    private void setJtmcMustInput(Boolean mustInput){
        BasedataEdit jtMcEdit = (BasedataEdit) this.getView().getControl(JT_MC);
        BasedataProp jtMcProp = (BasedataProp) jtMcEdit.getProperty();
        jtMcProp.setMustInput(mustInput);
        jtMcEdit.setMustInput(mustInput);
    }
}
