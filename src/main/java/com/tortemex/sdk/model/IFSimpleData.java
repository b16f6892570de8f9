/*
 * Reply model with state and msg fields whose callback result is msg alone.
 */
package com.tortemex.sdk.model;

/**
 * 只有提示信息的回复：交出msg
 */
public class IFSimpleData implements IFListData
{
	public String state;
	public String msg;

	@Override
	public Object getListItem()
	{
		return msg;
	}
}
