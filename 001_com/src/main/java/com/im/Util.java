/*
 * Static helpers for the video-recording code. They format a byte count as MB or KB text, check a
 * Camera for a usable flash, map back and front facing ids with a per-model swap, build a padded
 * TextView, render a View to a Bitmap, and decide whether a native library for this device's CPU
 * ABI is packed in the installed APK. getCpuType feeds hasFileSo, which hasMediaEncodeSo calls.
 * The other helpers are independent and share no state beyond the constant tables.
 */
package com.im;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Util{


    /** cpu type 常量列表 */
    private static final String ARMEABI_V7A = "armeabi-v7a";
    private static final String ARM64_V8A = "arm64-v8a";
    private static final String X86 = "x86";
    private static final String X86_64 = "x86_64";
    private static final String ARMEABI = "armeabi";



    /**
     * Divides by 1048576 first and returns megabyte text when the quotient is at least 1;
     * otherwise it divides by 1024 for kilobytes. Both quotients are truncated with ROUND_DOWN:
     * kbScale gives the decimal places of the megabyte quotient and mbScale those of the kilobyte
     * one. Example: 1572864 bytes with kbScale 2 gives 1.50, printed "1.5MB". 512000 bytes gives
     * 0.48 MB, so it falls through to 500 KB, printed "500.0KB" because a float is concatenated.
     */
    public static String bytes2KOrM(long bytes, int kbScale, int mbScale){
        float returnValue = 0f;
        // 判断这个long类型值的大小，必须要转换成BigDecimal这种类型
        BigDecimal filesize = new BigDecimal(bytes);
        BigDecimal megabyte = new BigDecimal(1048576);
        returnValue = filesize.divide(megabyte, kbScale,
                BigDecimal.ROUND_DOWN).floatValue();
        if (returnValue >= 1)
            return (returnValue+ "MB");

        BigDecimal kilobyte = new BigDecimal(1024);
        returnValue = filesize.divide(kilobyte, mbScale,
                BigDecimal.ROUND_DOWN).floatValue();
        return (returnValue + "KB");
    }

    /**
     * Reports a flash only when the camera exists, its current flash mode is non-null, and the
     * supported list holds something besides a lone FLASH_MODE_OFF; a list of just "off" offers no
     * mode that lights.
     */
    public static boolean hasFlash(Camera camera){
        if(camera == null ){
            return  false;
        }
        Camera.Parameters parameters = camera.getParameters();
        if(parameters.getFlashMode() == null){
            return false;
        }
        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        if(supportedFlashModes == null || supportedFlashModes.isEmpty() || (supportedFlashModes.size() == 1 &&supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF))){
            return  false;
        }
        return true;
    }

    /**
     * 需要前后置反转的机型
     */
    public static HashSet<String> CAMERA_FACING_OPPOSITE_MODELS = new HashSet<String >(Arrays.asList("MI 2S"));
    /**
     * 获取后置（有的机型需要反转）
     */
    public static int getCameraFacingBack(String mode){


        // Models in CAMERA_FACING_OPPOSITE_MODELS get the front id for the back camera; any other
        // value, null included, gets CAMERA_FACING_BACK.
        if(!CAMERA_FACING_OPPOSITE_MODELS.contains(mode)){
            return Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        return Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * 获取前置（有的机型需要反转）
     * @param mode
     * @return
     */
    public static int getCameraFacingFront(String mode){

        if(!CAMERA_FACING_OPPOSITE_MODELS.contains(mode)){
            return Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        return Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    /**
     * @param context              将要显示此view的activity context
     * @param widthPixel           规定宽度的像素值
     * @param hightPixel           规定高度的像素值
     * @param paddingLeftPixel     规定向“充”左边“扩展”的像素值
     * @param paddingRightPixel    规定向“充”右边“扩展”的像素值
     * @param backgroundResourceId 背景的res id
     * @param textSizeSp           规定字体的像素值,服从UI标注,必须为 sp
     * @param textColorId          字颜色的res id
     * @param gravityId
     * @param text                 显示的字串
     * @return
     */
    public static TextView createTextViewWithBackgroud(Context context, final int widthPixel,
                                                       final int hightPixel, final int paddingLeftPixel, final int paddingRightPixel,
                                                       final int backgroundResourceId, final int textSizeSp, final int textColorId, final int gravityId,
                                                       final String text) {
        final TextView textView = new TextView(context);
        final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(widthPixel, hightPixel);
        textView.setLayoutParams(layoutParams);
        // A size of 0 or less keeps the TextView's default text size.
        if (textSizeSp > 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        }
        textView.setText(text);
        textView.setTextColor(context.getResources().getColor(textColorId));
        textView.setBackgroundResource(backgroundResourceId);
        textView.setGravity(gravityId);
        // The background is set before the current padding is read, so padding supplied by the
        // background drawable is kept and the extra left and right pixels are added on top of it;
        // top and bottom stay unchanged.
        final int paddingLeft = textView.getPaddingLeft();
        final int paddingTop = textView.getPaddingTop();
        final int paddingRight = textView.getPaddingRight();
        final int paddingBottom = textView.getPaddingBottom();
        textView.setPadding(paddingLeft + paddingLeftPixel, paddingTop, paddingRight + paddingRightPixel, paddingBottom);
        return textView;
    }

    /**
     * @param view
     * @return 位图流，如果先布局不显示无法显示的时候，再做一次layout和measure
     */
    public static Bitmap convertViewToBitmap(final View view) {
        // Measuring with UNSPECIFIED specs lets the view take the size it wants, and laying it out
        // at the origin gives it bounds even if it was never attached or shown, so the drawing
        // cache has something to draw.
        view.measure(View.MeasureSpec.makeMeasureSpec(
                View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED,
                        View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        final Bitmap bitmap = view.getDrawingCache();
        return bitmap;
    }

    /**
     * 判断cpu类型
     *
     * @return
     */
    private static String getCpuType() {
        // Before API 21 only CPU_ABI and CPU_ABI2 exist; the checks run in order and the first
        // match wins, with the armeabi tests using contains and the rest exact equality.
        if (Build.VERSION.SDK_INT < 21) {
            if(Build.CPU_ABI.contains(ARMEABI) || Build.CPU_ABI2.contains(ARMEABI)){
                return ARMEABI;
            }else if(Build.CPU_ABI.contains(ARMEABI_V7A) || Build.CPU_ABI2.contains(ARMEABI_V7A)){
                return ARMEABI_V7A;
            }else if(Build.CPU_ABI.equals(ARM64_V8A) || Build.CPU_ABI2.equals(ARM64_V8A)){
                return ARM64_V8A;
            }else if(Build.CPU_ABI.equals(X86_64) || Build.CPU_ABI2.equals(X86_64)){
                return X86_64;
            }else if(Build.CPU_ABI.equals(X86) || Build.CPU_ABI2.equals(X86)){
                return X86;
            }

        } else {
            // From API 21 the 64-bit list is scanned first, so a device supporting both arm64-v8a
            // and armeabi reports arm64-v8a; from the 32-bit list any name containing armeabi, or
            // exactly x86, is accepted.
            for (String abi64 : Build.SUPPORTED_64_BIT_ABIS) {
                if (abi64.equals(ARM64_V8A)) {
                    return ARM64_V8A;
                } else if (abi64.equals(X86_64)) {
                    return X86_64;
                }
            }
            for (String abi : Build.SUPPORTED_32_BIT_ABIS) {
                if (abi.contains(ARMEABI)) {
                    return ARMEABI;
                } else if (abi.equals(X86)) {
                    return X86;
                }
            }
        }
        return "";
    }

    private static String TAG = "Util";


    /** 获取特定库文件是否存在 */
    public static boolean hasFileSo(Context mContext, String libName) {
        String cpuType = getCpuType();
        String soLibDirPath = "lib/" + cpuType + "/";
        String sourcePath = "lib/" + cpuType + "/"+ "lib" + libName + ".so";
        boolean existMatchCpuTypeSoLib = false;//判断壳的文件夹里有没有当前cpuType的库文件夹
        boolean existMatchCpuTypeSo = false;//判断壳的文件夹里有没有与当前cpuType匹配的库
        ZipFile zf = null;
        try {
            String zipPath = "";
            ApplicationInfo aInfo = mContext.getApplicationInfo();
            zipPath = aInfo.sourceDir;
            zf = new ZipFile(zipPath);
            Enumeration<?> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                // Any entry under the ABI directory marks that the APK ships libraries for this
                // CPU; the scan keeps going until the wanted file turns up.
                if (entry.getName().startsWith(soLibDirPath)){
                    if(Config.IS_DEBUG){
                        Log.d(TAG, "existMatchCpuTypeSoLib:" + entry.getName());
                    }
                    existMatchCpuTypeSoLib = true;
                }
                if (entry.getName().startsWith(sourcePath)) {
                    if(Config.IS_DEBUG){
                        Log.d(TAG, "existMatchCpuTypeSo:" + entry.getName());
                    }
                    existMatchCpuTypeSo = true;
                    // Breaking here leaves the directory flag correct, because the wanted path
                    // starts with the directory prefix and has already set it.
                    break;
                }
            }
            //开始进行判断
            if(existMatchCpuTypeSoLib && !existMatchCpuTypeSo){//如果壳里有当前cputype的库文件夹，但是没有匹配的so库，就返回false。
                return false;
            }else if(cpuType.equals(X86) || cpuType.equals(X86_64)){//如果是x86类型，只有存在匹配的so库才返回true。
                return existMatchCpuTypeSo;
            }
            return true;//其余情况直接返回true。
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // The zip is closed on every path, including the returns inside the try.
            if (zf != null) {
                try {
                    zf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * 判断是否存在编码so库
     *
     * @return
     */
    public static boolean hasMediaEncodeSo(Context mContext) {
        // armeabi-v7a skips the APK scan and is treated as having the encoder; every other type
        // goes through hasFileSo, which looks for libMediaEncode.so.
        if(getCpuType().equals(ARMEABI_V7A)){
            return true;
        }

        return hasFileSo(mContext, "MediaEncode");
    }
}
