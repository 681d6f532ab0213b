/*
 * Builds a ChatViewHandler from the stored chat ID and name and attaches it, so a deserialized
 * info object gets a working handler again.
 */
package com.galnovex.u8.ece.utu.ChatViewHandler;

public class ChatViewHandlerInfo extends ChatViewBaseHandlerInfo {

	public ChatViewHandlerInfo(String chatID,String chatName) {
		 super(chatID,chatName);
	 }	
	 
	 @Override
	 public void createViewHandler() {
		 ChatViewHandler handler =  new ChatViewHandler();
		 handler.setChatID(getChatID());
		 handler.setChatName(getChatName());
		 this.setViewHandler(handler); 
	 }	 
}
