/*
 * Serializable holder for an in-app broadcast message. The type is fixed at construction, while
 * the payload and sender are set afterwards. The payload must itself be serializable for the
 * object to be written out.
 */
package com.galnovex.u8.ece.utu.base.tran;

import java.io.Serializable;

/**
 * 应用内广播的消息对象
 */
public class TranObject<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	private TranObjectType type;
	private T object;
	private String fromUser;

	public TranObject(TranObjectType type) {
		this.type = type;
	}

	public TranObjectType getType() {
		return type;
	}

	public T getObject() {
		return object;
	}

	public void setObject(T object) {
		this.object = object;
	}

	public void setFromUser(String fromUser) {
		this.fromUser = fromUser;
	}
}
