/*
 * Static helpers that start an activity by class from a given context and read the screen width in
 * pixels from the display metrics.
 */
package com.tortemex.hospital.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * 界面跳转与屏幕尺寸
 */
public class GetFocus4Edit {

	/**
	 * 打开指定的界面
	 */
	public static void jump2Act(Context context, Class<?> cls) {
		Intent intent = new Intent(context, cls);
		context.startActivity(intent);
	}

	/**
	 * 屏幕宽度（像素）
	 */
	public static int getScreenWidth(Activity activity) {
		return activity.getResources().getDisplayMetrics().widthPixels;
	}
}
