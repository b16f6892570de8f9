/*
 * Declares the two setup calls an implementer provides: building its views and loading its data.
 */
package com.tortemex.hospital.Interfaces;

/**
 * ClassName:BaseInterfaces<br>
 * Function: 用于规定初始化方式.
 */
public interface BaseInterfaces {
	public void initViews();
	public void initData();
}
