/*
 * Plain serializable bean of three strings, text, type and value, each with a getter and setter
 * and no checks, so unset fields stay null.
 */
package com.galnovex.u8.ece.utu.contacts.publicfunction;

import java.io.Serializable;

//客户/供应商详细信息项
public class ClientDetialData implements Serializable {

	private String text;
	private String type;
	private String value;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
