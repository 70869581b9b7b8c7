/*
 * Maps kinds of file to a numeric type, an extension and a hex prefix of the file's leading bytes,
 * and detects a file's kind from those bytes. getFileTypeEnum reads eight bytes from a file,
 * getFileHeadInfo turns them into an uppercase hex string, and getFileTypeByHeadInfo returns the
 * first constant, in declaration order, whose prefix starts that string. Several constants share a
 * type number, extension or prefix, so single-result lookups return the first match, while
 * getByFormat and getByHeadInfo collect every match. The setters change a constant's fields for
 * every caller in the process.
 */
package com.alibaba.sdk.android.media.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Declaration order decides ties: getByType(24) returns TYPE_MP4 rather than TYPE_IPA, and a
 * header starting D0CF11E0 resolves to TYPE_DOC before TYPE_XLS or TYPE_PPT.
 */
public enum FileTypeEnum {
    TYPE_JPG(0, "jpg", "FFD8"), 
    TYPE_GIF(1, "gif", "47494638"),  //GIF89a  47 49 46 38 39 61  GIF87a 47 49 46 38 37 61   
    TYPE_PNG(2, "png", "89504E47"),
    TYPE_BMP(3, "bmp", "424D"),
    TYPE_WEBP(35, "webp", "5249464634500100"),
    
    /**
     * FFFFFFFF marks kinds not told apart by header (see isPlainTxt); a file whose first four
     * bytes are all 0xFF would therefore be reported as TYPE_JS, the first such constant.
     */
    TYPE_JS(4, "js", "FFFFFFFF"),
    TYPE_CSS(5, "css", "FFFFFFFF"),
    TYPE_DOC(6, "doc", "D0CF11E0"), // 208 207 17 224
    TYPE_DOCX(7, "docx", "504B0304"), //80 75 3 4
    TYPE_XLS(8, "xls", "D0CF11E0"), // 208 207 17 224
    TYPE_XLSX(9, "xlsx", "504B0304"), //80 75 3 4
    TYPE_PPT(10, "ppt", "D0CF11E0"), // 208 207 17 224
    TYPE_PPTX(11, "pptx", "504B0304"), //80 75 3 4
    TYPE_HTML(12, "html", "FFFFFFFF"),
    TYPE_MP3(15, "mp3", "FFFFFFFF"),
    TYPE_AMR(28, "amr", "FFFFFFFF"),
    TYPE_MEDIA(14, "flv", "FFFFFFFF"),
    /**
     * TYPE_OTHER and TYPE_ZIP share the extension "zip", so getByFormat("zip") returns both,
     * TYPE_OTHER first.
     */
    TYPE_OTHER(30, "zip", "FFFFFFFF"),
    TYPE_ZIP(16, "zip", "FFFFFFFF"),
    TYPE_RAR(17, "rar", "FFFFFFFF"),
    TYPE_PSD(18, "psd", "FFFFFFFF"), 
    TYPE_AI(19, "ai", "FFFFFFFF"), 
    TYPE_FLA(20, "fla", "FFFFFFFF"),
    TYPE_TXT(21, "txt", "FFFFFFFF"),
    TYPE_MAX(22, "max", "FFFFFFFF"),
    TYPE_WMV(27, "wmv", "FFFFFFFF"),
    TYPE_AVI(23, "avi", "FFFFFFFF"),

    
    TYPE_MP4(24, "mp4", "FFFFFFFF"),
    TYPE_APK(33, "apk", "FFFFFFFF"),

    TYPE_IPA(24, "ipa", "FFFFFFFF"),

    TYPE_RMVB(26, "rmvb", "FFFFFFFF"),
    /**
     * Both SWF constants carry type 29, so getByType(29) yields TYPE_SWF.
     */
    TYPE_SWF(29, "swf", "4657"),
    TYPE_SWF_CMS(29, "swf", "4357"),
    TYPE_EXE(32, "exe", "FFFFFFFF"),
    //增加以ID3开头的mp3文件
    TYPE_MP3_CHECK(15, "mp3", "4944"),

