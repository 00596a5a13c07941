/*
 * Application subclass with an empty body, keeping the platform's default behaviour.
 */
package com.prisaro.heartbeat;

import android.app.Application;

public class HeartBeatApp extends Application {

}
