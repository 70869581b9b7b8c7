/*
 * Builds the image processing suffix that ImageLoader appends to an image URL. Builder collects
 * and clamps values, build wraps it, and builderStr turns it into a string that starts with "@".
 * The string holds one "_<value><key>" token for each nonzero number or true flag, an optional
 * advanced cut token, a format extension, and an optional watermark section whose fields follow a
 * URL-encoded "|" joined with "&". The builder is held by reference, so changes made to it after
 * build appear in later builderStr calls.
 */
package com.alibaba.sdk.android.media.imageloader;

import android.os.Build;
import android.text.TextUtils;

import com.alibaba.sdk.android.media.core.Constants;
import com.alibaba.sdk.android.media.utils.EncodeUtil;
import com.alibaba.sdk.android.media.utils.MediaLog;
import com.alibaba.sdk.android.media.utils.StringUtils;

public class ImageOptions {
    private static final String TAG = "ImageOptions";

    private final Builder builder;

    private ImageOptions(Builder builder) {
        this.builder = builder;
    }

    public String builderStr() {
        if (builder == null) {
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder("@");

        // Tokens are written in this fixed order, e.g. width 100, height 80 and quality 90 give
        // "@_100w_80h_90Q".
        appendPrm(stringBuilder, "w", builder.width);
        appendPrm(stringBuilder, "h", builder.height);
        appendPrm(stringBuilder, "Q", builder.quality);
        appendPrm(stringBuilder, "x", builder.multiple);
        appendPrm(stringBuilder, "r", builder.rotate);
        appendPrm(stringBuilder, "b", builder.brightness);
        appendPrm(stringBuilder, "d", builder.contrast);
        appendPrm(stringBuilder, "i", builder.immobilize);
        appendPrm(stringBuilder, "c", builder.cut);
        appendPrm(stringBuilder, "e", builder.edge);
        appendPrm(stringBuilder, "o", builder.orientation);
        appendPrm(stringBuilder, "l", builder.limit);
        // The advanced cut is written when any of cutX, cutY, cutWidth or cutHeight is nonzero.
        // A region starting at 0,0 is kept when its width or height is set.
        if (builder.cutX != 0 || builder.cutY != 0 || builder.cutWidth != 0 || builder.cutHeight != 0) {
            stringBuilder.append("_" + builder.cutX + "-" + builder.cutY + "-"
                + builder.cutWidth + "-" + builder.cutHeight + "a");
        }
        // format starts non-null and its setter ignores null, so a format extension is always
        // appended.
        if (builder.format != null) {
            stringBuilder.append("." + builder.format.getFileTypeEnum().getFormat());
        }
        if (builder.waterMark != null) {
            WaterMark waterMark = builder.waterMark;
            // The mode value written here is 1 for an image watermark and 2 for a text watermark,
            // which also selects the branch below.
            stringBuilder.append(EncodeUtil.encodeURL("|"));
            stringBuilder.append("watermark=" + waterMark.mode);
            // Distances and transparency that were never set stay 0 and are left out by
            // appendMark.
            appendMark(stringBuilder, "p", waterMark.position.getFormat());
            appendMark(stringBuilder, "x", waterMark.distanceX);
            appendMark(stringBuilder, "y", waterMark.distanceY);
            appendMark(stringBuilder, "t", waterMark.transparency);
            // The logo path, font text, font type and colour are Base64-encoded before they are
            // placed in the URL.
            if (WaterMark.MODE_IMAGE == waterMark.mode) {
                appendMark(stringBuilder, "object", EncodeUtil.encodeBase64(waterMark.logoPath));
            } else if (WaterMark.MODE_FONT == waterMark.mode) {
                appendMark(stringBuilder, "text", EncodeUtil.encodeBase64(waterMark.fontText));
                appendMark(stringBuilder, "type", EncodeUtil.encodeBase64(waterMark.fontType.getFormat()));
                appendMark(stringBuilder, "size", waterMark.fontSize);
                if (!StringUtils.isBlank(waterMark.fontColor)) {
                    appendMark(stringBuilder, "color", EncodeUtil.encodeBase64(waterMark.fontColor));
                }
            }
        }
        String stringBuilt = stringBuilder.toString();
        MediaLog.i(TAG, "builderStr:" + stringBuilt);
        return stringBuilt;
    }

    private void appendPrm(StringBuilder stringBuilder, String key, Object value) {
        if (value == null) {
            return;
        }
        // Zero integers and false flags are left out, and true is written as 1, e.g. cut(true)
        // gives "_1c" and brightness(-20) gives "_-20b".
        if ((value instanceof Integer && 0 != (int) value) || (value instanceof Boolean && (boolean) value)) {
            stringBuilder.append("_" + (value instanceof Boolean ? 1 : value) + key);
        }
    }


    private void appendMark(StringBuilder stringBuilder, String key, Object value) {
        if (value == null) {
            return;
        }

        // Empty strings and zero integers are skipped, and values of any other type, such as
        // Boolean, are never written.
        boolean flag = (value instanceof String && !TextUtils.isEmpty((String) value))
            || (value instanceof Integer && 0 != (int) value);
        if (flag) {
            stringBuilder.append("&" + key + "=" + value);
        }
    }

    public static class Builder {

        private int width;
        private int height;
        private int quality;
        private int multiple;
        private int rotate;
        private int brightness;
        private int contrast;
        private boolean edge;
        private boolean immobilize;
        private boolean cut;
        private boolean orientation;
        private boolean limit;
        private int cutX;
        private int cutY;
        private int cutWidth;
        private int cutHeight;
        /**
         * WEBP on API level 14 and above, JPG below that.
         */
        private Constants.ImageLoader.ImageFormat format = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
            ? Constants.ImageLoader.ImageFormat.WEBP : Constants.ImageLoader.ImageFormat.JPG;
        private WaterMark waterMark;

        /**
         * 设置图片的宽度,默认值 0, 值不能小于 1
         */
        public Builder width(int w) {
            // Values below 1 become 1, so once width is called it is always written; only a width
            // that was never set stays 0 and is omitted.
            this.width = Math.max(1, w);
            return this;
        }

        /**
         * 设置图片的高度,默认值 0, 值不能小于 1
         */
        public Builder height(int h) {
            this.height = Math.max(1, h);
            return this;
        }

        /**
         * 决定是缩略图是锁定长宽比缩放还是非锁定比例缩放，默认为 false(即锁定比例) true=固定长宽
         */
        public Builder edge(boolean pEdge) {
            edge = pEdge;
            return this;
        }

        /**
         * 设置图片的相对质量(相对于压缩后的图片),范围 1~100
         */
        public Builder quality(int q) {
            // Clamped into 1..100, e.g. 150 becomes 100 and 0 becomes 1.
            this.quality = Math.min(Math.max(1, q), 100);
            return this;
        }

        /**
         * 设置图片的缩小比例,默认0, 值不能小于 1
         */
        public Builder multiple(int m) {
            this.multiple = Math.max(1, m);
            return this;
        }

        /**
         * 设置固定长宽双向缩略裁剪, true 固定长宽 false 非固定长宽(默认)
         */
        public Builder immobilize(boolean pImmobilize) {
            immobilize = pImmobilize;
            return this;
        }

        /**
         * 裁剪, true 裁剪, false 不裁剪(默认)。 单向裁剪必须同时指定缩略的宽度或者高度值
         */
        public Builder cut(boolean pCut) {
            cut = pCut;
            return this;
        }

        /**
         * 设置图片获取时是否自动根据 exif 的 orientation 调整图片方向
         */
        public Builder orientation(boolean pOrientation) {
            orientation = pOrientation;
            return this;
        }

        /**
         * 设置图片旋转角度,默认 0 范围为 0~359
         */
        public Builder rotate(int pRotate) {
            // The sign is dropped before wrapping, e.g. -90 becomes 90 and 450 becomes 90.
            this.rotate = Math.abs(pRotate) % 360;
            return this;
        }

        /**
         * 设置图片是否限制质量属性,默认 false true 不限制 false 限制
         */
        public Builder limit(boolean pLimit) {
            limit = pLimit;
            return this;
        }

        /**
         * 设置图片的亮度属性 范围 -100~100 默认 0
         */
        public Builder brightness(int value) {
            // Clamped into -100..100, e.g. -150 becomes -100.
            this.brightness = Math.max(-100, Math.min(100, value));
            return this;
        }

        /**
         * 设置图片的对比度属性 范围 -100~100 默认 0
         */
        public Builder contrast(int value) {
            this.contrast = Math.max(-100, Math.min(100, value));
            return this;
        }

        /**
         * 设置图片的格式属性, api<14 默认是 JPG 否则默认WEBP, null 忽略不计
         */
        public Builder format(Constants.ImageLoader.ImageFormat format) {
            if (format != null) {
                this.format = format;
            }
            return this;
        }

        /**
         * 设置高级裁剪
         */
        public Builder advanceCut(int pCutX, int pCutY, int pCutWidth, int pCutHeight) {
            // Negative origins become 0, while width and height are stored as given, without
            // clamping.
            this.cutX = Math.max(0, pCutX);
            this.cutY = Math.max(0, pCutY);
            this.cutWidth = pCutWidth;
            this.cutHeight = pCutHeight;
            return this;
        }

        public Builder waterMark(WaterMark pWaterMark) {
            this.waterMark = pWaterMark;
            return this;
        }

        public ImageOptions build() {
            return new ImageOptions(this);
        }

    }

    /**
     * Parameter configuration description
     * <p> fontSize 字体大小                            1~1000
     * <p> distanceX 边距_x                                1~4096
     * <p> distanceY 边距_y                               1~4096
     * <p> transparency 水印透明度                      1~100
     * <p> position 水印位置, 默认 {@link Constants.ImageLoader.WatermarkPosition#RIGHT_BOTTOM}
     */
    public static class WaterMark {
        private static final int MODE_IMAGE = 1;
        private static final int MODE_FONT = 2;
        private int mode;
        //字体水印
        private String fontText;
        private Constants.ImageLoader.FontType fontType = Constants.ImageLoader.FontType.ZHENHEI;
        private int fontSize;
        private String fontColor;

        //图片水印
        private String logoPath;

        //以下参数适用于所有水印的设置项
        private int transparency;
        private Constants.ImageLoader.WatermarkPosition position = Constants.ImageLoader.WatermarkPosition.RIGHT_BOTTOM;
        private int distanceX;
        private int distanceY;

        /**
         * 图片水印
         */
        public WaterMark(String pLogoPath) {
            // The mode decides which set of fields builderStr writes; fields of the other mode are
            // ignored.
            this.mode = MODE_IMAGE;
            this.logoPath = pLogoPath;
        }

        /**
         * 字体水印, 默认字体 FontType.ZHENHEI
         */
        public WaterMark(String pFontText, Constants.ImageLoader.FontType pFontType) {
            this.mode = MODE_FONT;
            this.fontText = pFontText;
            if (pFontType != null) {
                this.fontType = pFontType;
            }
        }

        /**
         * 设置字体颜色
         */
        public void setFontColor(String fontColor) {
            this.fontColor = fontColor;
        }

        /**
         * 设置字体大小 范围1~1000
         */
        public void setFontSize(int fontSize) {
            // Clamped into 1..1000, e.g. 0 becomes 1 and 2000 becomes 1000.
            this.fontSize = Math.max(1, Math.min(fontSize, 1000));
        }

        /**
         * 设置水印x方向边距_x范围 1~4096
         */
        public void setDistanceX(int distanceX) {
            // Clamped into 1..4096, so a setter call always produces a nonzero value that
            // builderStr writes.
            this.distanceX = Math.min(4096, Math.max(distanceX, 1));
        }

        /**
         * 设置水印y方向边距_y范围 1~4096
         */
        public void setDistanceY(int distanceY) {
            this.distanceY = Math.min(4096, Math.max(distanceY, 1));
        }

        /**
         * 设置水印透明度 范围1~100
         */
        public void setTransparency(int transparency) {
            // Clamped into 1..100, e.g. 0 becomes 1.
            this.transparency = Math.min(100, Math.max(transparency, 1));
        }

        /**
         * 设置水印位置,默认位置为 {@link Constants.ImageLoader.WatermarkPosition#RIGHT_BOTTOM}
         */
        public void setPosition(Constants.ImageLoader.WatermarkPosition position) {
            if (position != null) {
                this.position = position;
            }
        }
    }

    /**
     * With every Builder default, builderStr yields "@" followed only by the default format
     * extension.
     */
    public static ImageOptions createSimple() {
        return new Builder().build();
    }
}
