package com.alibaba.sdk.android.task;

import android.os.AsyncTask;

/**
 * An AsyncTask whose work (asyncExecute) runs in the background; an exception goes to
 * doWhenException, and doFinally runs after either.
 */
public abstract class AbsAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected abstract Result asyncExecute(Params... params);

    protected abstract void doWhenException(Throwable t);

    protected void doFinally() {
    }

    @Override
    protected final Result doInBackground(Params... params) {
        try {
            return asyncExecute(params);
        } catch (Throwable t) {
            doWhenException(t);
            return null;
        } finally {
            doFinally();
        }
    }
}
