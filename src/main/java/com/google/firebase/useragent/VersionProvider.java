package com.google.firebase.useragent;

import runtime.VersionConstants;

public final class VersionProvider {
    /**
     * Returns null instead of throwing when VersionConstants cannot be loaded at runtime.
     */
    public static String getVersion() {
        String version;
        try {
            version = VersionConstants.versionName.toString();
        } catch (NoClassDefFoundError e) {
            // The class is not on the classpath at runtime
            version = null;
        }
        return version;
    }
}
