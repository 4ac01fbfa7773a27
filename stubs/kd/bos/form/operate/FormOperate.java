// Host stand-in: an operation of a form, by its key; the metadata gives its type.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate {
    private String operateKey;
    private String type;
    private IFormView view;
    private final OperateOption option = OperateOption.create();

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getEntityId() {
        return view == null ? null : view.getEntityId();
    }

    public OperateOption getOption() {
        return option;
    }
}
