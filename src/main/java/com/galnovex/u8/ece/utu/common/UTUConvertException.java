/*
 * Checked exception for an unsupported conversion, naming the source and target types in its
 * message.
 */
package com.galnovex.u8.ece.utu.common;

import java.text.MessageFormat;

public class UTUConvertException extends Exception {
	
	public UTUConvertException(String from,String to)
	{
		super(MessageFormat.format("不支持从{0}转换到{1}", from,to));
	}
}
