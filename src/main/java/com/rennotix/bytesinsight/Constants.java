/*
 * Shared names built from the Java package name, such as the default preferences file name.
 */
package com.rennotix.bytesinsight;

public interface Constants {

	interface SharedPrefs {
		String KNameDefault = KPackageName + "_preferences";
	}

	String KPackageName = Constants.class.getPackage().getName();
	String KActionResetBase = KPackageName + ".RESET_BASE";
}
