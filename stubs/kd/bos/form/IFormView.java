// Host stand-in: a form as the host shows it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {
    String getPageId();

    String getEntityId();

    String getFormId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IFormView getParentView();

    IFormView getView(String pageId);

    <T> T getControl(String key);

    IPageCache getPageCache();

    <T> T getService(Class<T> type);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void showMessage(String msg);

    void showErrorNotification(String msg);

    void showTipNotification(String msg);

    void showTipNotification(String msg, Integer delay);

    void showSuccessNotification(String msg);

    void showLoading(kd.bos.dataentity.entity.LocaleString msg, int milliseconds);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener, java.util.Map<Integer, String> btnNameMaps, String customValue);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener, java.util.Map<Integer, String> btnNameMaps);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    void updateView();

    void updateView(String key);

    void download(String url);

    OperationResult invokeOperation(String operateKey);

    void sendFormAction(IFormView view);
}
