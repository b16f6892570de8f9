package com.tortemex.hospital.constant;

import android.os.Environment;

/**
 * 本地常量
 */
public class ConstantHospital {

	/** 更新包的保存目录（外部存储） */
	public static final String FILE_PATH = Environment.getExternalStorageDirectory().getPath() + "/hospital/";
}
