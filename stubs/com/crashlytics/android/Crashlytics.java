/*
 * Stand-in for Crashlytics (crash reporting to a server). Not the library's code: written for this
 * project from how the app uses it: the app only creates one and hands it to Fabric (io.fabric.sdk.
 * android.Fabric), which does nothing with it.
 */
package com.crashlytics.android;

public class Crashlytics {
}
