/*
 * Keeps at most one progress dialog per helper object and closes it on request.
 */
package com.taobao.av.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

/** One cancelable, indeterminate progress dialog at a time. */
public class ProgressDialogUtils {

    private ProgressDialog mDialog;

    public void showProgressDialog(Activity activity, int messageRes, DialogInterface.OnCancelListener cancelListener) {
        // Any dialog still held is closed first, so at most one is shown at a time.
        dismissProgressDialog();
        mDialog = new ProgressDialog(activity);
        mDialog.setMessage(activity.getString(messageRes));
        mDialog.setIndeterminate(true);
        // The back key cancels the dialog and calls cancelListener; a touch outside it does not.
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnCancelListener(cancelListener);
        mDialog.show();
    }

    public void dismissProgressDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // The reference is cleared even when the dialog was already hidden, so the next show
        // starts fresh.
        mDialog = null;
    }
}
