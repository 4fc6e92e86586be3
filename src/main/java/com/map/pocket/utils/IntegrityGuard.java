/*
 * Decides once per process whether the running app passes its integrity checks, and caches the
 * answer. On the first call, isGenuine runs verify. verify compares the package name with a
 * decrypted value, then compares the SHA-256 hex digest of the first signing certificate with
 * another. Only if both match does it look for the listed classes and stack frames, storing that
 * finding for injectionHint. Results live in volatile static fields, so later calls normally reuse
 * them.
 */
package com.map.pocket.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Verifies that this app build is genuine and not tampered with.
 *
 * Checks the app's signing certificate against an expected certificate hash,
 * and checks whether the package name is intact. On any mismatch or error, returns false
 * so the caller can refuse to operate.
 */
public final class IntegrityGuard {

    /**
     * decrypt XORs each Base64-decoded byte with the key byte at that index modulo the key's
     * length.
     */
    private static final byte[] xorKey = {
    };

    /**
     * This field is a tri-state cache: -1 means not yet checked, 1 means passed and 0 means
     * failed. Two threads that both read -1 may each run verify, and the last write wins.
     */
    private static volatile int genuineState = -1;
    /**
     * Only verify sets this field, and only after both the package and signature checks pass.
     */
    private static volatile boolean hookDetected = false;

    /**
     * Hashes only sigs[0]'s encoded bytes and returns 64 lowercase hex characters, or null when
     * there is no signature. Lookup and digest exceptions propagate to verify, which turns them
     * into false.
     */
    private static String signatureHash(Context context, String packageName)
            throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(packageName,
                PackageManager.GET_SIGNATURES);

        Signature[] sigs = pi == null ? null : pi.signatures;

        if (sigs == null || sigs.length == 0) return null;

        byte[] sha = MessageDigest.getInstance("SHA-256").digest(sigs[0].toByteArray());
        return toHex(sha);
    }

    private static void report(String reason) {
    }

    /**
     * Returns true as soon as any listed class loads. Passing false to Class.forName finds the
     * class without running its static initializers, and any Throwable just moves on to the next
     * name.
     */
    private static boolean detectHooking() {
        String[] hookClasses = {
                "de.robv.android.xposed.XposedBridge",
                "de.robv.android.xposed.XC_MethodHook",
                "org.lsposed.lspd.core.Main",
                "com.saurik.substrate.MS"
        };
        for (String c : hookClasses) {
            try {
                Class.forName(c, false, IntegrityGuard.class.getClassLoader());
                return true;
            } catch (Throwable ignored) {
            }
        }
        try {
            for (StackTraceElement e : new Throwable().getStackTrace()) {
                String cn = e.getClassName();
                if (cn != null && (cn.startsWith("de.robv.android.xposed")
                        || cn.startsWith("org.lsposed")
                        || cn.contains("frida"))) return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Each byte becomes two hex digits, high nibble first. The mask matters for negative bytes:
     * (byte)0xAB widens to 0xFFFFFFAB, >>> 4 gives 0x0FFFFFFA, and & 0xF leaves 0xA, so the output
     * is "ab".
     */
    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte v : b) {
            sb.append(Character.forDigit((v >>> 4) & 0xF, 16));
            sb.append(Character.forDigit(v & 0xF, 16));
        }
        return sb.toString();
    }

    private static String decrypt(String b64) {
        byte[] ct = Base64.decode(b64, Base64.NO_WRAP);
        byte[] pt = new byte[ct.length];
        for (int i = 0; i < ct.length; i++) {
            pt[i] = (byte) (ct[i] ^ xorKey[i % xorKey.length]);
        }
        return new String(pt, StandardCharsets.UTF_8);
    }

    /**
     * Steps run in order: package, then signature, then hooks. A mismatch passes a reason to
     * report and returns before the later steps, and any Throwable also yields false.
     */
    private static boolean verify(Context ctx) {
        if (ctx == null) return false;
        try {
            String pkg = ctx.getPackageName();
            if (!decrypt("").equals(pkg)) {
                report("package mismatch: " + pkg);
                return false;
            }
            String sha = signatureHash(ctx, pkg);
            String expected = decrypt("");
            // Because equalsIgnoreCase is used, the expected digest may be stored in either case
            // against toHex's lowercase output.
            if (sha == null || !expected.equalsIgnoreCase(sha)) {
                report("signature mismatch: " + sha);
                return false;
            }
            hookDetected = detectHooking();
            return true;
        } catch (Throwable t) {
            report("verify failed: " + t.getClass().getSimpleName());
            return false;
        }
    }

    /** 是否检测到运行时注入特征（结果已在验签时一并采集） */
    public static boolean injectionHint() {
        return hookDetected;
    }

    /**
     * The first call's outcome is cached, false included. A null context on that first call pins
     * the state at 0, so later calls with a valid context still get false.
     */
    public static boolean isGenuine(Context context) {
        int state = genuineState;
        if (state != -1) return state == 1;
        return (genuineState = verify(context) ? 1 : 0) != 0;
    }

}
