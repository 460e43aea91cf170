package com.google.firebase.useragent;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The process-wide set of library versions that are not registered as components; libraries add
 * their own to it.
 */
public final class VersionInfoProvider {
    private static final VersionInfoProvider instance = new VersionInfoProvider();
    private final Set<LibraryVersion> versions = Collections.synchronizedSet(new LinkedHashSet<>());

    public static VersionInfoProvider getInstance() {
        return instance;
    }

    public Set<LibraryVersion> getVersions() {
        return versions;
    }
}
