package com.alibaba.sdk.android.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.executor.ExecutorService;

/**
 * A task that shows a progress dialog on its activity while it works (asyncExecute, in the
 * background); an exception goes to doWhenException, and doFinally dismisses the dialog. Its
 * asyncExecute takes and returns Objects, as its subclasses override it.
 */
public abstract class TaskWithDialog<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected final Activity activity;
    protected final DialogHelper dialogHelper;

    public TaskWithDialog(Activity activity) {
        this.activity = activity;
        this.dialogHelper = new DialogHelper(activity);
    }

    protected abstract Object asyncExecute(Object[] params);

    protected abstract void doWhenException(Throwable t);

    @Override
    @SuppressWarnings("unchecked")
    protected final Result doInBackground(Params... params) {
        try {
            return (Result) asyncExecute(params);
        } catch (Throwable t) {
            doWhenException(t);
            return null;
        } finally {
            doFinally();
        }
    }

    @Override
    protected void onPreExecute() {
        dialogHelper.showProgressDialog(null);
    }

    /** Dismisses the dialog on the UI thread. */
    protected void doFinally() {
        AlibabaSDK.getService(ExecutorService.class).postUITask(new Runnable() {
            @Override
            public void run() {
                dialogHelper.dismissProgressDialog();
            }
        });
    }

    /** The activity's progress dialog. */
    public static class DialogHelper {

        private final Activity activity;
        private ProgressDialog dialog;

        public DialogHelper(Activity activity) {
            this.activity = activity;
        }

        public void showProgressDialog(String message) {
            if (activity.isFinishing()) {
                return;
            }
            dialog = new ProgressDialog(activity);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setMessage(message);
            dialog.show();
        }

        public void dismissProgressDialog() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }
}
