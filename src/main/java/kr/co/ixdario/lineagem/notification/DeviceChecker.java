package kr.co.ixdario.lineagem.notification;

import java.io.File;

/**
 * Tells whether the device is rooted: a su binary or a superuser app stands at one of the usual
 * system paths.
 */
public class DeviceChecker {
    private static final String[] ROOT_PATHS = {
            "/system/app/Superuser.apk", "/system/app/SuperSU.apk", "/sbin/su", "/system/bin/su",
            "/system/xbin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su",
            "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su"};

    public boolean isCompromised() {
        for (String path : ROOT_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
