/*
 * Reports which kinds of heartbeat are due for a tag by asking a HeartBeatStore. It also registers
 * itself as a component that the container builds from a Context and the set of HeartBeatProvider
 * instances. The component factory calls the private constructor. That constructor defers the
 * store lookup in a Lazy, then delegates to the package-level constructor, which keeps the store
 * provider.
 */
package com.google.firebase.heartbeat;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Lazy;
import com.google.firebase.inject.Provider;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HeartBeatInfoImpl implements HeartBeatInfo {
    private static final ThreadFactory threadFactory = runnable -> new Thread(runnable, "heartbeat-information-executor");
    private Provider<HeartBeatStore> store;

    private HeartBeatInfoImpl(Context context, Set<HeartBeatProvider> providers) {
        this(new Lazy<HeartBeatStore>(() -> HeartBeatStore.getInstance(context)), providers,
                new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), threadFactory));
    }

    HeartBeatInfoImpl(Provider<HeartBeatStore> store, Set<HeartBeatProvider> providers, Executor executor) {
        this.store = store;
    }

    @Override
    public HeartBeatResult getHeartBeatResult(String heartBeatTag) {
        // One timestamp is read and passed to both store checks, so they judge the same instant.
        long currentTimeMillis = System.currentTimeMillis();

        boolean isSdkHeartBeat = this.store.get().isSdkHeartBeat(heartBeatTag, currentTimeMillis);
        boolean isGlobalHeartBeat = this.store.get().isGlobalHeartBeat(currentTimeMillis);
        // COMBINED must be tested first, because either flag alone also satisfies a later branch.
        // For example, sdk true and global false gives SDK, and both false gives NONE.
        if (isSdkHeartBeat && isGlobalHeartBeat) {
            return HeartBeatResult.COMBINED;
        }
        if (isGlobalHeartBeat) {
            return HeartBeatResult.GLOBAL;
        }
        if (isSdkHeartBeat) {
            return HeartBeatResult.SDK;
        }
        return HeartBeatResult.NONE;
    }

    /**
     * Declares a required Context and a set of HeartBeatProvider; the factory reads both back from
     * the container to build the instance.
     */
    public static Component<HeartBeatInfo> component() {
        Component.Builder<HeartBeatInfo> builder = Component.builder(HeartBeatInfo.class);
        builder.add(Dependency.required(Context.class));
        builder.add(Dependency.setOf(HeartBeatProvider.class));
        builder.factory(container -> new HeartBeatInfoImpl(container.get(Context.class),
                container.setOf(HeartBeatProvider.class)));

        return builder.build();
    }
}
