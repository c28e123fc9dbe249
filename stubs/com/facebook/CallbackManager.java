/*
 * Stand-in for the Facebook SDK's CallbackManager. Not the library's code: written for this project
 * from how the app uses it. The app only declares fields of this type; Facebook sign-in does not
 * exist here.
 */
package com.facebook;

public interface CallbackManager {
}
