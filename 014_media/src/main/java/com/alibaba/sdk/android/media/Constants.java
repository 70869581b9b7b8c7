/*
 * Holds the SDK-wide constants: byte size units, generic error messages, upload states and upload
 * error messages, and image-loading options with their own error messages. The nested classes only
 * group related values. The enums pair each constant with the string, file type or number that
 * goes with it.
 */
package com.alibaba.sdk.android.media;

import com.alibaba.sdk.android.media.utils.FileTypeEnum;

public final class Constants {

	/**
	 * 1024 * 1024, so one MB is 1,048,576 bytes and KB is its 1,024-byte counterpart.
	 */
	public static final  int MB = 1024*1024; 
	
	public static final int KB = 1024;
	
	public static final String ERROR_NETWORK = " network is not connected";
	
	public static final String ERROR_UNKNOWN = " unknown error";
	
	public static final class Upload{
		
		/**
		 * The declaration order fixes each constant's ordinal: FAIL is 0 and PAUSE is 4.
		 */
		public enum UploadState{
			
			FAIL, SUCCESS, CANCEL, UPLOADING, PAUSE;
			
			/**
			 * Reverses ordinal(), so 1 returns SUCCESS. Anything outside 0 to 4 returns null
			 * instead of throwing, so callers must null-check the result. Reordering the constants
			 * would change how stored ints decode.
			 */
			public static UploadState valueOf(int ordinal){
				
				if(ordinal >= 0 && ordinal < values().length){
					return values()[ordinal];
				}
				
				return null;
			}
		}
		
		public static final class Error{
			
			// 后台token校验不通过
			public static final String SERVER_TOKEN = "InvalidToken";
			public static final String SERVER_SID = "InvalidSid";	
			
			public static final String LISTENER = "uploadListener == null";
			
			public static final String INIT_CONTEXT_WITH_NULL = " context can not be initialized with null";
			public static final String NOT_INIT = "upload must be init with UploadEngine before using";	
			
			public static final String NOT_TASK = " upload task cannot be found";			
			public static final String FILE_BLANK = "file is not exists or is not file or is empty";
			public static final String LIMIT_SIZE = " exceed limit size ";
			public static final String OPTIONS_LIMITSIZE = " options limitSize cannot be <= 0 ";
			public static final String OPTIONS_BLOCKSIZE = " options blockSize cannot be <= 0 ";
			
			public static final String NAMESPACE_EMPTY = " namespace cannot be empty";
			
			public static final String RESUME_FAIL = " resumed upload fail";
			public static final String RECOVERY_FAIL = "recovery upload failed";

			public static final String DATA_BLANK = "data cannot be empty";
		}		
	}
	
	public static final class ImageLoader{
		
		/**
		 * Each constant carries the font identifier string that getFormat returns, for example
		 * "wqy-microhei" for MICROHEI.
		 */
		public enum FontType{
			
			ZHENHEI("wqy-zenhei"),
			MICROHEI("wqy-microhei"),
			
			SHUSONG("fangzhengshusong"),
			KAITI("fangzhengkaiti"),
			HEITI("fangzhengheiti"),
			FANGSONG("fangzhengfangsong"),
			DROIDSANSFALLBACK("droidsansfallback");
			
			private String format;
			
			FontType(String format){
				this.format = format;
			}
			
			public final String getFormat(){
				return format;
			}
		}
		
		/**
		 * Links each image output format to its FileTypeEnum so the two can be converted without a
		 * separate lookup.
		 */
		public enum ImageFormat{
			
			PNG(FileTypeEnum.TYPE_PNG),
			WEBP(FileTypeEnum.TYPE_WEBP),
			BMP(FileTypeEnum.TYPE_BMP),			
			JPG(FileTypeEnum.TYPE_JPG);
			
			private FileTypeEnum typeEnum;
			
			ImageFormat(FileTypeEnum typeEnum){
				this.typeEnum = typeEnum;
			}
			
			public final FileTypeEnum getFileTypeEnum(){
				return typeEnum;
			}
			
		}
		
		/**
		 * The numbers lay out a 3x3 grid row by row from the top left: value = (row - 1) * 3 +
		 * column. For example, RIGHT_CENTER is row 2, column 3, giving (2 - 1) * 3 + 3 = 6.
		 */
		public enum WatermarkPosition{
			
			LEFT_TOP(1),
			LEFT_CENTER(4),
			LEFT_BOTTOM(7),
			
			CENTER_TOP(2),
			CENTER_CENTER(5),
			CENTER_BOTTOM(8),						
			
			RIGHT_TOP(3),
			RIGHT_CENTER(6),
			RIGHT_BOTTOM(9);
			
			private int format;
			
			WatermarkPosition(int format){
				this.format = format;
			}
			
			public final int getFormat(){
				return format;
			}
		}
		
		public static final class Error{
			public static final String BLANK_URI = "uri is blank";
			
			public static final String LISTENER = "loadingListener == null";
		}
	}
}
