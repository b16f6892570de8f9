package com.tortemex.hospital.util;

/**
 * 版本更新管理（界面只保留它的引用，更新由MYJavascriptInterface完成）
 */
public class UpdateManager {
}
