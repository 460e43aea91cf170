package com.google.firebase.heartbeat;

public enum HeartBeatResult {
    NONE, SDK, GLOBAL, COMBINED
}
