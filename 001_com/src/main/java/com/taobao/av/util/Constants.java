/*
 * Shared values for video publishing: publisher and filter page addresses, request codes for
 * publish and filter results, and extra keys for title, query and temporary video path.
 */
package com.taobao.av.util;

public class Constants {
	public static final String PUBLISH_UI_URI = "http://svideo.shop.example/av/publisher.html";
	public static final String FILTER_UI_URI = "http://svideo.shop.example/av/filter.html";
	public static final int REQUEST_CODE_FOR_VIDEO_PUB_SUCCESS = 100;
	public static final int REQUEST_CODE_FOR_VIDEO_PUB_PRE = 101;
	public static final int REQUEST_CODE_FOR_VIDEO_FILTER = 102;

	// Parameters for video publish
	public static final String PUBLISH_TITLE_KEY = "pub_title_key";
	public static final String PUBLISH_QUERY = "pub_query";
	public static final String PUBLISH_TEMP_VIDEO_PATH = "tempVideoPath";
}