    /**
     * This prefix is fourteen hex digits, seven bytes, so it still fits inside the eight bytes
     * getFileTypeEnum reads.
     */
    TYPE_PDF(13,"pdf","255044462D312E");
	public void setType(int type) {
		this.type = type;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setHeadInfo(String headInfo) {
		this.headInfo = headInfo;
	}



	public int getType() {
		return this.type;
	}

	public String getFormat() {
		return this.format;
	}

	public String getHeadInfo() {
		return headInfo;
	}
	private int type;
	private String format;
	private String headInfo;

	FileTypeEnum(int type, String format, String headInfo) {
		this.type = type;
		this.format = format;
		this.headInfo = headInfo;
	}

	/**
	 * 返回格式为key=format,value=headInfo
	 * 
	 * @return
	 */
	public Map<String, String> getFormatMap() {
		// Builds a new one-entry map on each call, keyed by extension.
		Map<String, String> formatMap = new HashMap<String, String>();
		formatMap.put(this.getFormat(), this.getHeadInfo());
		return formatMap;
	}

    /**
     * 文件头是否为 FFFFFFFF格式（不按文件头区分的类型）
     * @return
     */
    public boolean isPlainTxt(){
        if(headInfo.equals("FFFFFFFF")){
            return true;
        }
        return false;
    }
	/**
	 * 根据类型得到具体枚举对象
	 * 
	 * @param type
	 * @return
	 */
	public static FileTypeEnum getByType(int type) {
		for (FileTypeEnum formatVersion : FileTypeEnum.values()) {
			if (formatVersion.getType() == type) {
				return formatVersion;
			}
		}
		return null;
	}

	/**
	 * Returns null for null input but an empty list when nothing matches; comparison ignores case,
	 * so "ZIP" matches both zip constants.
	 */
	public static List<FileTypeEnum> getByFormat(String format) {
        if(format == null){
            return null;
        }
		List<FileTypeEnum> result = new ArrayList<FileTypeEnum>();
		for (FileTypeEnum formatVersion : FileTypeEnum.values()) {
			if (formatVersion.getFormat().equalsIgnoreCase(format)) {
				result.add(formatVersion);
			}
		}
		return result;
	}

	/**
	 * Collects every constant whose prefix begins the given hex, e.g. a header starting 504B0304
	 * yields TYPE_DOCX, TYPE_XLSX and TYPE_PPTX.
	 */
	public static List<FileTypeEnum> getByHeadInfo(String headInfo) {
        if(headInfo == null){
            return Collections.emptyList();
        }
		List<FileTypeEnum> result = new ArrayList<FileTypeEnum>();
		for (FileTypeEnum formatVersion : FileTypeEnum.values()) {
			if (headInfo.startsWith(formatVersion.getHeadInfo())) {
				result.add(formatVersion);
			}
		}
		return result;
	}

    /**
     * 判断是否是图片格式
     * @param headInfo
     * @return
     */
    public static boolean isImg(String headInfo){
        List<FileTypeEnum> types = getByHeadInfo(headInfo);
        if(types == null){
            return false;
        }
        // True if any matched constant is one of the four listed image kinds; TYPE_WEBP is not
        // among them.
        for(FileTypeEnum type : types){
           switch(type){
               case TYPE_JPG:
               case TYPE_GIF:
               case TYPE_PNG:
               case TYPE_BMP:
                   return true;
           }
        }
        return false;
    }

    /**
     * 判断是否是图片格式
     * @param type
     * @return
     */
    public static boolean isImg(int type){
        // Relies on getByType, so only the first constant with this type number is tested.
        FileTypeEnum fileType = getByType(type);
        if(fileType == null){
           return false;
        }
        switch(fileType){
           case TYPE_JPG:
           case TYPE_GIF:
           case TYPE_PNG:
           case TYPE_BMP:
               return true; 
        }
        return false;
    }
    /**
     * 根据文件头部头8位信息获得文件类型
     * @param src
     * @return
     */
    public static FileTypeEnum getFileTypeByHeadInfo(String src){
       if(src == null){
           return null;
       }
        for(FileTypeEnum formatVersion : FileTypeEnum.values()){
            // A string beginning 89504E47 returns TYPE_PNG; null when no prefix matches.
            if(src.startsWith(formatVersion.getHeadInfo()))
            return formatVersion;
        }
        return null;
    }

    /**
     * 通过二进制流获得文件头前8位
     * @param src
     * @return
     */
	public static String getFileHeadInfo(byte[] src) {
		byte[] b;
        // Takes at most the first eight bytes; shorter arrays are encoded whole.
        if(src.length >= 8){
            b = new byte[8];
        }else{
            b = new byte[src.length];
        }
        System.arraycopy(src, 0, b, 0, b.length);

		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			// Masking gives the unsigned value and the padding keeps two digits per byte, so
			// {(byte)0xFF, 0x0A} becomes "ff0a", then "FF0A" after uppercasing.
			int v = b[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString().toUpperCase();
	}
    /**
     * 对文件的类型进行判断
     */
    public static FileTypeEnum getFileTypeEnum(File file) {
        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
            // The buffer is always eight bytes; if read fills fewer, the remaining zero bytes are
            // still encoded into the header string.
            byte[] b = new byte[8];
            is.read(b);
            return FileTypeEnum.getFileTypeByHeadInfo(getFileHeadInfo(b));
        } catch (Exception e) {
            // Any failure, such as a missing file, is logged and the method falls through to
            // return null.
            Log.e("FileTypeEnum","getFileType---exception:"+e.getMessage());
        }
        finally{
                if (is != null) {
                    try {
                        // Closing in finally releases the stream whether the read succeeded or
                        // threw.
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
        }

        return null;
    }

}
