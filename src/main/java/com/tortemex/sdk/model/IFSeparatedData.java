/*
 * Splits msg into a list on a literal bar.
 */
package com.tortemex.sdk.model;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 提示信息集合的回复：交出按分隔符分割好的msg
 */
public class IFSeparatedData extends IFSimpleData
{
	/** 提示信息之间的分隔符 */
	public static final String SEPARATOR = "|";

	@Override
	public List<String> getListItem()
	{
		// Quoted because a bare "|" regex matches the empty string and would split between
		// characters; "a|b" gives [a, b].
		return Arrays.asList(msg.split(Pattern.quote(SEPARATOR)));
	}
}
