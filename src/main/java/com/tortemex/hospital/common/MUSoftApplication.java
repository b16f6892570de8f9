/*
 * Application class that reads the app's version name from the package manager, keeping the
 * fallback when the lookup throws or gives a null or empty name.
 */
package com.tortemex.hospital.common;

import android.app.Application;
import android.content.pm.PackageInfo;

/**
 * 应用程序
 */
public class MUSoftApplication extends Application {

	/**
	 * 获取app版本号，取不到时为"1.0"
	 */
	public String getAppVersion() {
		String versionName = "1.0";
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			if (pi.versionName != null && pi.versionName.length() > 0) {
				versionName = pi.versionName;
			}
		} catch (Exception e) {
		}
		return versionName;
	}
}
