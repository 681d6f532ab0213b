/*
 * Carries a chat's ID and name to a chat screen as a serializable Intent extra; the receiver calls
 * createViewHandler to build a handler from these fields.
 */
package com.galnovex.u8.ece.utu.ChatViewHandler;

import java.io.Serializable;

/**
 * 聊天窗口参数，作为 Intent 参数传递；视图处理器在读取参数后由 createViewHandler 重新创建
 */
public abstract class ChatViewBaseHandlerInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String chatID;
	private String chatName;
	/**
	 * Transient, so after deserialization it stays null until createViewHandler or setViewHandler
	 * sets it.
	 */
	private transient ChatViewBaseHandler viewHandler;

	public ChatViewBaseHandlerInfo(String chatID, String chatName) {
		this.chatID = chatID;
		this.chatName = chatName;
	}

	public String getChatID() {
		return chatID;
	}

	public String getChatName() {
		return chatName;
	}

	public abstract void createViewHandler();

	public void setViewHandler(ChatViewBaseHandler handler) {
		viewHandler = handler;
	}

	public ChatViewBaseHandler getViewHandler() {
		return viewHandler;
	}
}
