/*
 * Turns image processing settings into a suffix string that the loader's getImageUri appends to an
 * image URL. A Builder collects clamped values, build wraps it, and builderStr writes "@" followed
 * by "_<value><code>" segments, an optional crop segment, a format extension, and optional
 * watermark parameters. Fields left at 0 or false produce no segment, so only settings that were
 * set appear in the suffix.
 */
package com.alibaba.sdk.android.media.imageloader;

import android.os.Build;
import android.text.TextUtils;

import com.alibaba.sdk.android.media.Constants;
import com.alibaba.sdk.android.media.utils.EncodeUtil;
import com.alibaba.sdk.android.media.utils.MediaLog;
import com.alibaba.sdk.android.media.utils.StringUtils;

public class ImageOptions {
	private static final String TAG = "ImageOptions";

	private final Builder builder;

	private ImageOptions(Builder builder) {
		this.builder = builder;
	}

	/**
	 * Returns null only when there is no Builder; an all-default Builder still yields "@" plus the
	 * format extension.
	 */
	public String builderStr() {
		if (builder == null) {
			return null;
		}

		// Segment order is fixed by the calls below. For example, width(300).quality(90) produces
		// "@_300w_90Q" before the extension.
		StringBuilder str = new StringBuilder("@");
		appendPrm(str, "w", builder.width);
		appendPrm(str, "h", builder.height);
		appendPrm(str, "Q", builder.quality);
		appendPrm(str, "x", builder.multiple);
		appendPrm(str, "r", builder.rotate);
		appendPrm(str, "b", builder.brightness);
		appendPrm(str, "d", builder.contrast);
		appendPrm(str, "i", builder.immobilize);
		appendPrm(str, "c", builder.cut);
		appendPrm(str, "e", builder.edge);
		appendPrm(str, "o", builder.orientation);
		appendPrm(str, "l", builder.limit);
		// Emitted when any crop value is nonzero, so a crop starting at 0,0 also
		// appears. For example, advanceCut(10, 20, 300, 200) adds "_10-20-300-200a".
		if (builder.cutX != 0 || builder.cutY != 0 || builder.cutWidth != 0 || builder.cutHeight != 0) {
			String cut = new StringBuilder().append(builder.cutX)
					.append("-").append(builder.cutY).append("-")
					.append(builder.cutWidth).append("-").append(builder.cutHeight)
					.append("a").toString();
			str.append(new StringBuilder().append("_").append(cut).toString());
		}

		// The format starts out non-null and format() ignores null, so for options made by a
		// Builder this extension is always appended.
		if (builder.format != null) {
			String form = new StringBuilder(".")
					.append(builder.format.getFileTypeEnum().getFormat()).toString();
			str.append(form);
		}

		// The watermark block starts with the URL-encoded "|" separator, then "watermark=" and the
		// mode number, followed by "&key=value" pairs.
		if (builder.waterMark != null) {
			WaterMark mark = builder.waterMark;
			String waterstr = EncodeUtil.encodeURL("|");
			str.append(waterstr);
			String s = new StringBuilder().append("watermark=").append(mark.mode)
					.toString();
			str.append(s);
			// Distances and transparency stay 0 unless their setters were called, and appendMark
			// skips zeros, so unset values are left out.
			appendMark(str, "p", mark.position.getFormat());
			appendMark(str, "x", mark.distanceX);
			appendMark(str, "y", mark.distanceY);
			appendMark(str, "t", mark.transparency);
			// The logo-path constructor leads to a Base64 "object" value; the text constructor
			// leads to Base64 text and type, the size, and a colour only when one was set.
			if (WaterMark.MODE_IMAGE == mark.mode) {
				appendMark(str, "object",
						EncodeUtil.encodeBase64(mark.logoPath));
			} else if (WaterMark.MODE_FONT == mark.mode) {
				appendMark(str, "text",
						EncodeUtil.encodeBase64(mark.fontText));
				appendMark(str, "type",
						EncodeUtil.encodeBase64(mark.fontType.getFormat()));
				appendMark(str, "size", mark.fontSize);
				if (!StringUtils.isBlank(mark.fontColor)) {
					appendMark(str, "color",
							EncodeUtil.encodeBase64(mark.fontColor));
				}
			}
		}
		String paramters = str.toString();
		MediaLog.i(TAG, "builderStr:" + paramters);
		return paramters;
	}

