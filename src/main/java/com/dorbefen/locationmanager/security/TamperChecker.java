/*
 * Verifies the running app against a value stored in its manifest meta-data and caches the outcome
 * in static state. isTampered runs verifyApp only while checked is false. verifyApp picks a name
 * from the first class-presence probe that succeeds, reads the meta-data value, and compares it
 * with a digest built from that name and the package name. When the first comparison fails and the
 * last package segment is in suspiciousSuffixes, it retries with that segment removed. Failures
 * are logged and posted as an ErrorNotification through a shared main-thread Handler; checked,
 * lastResult and hasMetaFlag carry results between calls without synchronization.
 */
package com.dorbefen.locationmanager.security;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ErrorNotification;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

/**
 * All members are static, so every caller in the process shares one cached result.
 */
public class TamperChecker {
    private static final String stringA = Application.decryptString("");
    private static final String stringB = Application.decryptString("");
    private static final String stringC = Application.decryptString("");
    private static final String stringD = Application.decryptString("");
    private static final String stringE = Application.decryptString("");
    private static final String stringF = Application.decryptString("");
    private static final String stringG = Application.decryptString("");
    private static final String stringH = Application.decryptString("");
    private static final String stringI = Application.decryptString("");
    private static final String stringJ = Application.decryptString("");
    private static final String stringK = Application.decryptString("");
    private static final String stringL = Application.decryptString("");
    private static final String stringM = Application.decryptString("");
    private static final String stringN = Application.decryptString("");
    private static final String stringO = Application.decryptString("");
    private static final String stringQ = Application.decryptString("");
    private static final String stringR = Application.decryptString("");
    private static final String stringS = Application.decryptString("");
    private static final String stringT = Application.decryptString("");

    /**
     * Matched by exact equality through List.contains against the last token of the split package
     * name in verifyApp.
     */
    private static final List<String> suspiciousSuffixes = Arrays.asList(
            Application.decryptString(""),
            Application.decryptString(""),
            Application.decryptString(""),
            Application.decryptString(""),
            Application.decryptString(""),
            Application.decryptString(""),
            Application.decryptString("")
    );

    /**
     * Set by markChecked on each verifyApp run and reset on failure only in non-debuggable builds,
     * so a failed check repeats on the next isTampered call while other outcomes stay cached.
     */
    private static boolean checked = false;
    private static boolean lastResult = false;
    /**
     * Set once readMetaData finds a non-null value and never cleared afterwards.
     */
    private static boolean hasMetaFlag = false;
    private static Handler handler;

