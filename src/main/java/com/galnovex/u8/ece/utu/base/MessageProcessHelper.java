package com.galnovex.u8.ece.utu.base;

import android.content.Intent;

import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.base.tran.TranObject;
import com.galnovex.u8.ece.utu.base.tran.TranObjectType;
import com.galnovex.u8.ece.utu.common.Contracts.ChatMsgContact;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.ChatInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.GroupIDContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.VoucherInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;
import com.galnovex.u8.ece.utu.common.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unchecked")
public class MessageProcessHelper {
	private static UTUAppBase app;
	private static List<String> requerList = new ArrayList<String>();
	public static final Pattern PATTERN = Pattern.compile("<img\\s+(?:[^>]*)src\\s*=\\s*([^>]+)",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
	
	private int count = 1;
	public boolean IsRequerChatInfo = true;
	public boolean IsBroadcastContact = true;

    public MessageProcessHelper() {}

	public MessageProcessHelper(UTUAppBase mainApp) {
		app = mainApp;
	}

	public void removeChatIdFromRequerList(String chatID) {
		if (requerList != null)
			requerList.remove(chatID);
	}

	public void clearRequestList() {
		if (requerList != null)
			requerList.clear();
	}	
	
	public List<ChatMsgContact> dealMessage(int messageType, String userID,ChatMsgContact contact, List<String> contacts) {
		List<ChatMsgContact> list = null;
		Boolean isInsert = false;
		ChatData chatData = new ChatData(app);
		String chatID = contact.ChatID;
		String toID = contact.FromUserID;

		do {
			if (Utils.isNullOrEmpty(contact.Text)) {
				break;
			}
			// 处理消息面聊天信息
			if(!Utils.isNullOrEmpty(contact.TimeSendedStr)){
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
					contact.TimeSended = sdf.parse(contact.TimeSendedStr);
				} catch (Exception e) {	}
			}
			List<String> stringList = dealMsg(contact.Text);
			if (stringList.get(stringList.size() - 1).startsWith("UTUImage:")) {
				contact.Text = app.getString(R.string.picture);
			} else if (stringList.get(stringList.size() - 1).startsWith("UTUAudio:")) {
				contact.Text = app.getString(R.string.audio);
			} else {
				contact.Text = stringList.get(stringList.size() - 1);
			}

			if (contact.FromUserID.equals(app.getClient().getCurrentUserID()))
				toID = contact.ToUserID;

			if (messageType == 101) {
				chatID = chatData.createChatID(toID,app.getClient().getCurrentUserID());
				contact.ChatID = chatID;
			}
			if (!contacts.contains(chatID) || messageType != 101) {
				if (Utils.isNullOrEmpty(chatData.getChatID(chatID))) {
					if (messageType == 101) {
						String disName = toID;
						PersonInfo contactInfo = chatData.getPersonInfo(toID);
						if (contactInfo != null) {
							disName = contactInfo.UserName;
						} else {
							contactInfo = app.getClient().getUserManager().getUserInfo(toID);
							chatData.insertUserInfo(contactInfo);
							disName = contactInfo.UserName;
						}
						ChatInfoContract disInfo = new ChatInfoContract();
						disInfo.ChatID = chatID;
						disInfo.ChatName = disName;
						disInfo.setUsers(toID);
						disInfo.ContactTime = contact.TimeSended;
						disInfo.LastMessage = contact.Text;
						disInfo.UnReadMsgCount = count;

						chatData.insertChatInfo(disInfo);
						isInsert = true;

						if (app.getChatInfomMap().containsKey(disInfo.ChatID))
							app.getChatInfomMap().remove(disInfo.ChatID);
						app.getChatInfomMap().put(disInfo.ChatID, disInfo);
					} else {
						try {
							// 如果已在请求列表中，不能再次请求
							if (messageType == 105 && !requerList.contains(contact.ChatID)) {
								// IsRequerChatInfo为true时，表示现在还回去会话信息,否则不请求
								if (IsRequerChatInfo) {
									DisChatInfoCallBack callBack = new DisChatInfoCallBack(userID, chatData, app,contact);
									GroupIDContract groupIDContact = new GroupIDContract();
									groupIDContact.UID = contact.ChatID;
									app.getClient().getGroupManager().getDisChatInfo(groupIDContact, callBack);
								}
								requerList.add(contact.ChatID);
							}
						} catch (Exception e) {
						}

					}
				}
				if (!contacts.contains(chatID))
					contacts.add(chatID);
			}

			// 更新会话
			if (!isInsert) {
				ChatInfoContract disInfo = new ChatInfoContract();
				disInfo.ChatID = chatID;
				disInfo.ContactTime = contact.TimeSended;
				disInfo.LastMessage = contact.Text;
				chatData.addUnReadCount(chatID, count);
				chatData.updateChatInfo(disInfo);
				// 缓存
				if (app.getChatInfomMap().containsKey(disInfo.ChatID)) {
					ChatInfoContract chatInfoContrac = app.getChatInfomMap().get(disInfo.ChatID);
					if (contact != null) {
						chatInfoContrac.ContactTime = disInfo.ContactTime;
						chatInfoContrac.LastMessage = disInfo.LastMessage;
						chatInfoContrac.UnReadMsgCount = chatData.getUnReadMsgCount(chatID);
					}
				} else {
					ChatInfoContract chatInfoContrac = chatData.getChatInfo(disInfo.ChatID);
					if (chatInfoContrac != null && Utils.isNullOrEmpty(chatInfoContrac.ChatName) == false) {
						chatInfoContrac.ContactTime = disInfo.ContactTime;
						chatInfoContrac.LastMessage = disInfo.LastMessage;
						app.getChatInfomMap().put(disInfo.ChatID, chatInfoContrac);
					}
				}
			}// end 更新会话

			list = new ArrayList<ChatMsgContact>();

			if (stringList.size() > 1) {
				chatData.deleteMsgByUID(contact.UID);
			}

			for (int i = 0; i < stringList.size(); i++) {
				ChatMsgContact msg = new ChatMsgContact();
				msg.ChatID = contact.ChatID;
				msg.ChatName = contact.ChatName;
				if (stringList.get(i).startsWith("UTUImage:"))
					msg.MsgStyle = 1;
				else if (stringList.get(i).startsWith("UTUAudio:"))
					msg.MsgStyle = 2;
				else if (stringList.get(i).startsWith("UTUShare:"))
					msg.MsgStyle = 3;
				else
					msg.MsgStyle = 0;
				msg.TimeSended = AddMillisecond(contact.TimeSended, i);
				msg.SendedState = contact.SendedState;
				msg.Text = stringList.get(i);
				msg.MsgType = contact.MsgType;
				msg.UID = contact.UID;
				msg.FromUserID = contact.FromUserID;
				msg.ToUserID = contact.ToUserID;
				msg.GroupID = contact.GroupID;
				if (stringList.size() == 1)
					msg.Id = chatData.insert(msg);
				else
					msg.Id = chatData.insert(msg, true);
				list.add(msg);
			}
		} while (false);
		return list;
	}
	