	/**
	 * Integers are written only when nonzero, as "_" + value + code, so height 200 gives "_200h".
	 * Booleans are written only when true, as "_1" + code, so cut gives "_1c".
	 */
	private void appendPrm(StringBuilder str, String ext, Object value) {
		if (value == null) {
			return;
		}

		if (value instanceof Integer && ((Integer) value) != 0) {
			String s = new StringBuilder().append("_").append(value)
					.append(ext).toString();
			 str.append(s);
		}
		if (value instanceof Boolean && ((Boolean) value)) {
			String s = new StringBuilder().append("_").append("1")
					.append(ext).toString();
			 str.append(s);
		}
	}

	/**
	 * Appends "&key=value" only for a non-empty String or a nonzero Integer, so fontSize 24 gives
	 * "&size=24" and 0 adds nothing.
	 */
	private void appendMark(StringBuilder str, String key, Object value) {
		if (value == null) {
			return;
		}

		boolean b = value instanceof String
				&& !TextUtils.isEmpty((String) value)
				|| value instanceof Integer && ((Integer) value) != 0;

		if (b) {
			 String s = new StringBuilder().append("&").append(key)
					.append("=").append(value).toString();
			 str.append(s);
		}
	}

	/**
	 * Every field keeps its default, so the suffix carries only the default format.
	 */
	public static ImageOptions createSimple() {
		return new ImageOptions.Builder().build();
	}

	/**
	 * Setters clamp their inputs. The width, height and multiple setters never store 0, so once
	 * one of them is called its segment is always emitted.
	 */
	public static class Builder {
		/**
		 * 宽度，单位是像素
		 */
		private int width;
		/**
		 * 高度，单位是像素
		 */
		private int height;
		/**
		 * 质量
		 */
		private int quality;
		/**
		 * 倍数
		 */
		private int multiple;
		/**
		 * 固定边缘
		 */
		private boolean edge;
		/**
		 * 固定宽度高度，居中裁剪
		 */
		private boolean immobilize;
		/**
		 * 裁剪大小
		 */
		private boolean cut;
		/**
		 * 自动旋转
		 */
		private boolean orientation;
		/**
		 * 旋转
		 */
		private int rotate;
		/**
		 * 屏蔽大图片怼放
		 */
		private boolean limit;
		/**
		 * 亮度
		 */
		private int brightness;
		/**
		 * 对比度
		 */
		private int contrast;
		/**
		 * 格式
		 */
		private Constants.ImageLoader.ImageFormat format = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
				? Constants.ImageLoader.ImageFormat.WEBP
				: Constants.ImageLoader.ImageFormat.JPG;
		/**
		 * 裁剪x轴坐标
		 */
		private int cutX;
		/**
		 * 裁剪y轴坐标
		 */
		private int cutY;
		/**
		 * 裁剪宽度
		 */
		private int cutWidth;
		/**
		 * 裁剪高度
		 */
		private int cutHeight;
		/**
		 * 水印设置
		 */
		private WaterMark waterMark;

		public Builder width(int width) {
			this.width = Math.max(1, width);
			return this;
		}

		public Builder height(int height) {
			this.height = Math.max(1, height);
			return this;
		}

		public Builder edge(boolean edge) {
			this.edge = edge;
			return this;
		}

		public Builder quality(int quality) {
			// Clamped to 1..100, so 0 becomes 1 and 150 becomes 100.
			this.quality = Math.min(Math.max(1, quality), 100);
			return this;
		}

