package com.prisaro.heartbeat;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
