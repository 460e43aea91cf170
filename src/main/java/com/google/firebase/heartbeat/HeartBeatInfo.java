package com.google.firebase.heartbeat;

public interface HeartBeatInfo {
    HeartBeatResult getHeartBeatResult(String heartBeatTag);
}
