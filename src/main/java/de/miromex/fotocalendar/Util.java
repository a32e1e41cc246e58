/*
 * Treats any device model name containing "sdk", in any case, as an emulator; shouldDebug uses
 * this as its debug switch.
 */
package de.miromex.fotocalendar;

import android.os.Build;

public class Util {
	public static boolean isRunningOnSdk() {
		return Build.MODEL.toLowerCase().contains("sdk");
	}

	public static boolean shouldDebug() {
		return isRunningOnSdk();
	}

}
