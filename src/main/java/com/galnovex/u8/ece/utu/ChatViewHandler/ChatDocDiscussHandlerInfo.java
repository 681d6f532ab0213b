/*
 * Creates a ChatDocDiscussHandler for one chat, copies the stored chat ID and name into it, and
 * registers it with setViewHandler.
 */
package com.galnovex.u8.ece.utu.ChatViewHandler;

public class ChatDocDiscussHandlerInfo extends ChatViewBaseHandlerInfo {

	public ChatDocDiscussHandlerInfo(String chatID,String chatName) {
		 super(chatID,chatName);
	 }	
	 
	 @Override
	 public void createViewHandler() {
		 ChatDocDiscussHandler handler =  new ChatDocDiscussHandler();
		 handler.setChatID(getChatID());
		 handler.setChatName(getChatName());
		 this.setViewHandler(handler); 
	 }	 
}
