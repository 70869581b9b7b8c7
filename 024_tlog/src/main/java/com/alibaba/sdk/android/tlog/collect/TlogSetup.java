package com.alibaba.sdk.android.tlog.collect;

import android.content.Context;

import com.alibaba.sdk.android.tlog.service.TlogContext;

/**
 * Sets the collection up: the steps are noted, and setContext applies them to TLogController,
 * which then filters and encrypts every record. Records reach the log file only after
 * enableFileOutput, and pass the filter only after start.
 */
public final class TlogSetup {
	private static final TlogSetup instance = new TlogSetup();
	private String level;
	private boolean started;
	private boolean fileOutput;

	private TlogSetup() {
	}

	public static TlogSetup getInstance() {
		return instance;
	}

	/** Forgets an earlier setup and the module levels that the controller holds. */
	public void prepare() {
		level = null;
		started = false;
		fileOutput = false;
		TLogController.getInstance().clearModules();
	}

	public void setLevel(String level) {
		this.level = level;
	}

	/** Logging on at the set level, which stays until it is changed. */
	public void start() {
		started = true;
	}

	public void enableFileOutput() {
		fileOutput = true;
	}

	public void setContext(Context context) {
		TLogController controller = TLogController.getInstance();
		if (level != null) {
			controller.setLevel(level);
		}
		if (started) {
			controller.disableAutoClose();
			controller.enableSwitch();
		}
		controller.init(context);
		// The device id keys the encryption of the records.
		TlogConfig.setDeviceInfoProvider(new Tagged() {
			@Override
			public String getName() {
				return TlogContext.appContext == null ? null : TlogContext.appContext.getUserTrackerId();
			}
		});
		if (fileOutput) {
			TlogConfig.setCallback(controller);
		}
	}
}
