/*
 * Creates a ChatDiscussHandler for one chat, copies the stored chat ID and name into it, and
 * registers it with setViewHandler.
 */
package com.galnovex.u8.ece.utu.ChatViewHandler;

public class ChatDiscussHandlerInfo extends ChatViewBaseHandlerInfo {

	public ChatDiscussHandlerInfo(String chatID,String chatName) {
		 super(chatID,chatName);
	 }	
	 
	 @Override
	 public void createViewHandler() {
		 ChatDiscussHandler handler =  new ChatDiscussHandler();
		 handler.setChatID(getChatID());
		 handler.setChatName(getChatName());
		 this.setViewHandler(handler); 
	 }	 
}
