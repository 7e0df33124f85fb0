/*
 * Opens a system manager screen by running an am start shell command, and checks whether an intent
 * has any matching activity. On API 17 and later the command adds --user with the current user's
 * serial number, read through reflection from the user service. If that lookup fails, the serial
 * is an empty string.
 */
package it.torvetro.blipblip.log;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class HuaweiProtectedApps {

    public static boolean canHandleIntent(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY counts only activities that accept the default category, which
        // startActivity relies on.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public static void openHuaweiProtectedApps(Context context) {

        AppLogger.debug("DS", "huaweiProtectedApps");
        try {
            String cmd;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity --user "
                        + getUserSerial(context);
            } else {
                cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
            }
            // Only an IOException from exec is caught and logged; the command's exit status is not
            // checked.
            Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            AppLogger.warn("DS", "Failed to launch huawei activity: " + e);
        }
    }

    private static String getUserSerial(Context context) {
        Object userManager = context.getSystemService(Context.USER_SERVICE);
        if (null == userManager) {
            return "";
        }

        try {
            // myUserHandle is static, so the receiver passed to invoke is ignored;
            // getSerialNumberForUser is then looked up on the service's runtime class, with the
            // handle's class as the parameter type.
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class<?>[]) null);
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[]) null);
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if (userSerial != null) {
                return String.valueOf(userSerial);
            } else {
                return "";
            }
        } catch (NoSuchMethodException|IllegalArgumentException|InvocationTargetException|IllegalAccessException ignored) {
            // don't care
        }
        return "";
    }
}
