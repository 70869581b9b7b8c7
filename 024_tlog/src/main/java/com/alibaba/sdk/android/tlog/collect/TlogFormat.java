package com.alibaba.sdk.android.tlog.collect;

public final class TlogFormat {
	/**
	 * RECORD_END is built once at class load, so changing these chars later does not change it.
	 */
	public static char END_MARKER_CHAR = 0x03;
	public static char LINE_BREAK_CHAR = 0x0A;
	public static String RECORD_END = String.format("%c%c", END_MARKER_CHAR, LINE_BREAK_CHAR);
	public static char FIELD_SEPARATOR = 0x01;
	/**
	 * Default file-name prefix, also used by deleteOldFiles when no name is given.
	 */
	public static String APP_NAME = "DEMOAPP";
	/**
	 * The path uploaded when none is given. FileUtils.resolvePath takes it for today's log file.
	 */
	public static final String DEFAULT_PATH = "";
	public static final byte[] MAGIC_BYTES = new byte[] { 0x4D, 0x4F, 0x54, 0x55 };
}
