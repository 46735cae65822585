/*
 * init() makes a new instance and the two setters call NiceDialog's, then return this.
 * DialogUtil.show can thus chain them and still call setOutCancel and setWidth on the result.
 */
package com.jalrorix.commonlib.dialog;

import com.othershe.nicedialog.NiceDialog;
import com.othershe.nicedialog.ViewConvertListener;

/**
 * NiceDialog whose builder methods return this type.
 */
public class JalrorixNiceDialog extends NiceDialog {

    public static JalrorixNiceDialog init() {
        return new JalrorixNiceDialog();
    }

    @Override
    public JalrorixNiceDialog setLayoutId(int layoutId) {
        super.setLayoutId(layoutId);
        return this;
    }

    @Override
    public JalrorixNiceDialog setConvertListener(ViewConvertListener convertListener) {
        super.setConvertListener(convertListener);
        return this;
    }
}