	public static List<String> dealMsg(String content) {
		if (content.contains("<IMG") && !content.startsWith("UTUShare:")) {
			content = content.replace("&nbsp;", " ");
			Matcher matcher = PATTERN.matcher(content);
			String groupList[] = PATTERN.split(content);
			for (int I = 0; I < groupList.length; I++) {
				if (groupList[I].startsWith(">"))
					groupList[I] = groupList[I].substring(1);
				groupList[I] = delHTMLTag(groupList[I]);
			}
			List<String> imageList = new ArrayList<String>();
			Hashtable<String, String> table = app.getClient().getFaceMap();
			String key = "";
			while (matcher.find()) {
				key = matcher.group(1);
				if (key.startsWith("'"))
					key = key.substring(1, key.indexOf("'", 1));
				else if (key.startsWith("\""))
					key = key.substring(1, key.indexOf("\"", 1));
				else
					key = key.split("\\s")[0];

				key = key.substring(key.lastIndexOf("/") + 1);
				if (key.contains("\\"))
					key = key.substring(key.lastIndexOf("\\") + 1);
				if (key.contains("?"))
					key = key.substring(0, key.indexOf("?"));
				if (table.containsKey(key))
					key = table.get(key);
				imageList.add(key);
			}

			List<String> list = new ArrayList<String>();
			StringBuffer builder = new StringBuffer();
			for (int I = 0; I < groupList.length; I++) {
				if (I < imageList.size()) {
					if (table.containsValue(imageList.get(I)))
						builder.append(groupList[I] + imageList.get(I));
					else {
						builder.append(groupList[I]);
						if (!Utils.isNullOrEmpty(builder.toString()))
							list.add(builder.toString());
						builder = new StringBuffer();
						String imgStr = imageList.get(I);
						if (imgStr.contains("?"))
							imgStr = imgStr.substring(0, imgStr.indexOf("?"));
						list.add("UTUImage:" + imgStr);
					}
				} else {
					builder.append(groupList[I]);
					if (!Utils.isNullOrEmpty(builder.toString()))
						list.add(builder.toString());
				}
			}
			return list;
		} else {
			List<String> list = new ArrayList<String>();
			list.add(content);
			return list;
		}
	}
	
