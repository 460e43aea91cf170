package com.google.firebase.heartbeat;

/**
 * Marks a library that takes part in heartbeats; HeartBeatInfoImpl collects every registered one.
 */
public interface HeartBeatProvider {
}
