package com.google.firebase.useragent;

public interface UserAgentProvider {
    String getUserAgent();
}
