/*
 * Lets a reply model choose which object the callback receives as its result.
 */
package com.tortemex.sdk.model;

/**
 * 由"json"对象读出的数据类，交出回调的结果（通常是列表）
 */
public interface IFListData
{
	Object getListItem();
}
