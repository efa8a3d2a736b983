// Stand-in for the host platform: an operation a user started on a form.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.form.IFormView;

public class FormOperate {
    private final String operateKey;
    private final ILocaleString operateName;
    private final IFormView view;
    private final OperateOption option = OperateOption.create();

    public FormOperate(String operateKey, ILocaleString operateName, IFormView view) {
        this.operateKey = operateKey;
        this.operateName = operateName;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public ILocaleString getOperateName() {
        return operateName;
    }

    public IFormView getView() {
        return view;
    }

    public OperateOption getOption() {
        return option;
    }
}
