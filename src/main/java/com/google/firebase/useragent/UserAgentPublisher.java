/*
 * Builds a user-agent string from library name/version pairs. Pairs from the container's
 * LibraryVersion set are formatted once, in the constructor. Pairs from VersionInfoProvider are
 * formatted on each getUserAgent call and appended after a single space.
 */
package com.google.firebase.useragent;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class UserAgentPublisher implements UserAgentProvider {
    private final String userAgentBase;
    private final VersionInfoProvider versionProvider;

    UserAgentPublisher(Set<LibraryVersion> libraryVersions, VersionInfoProvider versionInfoProvider) {
        this.userAgentBase = formatVersions(libraryVersions);
        this.versionProvider = versionInfoProvider;
    }

    @Override
    public String getUserAgent() {
        // With no extra versions the base is returned alone, so no trailing space appears.
        if (this.versionProvider.getVersions().isEmpty()) {
            return this.userAgentBase;
        }

        return this.userAgentBase + ' ' + formatVersions(this.versionProvider.getVersions());
    }

    /**
     * Joins entries as name/version in the set's iteration order, one space between them; a then b
     * with versions 1.0 and 2 gives "a/1.0 b/2", and an empty set gives an empty string.
     */
    private static String formatVersions(Set<LibraryVersion> versions) {
        StringBuilder stringBuilder = new StringBuilder();
        Iterator<LibraryVersion> iterator = versions.iterator();
        while (iterator.hasNext()) {
            LibraryVersion next = iterator.next();
            stringBuilder.append(next.getName());
            stringBuilder.append('/');
            stringBuilder.append(next.getVersion());
            if (iterator.hasNext()) {
                stringBuilder.append(' ');
            }
        }

        return stringBuilder.toString();
    }

    public static Component<UserAgentProvider> component() {
        Component.Builder<UserAgentProvider> builder = Component.builder(UserAgentProvider.class);
        builder.add(Dependency.setOf(LibraryVersion.class));
        builder.factory(container -> new UserAgentPublisher(container.setOf(LibraryVersion.class),
                VersionInfoProvider.getInstance()));

        return builder.build();
    }
}