	/**
	 * 去除html标签
	 */
	public static String delHTMLTag(String htmlStr) {
		String regEx_script = "<script[^>]*?>[\\s\\S]*?<\\/script>"; // 定义script的正则表达式
		String regEx_style = "<style[^>]*?>[\\s\\S]*?<\\/style>"; // 定义style的正则表达式
		String regEx_html = "<[^>]+>"; // 定义HTML标签的正则表达式
		htmlStr = htmlStr.replace("<BR>", "\n");
		Pattern p_script = Pattern.compile(regEx_script, Pattern.CASE_INSENSITIVE);
		Matcher m_script = p_script.matcher(htmlStr);
		htmlStr = m_script.replaceAll(""); // 过滤script标签
		Pattern p_style = Pattern.compile(regEx_style, Pattern.CASE_INSENSITIVE);
		Matcher m_style = p_style.matcher(htmlStr);
		htmlStr = m_style.replaceAll(""); // 过滤style标签

		Pattern p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
		Matcher m_html = p_html.matcher(htmlStr);
		htmlStr = m_html.replaceAll(""); // 过滤html标签
		htmlStr = htmlStr.replace("&lt;", "<");
		htmlStr = htmlStr.replace("&gt;", ">");
		htmlStr = htmlStr.replace("&nbsp;", " ");
		return htmlStr.trim(); // 返回文本字符串
	}	
	
	public class DisChatInfoCallBack extends UTUCallback {
		String sourceID;
		ChatData chatData;
		UTUAppBase app;
		ChatMsgContact contact;
		
		public DisChatInfoCallBack(String sourceID, ChatData chatData, UTUAppBase app,ChatMsgContact contact) {
			this.sourceID = sourceID;
			this.chatData = chatData;
			this.app = app;
			this.contact = contact;
		}

		@Override
		public void onComplete(byte[] infoByte) {
			VoucherInfoContract infoContract = VoucherInfoContract.getInstance(VoucherInfoContract.class, infoByte);
			if (infoContract != null && Utils.isNullOrEmpty(chatData.getChatID(infoContract.GouopID.UID))) {
				chatData.insertDisChatInfo(infoContract, contact.Text);
				chatData.updateChatContactTime(infoContract.GouopID.UID);// 更新会话
				ChatInfoContract chatInfo = chatData.getChatInfo(infoContract.GouopID.UID);
				if (app.getChatInfomMap().containsKey(chatInfo.ChatID))
					app.getChatInfomMap().remove(chatInfo.ChatID);
				app.getChatInfomMap().put(chatInfo.ChatID, chatInfo);
				if (IsBroadcastContact) {
					contact.GroupID = infoContract.GouopID;
					broadcastContact(sourceID, contact);
				}
			}
		}
	}
	
	public void broadcastContact(String sourceID, ChatMsgContact chatMsgContract) {
		TranObject<ChatMsgContact> trans = new TranObject<ChatMsgContact>(TranObjectType.DISCUSSGROUPINFO);
		trans.setObject(chatMsgContract);
		trans.setFromUser(sourceID);
		Intent broadCast = new Intent();
		broadCast.setAction("com.galnovex.u8.ece.utu.message");
		broadCast.setPackage(app.getPackageName());
		broadCast.putExtra("com.galnovex.u8.ece.utu.message.key", trans);
		app.sendBroadcast(broadCast, UTUAppBase.MESSAGE_PERMISSION);
	}	

	/**
	 * 在日期的基础上添加毫秒数
	 */
	public Date AddMillisecond(Date date, int millisecond) {
		if (millisecond == 0)
			return date;
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.MILLISECOND, millisecond);
		return cal.getTime();
	}	
	
	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
