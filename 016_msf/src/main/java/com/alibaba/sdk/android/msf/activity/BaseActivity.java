package com.alibaba.sdk.android.msf.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.WindowManager;

import com.alibaba.sdk.android.msf.common.TMFlexibleLoadingDialog;

/**
 * Base of the msf screens: back (also the system back key), a background job (backRun on its own
 * thread, started by startBackThread), the loading dialog and the alert dialogs. It sets no
 * content: each screen requests its window features and sets its layout itself.
 */
public class BaseActivity extends Activity {

	private TMFlexibleLoadingDialog progressDialog;

	protected void back() {
		finish();
		overridePendingTransition(-1, -1);
	}

	@Override
	public void onBackPressed() {
		back();
	}

	/** The screen's background job; runs off the UI thread, see startBackThread. */
	public void backRun() {
	}

	public void startBackThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				backRun();
			}
		}, getClass().getSimpleName()).start();
	}

	public void initProgressDialog() {
		progressDialog = new TMFlexibleLoadingDialog(this);
	}

	public void showProgressBar() {
		if (progressDialog != null && !isFinishing()) {
			progressDialog.show();
		}
	}

	public void hideProgressBar() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/** The screen is drawn below an opaque status bar. */
	public void hideTranslucent() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	}

	/** A dialog with one confirming button, not yet shown. */
	public AlertDialog creatAlertDialog(String title, String msg, DialogInterface.OnClickListener ok) {
		return new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setCancelable(false)
				.setPositiveButton("确定", ok).create();
	}

	/** A dialog with two buttons, not yet shown. */
	public AlertDialog creatAlertDialog(String title, String msg, String btn1, DialogInterface.OnClickListener l1,
			String btn2, DialogInterface.OnClickListener l2) {
		return new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setCancelable(false)
				.setPositiveButton(btn1, l1).setNegativeButton(btn2, l2).create();
	}

	/** Shows a warning that the user only closes. */
	public AlertDialog creatWarnAlertDialog(String title, String msg) {
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
				.setPositiveButton("确定", null).create();
		if (!isFinishing()) {
			dialog.show();
		}
		return dialog;
	}
}
