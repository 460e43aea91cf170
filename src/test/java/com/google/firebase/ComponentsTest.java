package com.google.firebase;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.heartbeat.HeartBeatInfo;
import com.google.firebase.heartbeat.HeartBeatInfoImpl;
import com.google.firebase.heartbeat.HeartBeatResult;
import com.google.firebase.useragent.LibraryVersion;
import com.google.firebase.useragent.UserAgentProvider;
import com.google.firebase.useragent.UserAgentPublisher;
import com.google.firebase.useragent.VersionInfoProvider;
import com.google.firebase.useragent.VersionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private ComponentRuntime runtime() {
        return new ComponentRuntime(Runnable::run, Collections.<ComponentRegistrar>emptyList(),
                Component.of(context, Context.class), HeartBeatInfoImpl.component(), UserAgentPublisher.component(),
                Component.intoSet(new LibraryVersion("fire-core", "19.0.0"), LibraryVersion.class),
                Component.intoSet(new LibraryVersion("kotlin", "1.9"), LibraryVersion.class));
    }

    @Test
    public void heartBeatsFollowTheDailyRecordPerTagAndGlobally() {
        HeartBeatInfo info = runtime().get(HeartBeatInfo.class);
        assertEquals(HeartBeatResult.COMBINED, info.getHeartBeatResult("fire-iid"));
        assertEquals(HeartBeatResult.SDK, info.getHeartBeatResult("fire-fcm"));
        assertEquals(HeartBeatResult.NONE, info.getHeartBeatResult("fire-iid"));
        // A new runtime reads the same record; a day later the global heartbeat is due again.
        long dayAgo = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
        context.getSharedPreferences("FirebaseAppHeartBeat", Context.MODE_PRIVATE).edit().putLong("fire-global", dayAgo).commit();
        HeartBeatInfo next = runtime().get(HeartBeatInfo.class);
        assertEquals(HeartBeatResult.GLOBAL, next.getHeartBeatResult("fire-iid"));
        assertEquals(HeartBeatResult.NONE, next.getHeartBeatResult("fire-fcm"));
    }

    @Test
    public void userAgentJoinsRegisteredThenProvidedVersions() {
        UserAgentProvider provider = runtime().get(UserAgentProvider.class);
        assertEquals(new HashSet<>(Arrays.asList("fire-core/19.0.0", "kotlin/1.9")),
                new HashSet<>(Arrays.asList(provider.getUserAgent().split(" "))));
        LibraryVersion android = new LibraryVersion("android-platform", "35");
        VersionInfoProvider.getInstance().getVersions().add(android);
        try {
            String agent = provider.getUserAgent();
            assertEquals(agent.length() - " android-platform/35".length(), agent.indexOf(" android-platform/35"));
            assertEquals(3, agent.split(" ").length);
        } finally {
            VersionInfoProvider.getInstance().getVersions().remove(android);
        }
    }

    @Test
    public void versionIsTheManifestVersionName() throws Exception {
        assertEquals(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName,
                VersionProvider.getVersion());
    }
}