		public Builder multiple(int multiple) {
			this.multiple = Math.max(1, multiple);
			return this;
		}

		public Builder immobilize(boolean immobilize) {
			this.immobilize = immobilize;
			return this;
		}

		public Builder cut(boolean cut) {
			this.cut = cut;
			return this;
		}

		public Builder orientation(boolean orientation) {
			this.orientation = orientation;
			return this;
		}

		public Builder rotate(int rotate) {
			// The sign is dropped and the angle wrapped, so -90 gives 90 and 450 gives 90.
			this.rotate = Math.abs(rotate) % 360;
			return this;
		}

		public Builder limit(boolean limit) {
			this.limit = limit;
			return this;
		}

		public Builder brightness(int brightness) {
			// Brightness and contrast both clamp to -100..100; a stored 0 emits no segment.
			this.brightness = Math.max(-100, Math.min(100, brightness));
			return this;
		}

		public Builder contrast(int contrast) {
			this.contrast = Math.max(-100, Math.min(100, contrast));
			return this;
		}

		public Builder format(Constants.ImageLoader.ImageFormat format) {
			if (format != null)
				this.format = format;
			return this;
		}

		public Builder advanceCut(int cutX, int cutY, int cutWidth,
				int cutHeight) {
			// Only the origin is clamped at 0; width and height are stored as given, and a nonzero
			// value in any of the four fields emits the crop segment.
			this.cutX = Math.max(0, cutX);
			this.cutY = Math.max(0, cutY);
			this.cutWidth = cutWidth;
			this.cutHeight = cutHeight;
			return this;
		}

		public Builder waterMark(WaterMark waterMark) {
			this.waterMark = waterMark;
			return this;
		}

		public ImageOptions build() {
			return new ImageOptions(this);
		}
	}

	public static class WaterMark {
		/**
		 * Set only by the constructors and written after "watermark="; builderStr compares it with
		 * MODE_IMAGE and MODE_FONT to choose which fields follow.
		 */
		private int mode;                                      //1：图片   2：文字
		private Constants.ImageLoader.WatermarkPosition position = Constants.ImageLoader.WatermarkPosition.RIGHT_BOTTOM;     //位置放置
		private int distanceX;
		private int distanceY;
		private int transparency;
		/*图片路径*/
		private String logoPath;
		/*字体内容*/
		private String fontText;
		/*字体类型*/
		private Constants.ImageLoader.FontType fontType = Constants.ImageLoader.FontType.ZHENHEI;
		/*字体颜色*/
		private String fontColor;
		/* 字号   */
		private int fontSize;

		private static final int MODE_IMAGE = 1;
		private static final int MODE_FONT = 2;

		public WaterMark(String logoPath) {
			this.mode = MODE_IMAGE;
			this.logoPath = logoPath;
		}

		public WaterMark(String fontText, Constants.ImageLoader.FontType fontType) {
			this.mode = MODE_FONT;
			this.fontText = fontText;
			if (fontType != null)
				this.fontType = fontType;
		}

		public void setFontColor(String fontColor) {
			this.fontColor = fontColor;
		}

		public void setFontSize(int fontSize) {
			// Clamped to 1..1000, so 0 becomes 1 and the size is always emitted once set.
			this.fontSize = Math.max(1, Math.min(fontSize, 1000));
		}

		public void setDistanceY(int distanceY) {
			// Distances clamp to 1..4096, so a distance that has been set is never 0 and is always
			// emitted.
			this.distanceY = Math.min(4096, Math.max(distanceY, 1));
		}

		public void setDistanceX(int distanceX) {
			this.distanceX = Math.min(4096, Math.max(distanceX, 1));
		}

		public void setTransparency(int transparency) {
			// Clamped to 1..100, so once set the transparency is always emitted.
			this.transparency = Math.min(100, Math.max(transparency, 1));
		}

		public void setPosition(Constants.ImageLoader.WatermarkPosition position) {
			if (position != null)
				this.position = position;
		}
	}

}