    /**
     * Only ClassNotFoundException is caught; Class.forName also initializes the class, so errors
     * from a static initializer or linkage propagate to the caller.
     */
    private static boolean classExists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Example: list [a, b, c] with separator "-" gives "a-b-c"; an empty list gives an empty
     * string.
     */
    private static String joinWithSeparator(List<String> list, String separator) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String s : list) {
            if (first) {
                first = false;
            } else {
                sb.append(separator);
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Each of these probes is true when either of its named classes can be loaded.
     */
    private static boolean hasMagiskClasses() {
        return classExists(Application.decryptString("")) || classExists(Application.decryptString(""));
    }

    private static boolean hasXposedClasses() {
        return classExists(Application.decryptString("")) || classExists(Application.decryptString(""));
    }

    private static boolean hasRootClasses() {
        return classExists(Application.decryptString("")) || classExists(Application.decryptString(""));
    }

    private static boolean hasHookClass() {
        return classExists(Application.decryptString(""));
    }

    /**
     * Tries the probes in a fixed priority order and returns the label for the first match, or a
     * default label when none match; verifyApp uses the same probe order to pick its hookName.
     */
    public static String detectionSource() {
        return hasMagiskClasses() ? Application.decryptString("") :
                hasXposedClasses() ? Application.decryptString("") :
                hasRootClasses() ? Application.decryptString("") :
                hasHookClass() ? Application.decryptString("") :
                Application.decryptString("");
    }

    /**
     * Two keys are tried in turn and the first is preferred. The result is null when the bundle is
     * absent, neither key exists, the value is not a String, or the package lookup fails, which is
     * also reported.
     */
    private static String readMetaData(Context context) {
        String metaValue = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;

            if (metaData != null) {
                if (metaData.containsKey(Application.decryptString(""))) {
                    metaValue = metaData.getString(Application.decryptString(""));
                } else if (metaData.containsKey(Application.decryptString(""))) {
                    metaValue = metaData.getString(Application.decryptString(""));
                }
                if (metaValue != null) {
                    hasMetaFlag = true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            reportError(context, Application.decryptString(""), e.getMessage());
        }

        return metaValue;
    }

    /**
     * Looks up a class, its static factory and its hashing method by reflection, then hashes the
     * input's bytes in a named charset. Any failure is logged and yields null, which verifyHash
     * treats as a mismatch.
     */
    private static byte[] computeDigest(String input) {
        try {
            Class<?> messageDigestClass = Class.forName(Application.decryptString(""));
            Method getInstanceMethod = messageDigestClass.getMethod(Application.decryptString(""), String.class);
            Method getBytesMethod = messageDigestClass.getMethod(Application.decryptString(""), byte[].class);

            Object messageDigestInstance = getInstanceMethod.invoke(messageDigestClass, (Object) Application.decryptString(""));
            return (byte[]) getBytesMethod.invoke(messageDigestInstance, (Object) input.getBytes(Application.decryptString("")));

        } catch (ClassNotFoundException e) {
            Log.e(Application.decryptString(""), Application.decryptString("") + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(Application.decryptString(""), Application.decryptString("") + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(Application.decryptString(""), Application.decryptString("") + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(Application.decryptString(""), Application.decryptString("") + e.getMessage());
        } catch (Exception e) {
            Log.e(Application.decryptString(""), Application.decryptString("") + e.getMessage());
        }
        return null;
    }

    // Compares the hex form of the digest of the combined names with the expected value.
    private static boolean verifyHash(String packageName, String hookName, String metaHash) {
        // The parts are concatenated in a fixed order, so changing the order or any part changes
        // the digest.
        String expected = hookName + Application.decryptString("") + packageName + Application.decryptString("") + Application.decryptString("");
        byte[] digest = computeDigest(expected);
        if (digest != null) {
            // BigInteger(1, digest) reads the bytes as a non-negative number, and digest.length *
            // 2 is spliced into the format pattern; a 32-byte digest puts 64 there. The comparison
            // ignores case.
            String actual = String.format(Application.decryptString("") + (digest.length * 2) + Application.decryptString(""), new BigInteger(1, digest));
            return actual.equalsIgnoreCase(metaHash);
        }
        return false;
    }

    /**
     * Returns true only when a digest matches. markChecked runs before the outcome is known, so in
     * debuggable builds even a failed result stays cached.
     */
    private static boolean verifyApp(Context context) {
        String packageName = context.getPackageName();

        String hookName = hasMagiskClasses() ? Application.decryptString("") :
                hasXposedClasses() ? Application.decryptString("") :
                hasRootClasses() ? Application.decryptString("") :
                hasHookClass() ? Application.decryptString("") :
                Application.decryptString("");

        String metaHash = readMetaData(context);

        boolean isDebuggable = isDebuggable(context);
        markChecked();

        // A missing value is reported and fails without computing any digest.
        if (metaHash == null) {
            reportError(context, Application.decryptString(""), Application.decryptString(""));
            if (!isDebuggable) {
                checked = false;
            }
            return false;
        }

        try {
            if (verifyHash(packageName, hookName, metaHash)) {
                return true;
            }
            // split takes a regular expression. If the separator never occurs, tokens holds one
            // element and lastToken is the whole package name.
            String[] tokens = packageName.split(Application.decryptString(""));
            String lastToken = tokens[tokens.length - 1];

            // Retry without the last package segment when it is one of the known suffixes.
            if (suspiciousSuffixes.contains(lastToken)) {
                // Copying tokens.length - 1 elements drops the last segment: tokens [a, b, x] are
                // rejoined as a, b with the separator.
                String strippedName = joinWithSeparator(Arrays.asList(Arrays.copyOf(tokens, tokens.length - 1)), Application.decryptString(""));
                if (verifyHash(strippedName, hookName, metaHash)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any exception while hashing or splitting is logged and falls through to the same
            // failure path as a mismatch.
            String error = TSLog.error(Application.decryptString("") + e.getMessage());
            Log.e(Application.decryptString(""), error);
        }

        // The failure report includes the meta-data value that did not match.
        String errorMsg = Application.decryptString("") + metaHash;
        reportError(context, Application.decryptString(""), errorMsg);

        if (!isDebuggable) {
            checked = false;
        }
        return false;
    }

    private static void markChecked() {
        checked = true;
    }

    /**
     * Reads a static int field of ApplicationInfo by name and tests it as a bit mask against
     * ai.flags. A missing or inaccessible field is logged and gives false, and a failed package
     * lookup also gives false.
     */
    private static boolean isDebuggable(Context context) {
        String packageName = context.getPackageName();
        boolean exists = false;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);

            try {
                Field f = ApplicationInfo.class.getDeclaredField(Application.decryptString(""));
                f.getInt(f);
                exists = (ai.flags & f.getInt(f)) != 0;
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore
        }

        return exists;
    }

    /**
     * Runs the check only for its effect on the cached state and any error report, and discards
     * the result.
     */
    public static void checkTampering(Context context) {
        isTampered(context);
    }

    /**
     * Returns true whenever isDebuggable is true, whatever the digest result; otherwise only when
     * a cached run succeeded and a meta-data value was found. Example: in a non-debuggable build a
     * failed first run resets checked and returns false, so the next call runs verifyApp again.
     */
    public static boolean isTampered(Context context) {
        if (!checked) {
            lastResult = verifyApp(context);
        }
        return isDebuggable(context) || (checked && lastResult && hasMetaFlag);
    }

    /**
     * Lazily creates one Handler on the main Looper, so posted notifications run on the main
     * thread whichever thread reports the error; the null check is unsynchronized.
     */
    public static Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /**
     * Builds a boxed log text from a header naming src and the package, a row with msg and, in
     * debuggable builds, one extra row. It logs the text and posts an ErrorNotification to the
     * main thread; calling isDebuggable here repeats the package lookup.
     */
    private static void reportError(Context context, String src, String msg) {
        StringBuffer sb = new StringBuffer();
        String packageName = context.getPackageName();
        sb.append(TSLog.header(src + Application.decryptString("") + packageName));
        sb.append(TSLog.boxRow(msg));
        if (isDebuggable(context)) {
            sb.append(TSLog.boxRow(Application.decryptString("")));
        }
        sb.append(Application.decryptString(""));
        Log.e(Application.decryptString(""), sb.toString());
        getHandler().post(new ErrorNotification(context, src, msg));
    }
}
