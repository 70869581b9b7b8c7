/*
 * Static helpers for the patch flow. verifyPackage checks a downloaded patch in two stages: first
 * an MD5 match, then a jar-signature check against a stored public key. Other helpers report
 * whether the method-hook runtime is present, build the load result from that, and tell whether
 * the current process is not the app's main one. execute forwards to the shared single-thread
 * patch worker.
 */
package com.alibaba.sdk.android.hotpatch.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.alibaba.sdk.android.hotpatch.HotPatchResultCode;
import com.alibaba.sdk.android.hotpatch.task.TaskExecutor;
import com.alibaba.sdk.android.security.SecurityGuardService;
import com.taobao.hotpatch.patch.PatchResult;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class HotPatchUtils {

    /** Where the patch response's certificate (its public key) is kept. */
    public static final String CERT_KEY = "hotpatch.certContents";

    public static void execute(Runnable runnable) {
        TaskExecutor.execute(runnable);
    }

    /**
     * A patch is taken when its MD5 is the announced one (else ERROR_PACKAGE_INVALID) and every
     * file in it is signed by the key of the certificate that the patch response gave (else
     * ERROR_PACKAGE_REJECTED).
     */
    public static int verifyPackage(String apkPath, String md5, SecurityGuardService service) {
        try {
            // The digest runs over the raw file bytes in 8 KB chunks. A read of 0 or -1 ends the
            // loop.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(apkPath);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    digest.update(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // Each byte is masked to 0..255 and written as two lowercase hex digits. For example,
            // byte -1 becomes 255 and then "ff". A 16-byte MD5 therefore gives 32 characters.
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            // The comparison ignores case, so an announced hash in uppercase still matches. A null
            // md5 is always treated as invalid.
            if (md5 == null || !md5.equalsIgnoreCase(hex.toString())) {
                return HotPatchResultCode.ERROR_PACKAGE_INVALID;
            }
            // If there is no security service or no stored key, the result is
            // ERROR_PACKAGE_REJECTED, never SUCCESS.
            byte[] publicKey = service == null ? null : service.getValueFromDynamicDataStore(CERT_KEY);
            return publicKey != null && signedBy(apkPath, publicKey) ? HotPatchResultCode.SUCCESS
                    : HotPatchResultCode.ERROR_PACKAGE_REJECTED;
        } catch (Exception e) {
            // Any exception lands here, including a missing or unreadable file and any failure
            // inside signedBy. All of these report ERROR_PACKAGE_INVALID rather than REJECTED.
            return HotPatchResultCode.ERROR_PACKAGE_INVALID;
        }
    }

    private static boolean signedBy(String apkPath, byte[] publicKey) throws Exception {
        // Opening with verify=true makes JarFile check each entry's digest against the signature
        // files as the entry is read.
        JarFile jar = new JarFile(apkPath, true);
        try {
            boolean signed = false;
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                // Directories and the signature files under META-INF/ carry no signers of their
                // own, so they are skipped.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                InputStream in = jar.getInputStream(entry);
                // An entry's code signers are only available once the entry has been read to the
                // end, so the bytes are read and discarded.
                while (in.read(buffer) > 0) {
                    // reading the whole entry checks its digest against the signature
                }
                in.close();
                boolean byKey = false;
                // An unsigned entry has null signers, which leaves byKey false and rejects the
                // whole package. Only the first certificate of each signer's chain is compared, by
                // its encoded public key.
                CodeSigner[] signers = entry.getCodeSigners();
                for (int i = 0; signers != null && i < signers.length; i++) {
                    byKey |= Arrays.equals(publicKey,
                            signers[i].getSignerCertPath().getCertificates().get(0).getPublicKey().getEncoded());
                }
                if (!byKey) {
                    return false;
                }
                signed = true;
            }
            // This is false when the jar has no files outside META-INF/, so an empty package is
            // rejected.
            return signed;
        } finally {
            jar.close();
        }
    }

    /** Patches hook methods through the method-hook runtime: only where that runtime is there. */
    public static boolean isDeviceSupported(Context context) {
        try {
            // Throwable is caught so that linkage errors also count as unsupported, not just
            // ClassNotFoundException.
            Class.forName("com.taobao.android.dexposed.XposedBridge");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Loads the method-hook runtime's native part; the stand-in runtime has none to load. */
    public static PatchResult loadNativeLibraries(Context context) {
        if (!isDeviceSupported(context)) {
            return new PatchResult(false, HotPatchResultCode.ERROR_LOAD_EXCEPTION, "dexposed is not supported on this device");
        }
        return new PatchResult(true, HotPatchResultCode.SUCCESS, null);
    }

    /** The query alarm runs in the app's main process only. */
    public static boolean isAlarmSuppressed(Context context) {
        // Suppression is true only when this process's name differs from the package name, meaning
        // a secondary process. When the process list or the manager is unavailable, or this pid is
        // not listed, the result is false and the alarm is not suppressed.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null || manager.getRunningAppProcesses() == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
            if (info.pid == Process.myPid()) {
                return !context.getPackageName().equals(info.processName);
            }
        }
        return false;
    }
}
