package com.galnovex.u8.ece.utu.base.MessageProcess;

import android.content.Intent;

import com.galnovex.u8.ece.utu.base.MessageProcessHelper;
import com.galnovex.u8.ece.utu.base.MsgProcessBase;
import com.galnovex.u8.ece.utu.base.UTUAppBase;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.base.db.DiscussionGroupData;
import com.galnovex.u8.ece.utu.base.tran.TranObject;
import com.galnovex.u8.ece.utu.base.tran.TranObjectType;
import com.galnovex.u8.ece.utu.common.Contracts.BroadcastMessage.NotificationInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.ChatManager.ChatSimpleInfoContact;
import com.galnovex.u8.ece.utu.common.Contracts.ChatManager.SynchroMessagesContact;
import com.galnovex.u8.ece.utu.common.Contracts.ChatMsgContact;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.ChatInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.GroupIDContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.GroupTypeEnum;
import com.galnovex.u8.ece.utu.common.Contracts.MessageSendedStateEnum;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;
import com.galnovex.u8.ece.utu.common.Log;
import com.galnovex.u8.ece.utu.common.MessageProcess.MsgArgus;
import com.galnovex.u8.ece.utu.common.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SynchroMessagesProcessHandler extends MsgProcessBase {

    @Override
    public int[] getProcessTypes() {
        int[] processType = {116};
        return processType;
    }

    @Override
    public void Process(MsgArgus args) {
        SynchroMessagesThread synchroMessagesThread = new SynchroMessagesThread(args);
        synchroMessagesThread.start();
    }

    private boolean isExitGroup(List<ChatSimpleInfoContact> disscussUIDs, ChatInfoContract discussInfo, ChatData data) {
        for (ChatSimpleInfoContact chatInfoContact : disscussUIDs) {
            if (chatInfoContact.ChatID.equals(discussInfo.ChatID)) {
                data.updateChatInfo(chatInfoContact);
                return false;
            }
        }
        return true;
    }

    public class SynchroMessagesThread extends Thread {
        MsgArgus args;

        public SynchroMessagesThread() {
        }

        public SynchroMessagesThread(MsgArgus args) {
            this.args = args;
        }

        public void run() {
            process(this.args);
        }

        public synchronized void process(MsgArgus args) {
            Hashtable<String, List<ChatMsgContact>> dealMsgsTalble = new Hashtable<>();
            SynchroMessagesContact contact = ContractBase.getInstance(SynchroMessagesContact.class, args.Info);
            List<ChatInfoContract> newChatInfos = new ArrayList<>();
            if (contact != null) {
                MessageProcessHelper helper = new MessageProcessHelper(getApplication());
                helper.setCount(0);
                helper.IsBroadcastContact = false;
                helper.IsRequerChatInfo = false;
                ChatData data = new ChatData(getApplication());
                String chatid = "";
                List<ChatMsgContact> dealMsgs = new ArrayList<ChatMsgContact>();
                if (contact.Msgs != null) {
                    for (ChatMsgContact msg : contact.Msgs) {
                        msg.SendedState = MessageSendedStateEnum.Sucessed;

                        if (!Utils.isNullOrEmpty(msg.TimeSendedStr)) {
                            try {
                                msg.TimeSended = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(msg.TimeSendedStr);
                            } catch (Exception ex) {
                            }
                        }
                        String user = "";

                        // 101: 单聊消息
                        if (msg.MsgType == 101) {
                            user = msg.FromUserID;
                            if (user.equals(getApplication().getClient().getCurrentUserID())) {
                                user = msg.ToUserID;
                            }
                            msg.ChatID = data.createChatID(user, getApplication().getClient().getCurrentUserID());
                        } else {
                            if (msg.GroupID == null) {
                                if (contact.DisscussUIDs != null) {
                                    for (ChatSimpleInfoContact infoContract : contact.DisscussUIDs) {
                                        if (infoContract.ChatID.equalsIgnoreCase(msg.ChatID)) {
                                            msg.GroupID = new GroupIDContract();
                                            msg.GroupID.UID = msg.ChatID;
                                            msg.GroupID.GroupType = infoContract.GroupType;
                                            msg.GroupID.Name = infoContract.ChatName;
                                        }
                                    }
                                    if (msg.GroupID == null) {
                                        continue;
                                    }
                                }
                            }
                        }

                        List<String> msgs = MessageProcessHelper.dealMsg(msg.Text);
                        if (msgs.size() == 1) {
                            msg.Text = msgs.get(0);
                            // 消息样式：1 图片，2 语音，3 分享，0 文本
                            if (msg.Text.startsWith("UTUImage:")) {
                                msg.MsgStyle = 1;
                            } else if (msg.Text.startsWith("UTUAudio:")) {
                                msg.MsgStyle = 2;
                            } else if (msg.Text.startsWith("UTUShare:")) {
                                msg.MsgStyle = 3;
                            } else {
                                msg.MsgStyle = 0;
                            }
                            dealMsgs.add(msg);
                            if (!dealMsgsTalble.containsKey(msg.UID)) {
                                dealMsgsTalble.put(msg.UID, new ArrayList<ChatMsgContact>());
                                dealMsgsTalble.get(msg.UID).add(msg);
                            }

                        } else {
                            for (int i = 0; i < msgs.size(); i++) {
                                ChatMsgContact imageContact = new ChatMsgContact();
                                imageContact.ChatID = msg.ChatID;
                                imageContact.UID = msg.UID;
                                imageContact.ChatName = msg.ChatName;
                                if (msgs.get(i).startsWith("UTUImage:")) {
                                    imageContact.MsgStyle = 1;
                                } else if (msgs.get(i).startsWith("UTUAudio:")) {
                                    imageContact.MsgStyle = 2;
                                } else {
                                    imageContact.MsgStyle = 0;
                                }

                                imageContact.TimeSended = helper.AddMillisecond(msg.TimeSended, i);
                                imageContact.Text = msgs.get(i);

                                imageContact.ChatID = msg.ChatID;
                                imageContact.MsgType = msg.MsgType;
                                imageContact.FromUserID = msg.FromUserID;
                                imageContact.SendedState = MessageSendedStateEnum.Sucessed;
                                imageContact.ToUserID = msg.ToUserID;
                                imageContact.GroupID = msg.GroupID;
                                dealMsgs.add(imageContact);
                                if (!dealMsgsTalble.containsKey(imageContact.UID)) {
                                    dealMsgsTalble.put(imageContact.UID, new ArrayList<ChatMsgContact>());
                                }
                                dealMsgsTalble.get(imageContact.UID).add(imageContact);
                            }
                        }
                        if (!chatid.equals(msg.ChatID)) {
                            if (!data.isExistChatInfo(msg.ChatID)) {
                                ChatInfoContract chatInfoContract = new ChatInfoContract();
                                chatInfoContract.LastMessage = msg.Text;
                                chatInfoContract.ContactTime = msg.TimeSended;
                                chatInfoContract.ChatID = msg.ChatID;
                                if (msg.MsgType == 101) {
                                    String chatName = msg.FromUserID;
                                    PersonInfo userInfo;
                                    if (msg.FromUserID.equals(getApplication().getClient().getCurrentUserID())) {
                                        userInfo = data.getPersonInfo(msg.ToUserID);
                                        chatName = msg.ToUserID;
                                    } else {
                                        userInfo = data.getPersonInfo(msg.FromUserID);
                                    }
                                    if (userInfo != null) {
                                        chatName = userInfo.UserName;
                                    }
                                    chatInfoContract.ChatName = chatName;
                                    chatInfoContract.setUsers(user);
                                } else if (msg.MsgType == 105) {
                                    // 105: 讨论组消息
                                    setChatInfoData(chatInfoContract, contact.DisscussUIDs);
                                }
                                newChatInfos.add(chatInfoContract);
                            }
                            chatid = msg.ChatID;

                        }
                    }
                }
                //插入新会话信息
                if (newChatInfos.size() > 0) {
                    for (ChatInfoContract chatinfo : newChatInfos) {
                        data.insertChatInfo(chatinfo);
                    }
                }
                // 插入离线信息
                if (contact.OfflineMsgInfos != null) {
                    for (ChatSimpleInfoContact chatInfo : contact.OfflineMsgInfos) {
                        //兼容处理单聊，ID为服务器的格式需要转换成标准chatid
                        if (chatInfo.ChatID.contains("@")) {
                            chatInfo.ChatID = data.createChatID(chatInfo.ChatID, getApplication().getClient().getCurrentUserID());
                        }
                        data.addUnReadCount(chatInfo.ChatID, chatInfo.OfflineMsgCount);
                    }
                }
                broadcastContact(args.getSourceID());
                //插入消息
                if (dealMsgs.size() > 0) {
                    Enumeration<String> keys = dealMsgsTalble.keys();
                    while (keys.hasMoreElements()) {
                        String key = keys.nextElement();
                        List<ChatMsgContact> msgs = dealMsgsTalble.get(key);
                        if (msgs != null && msgs.size() > 0) {
                            if (msgs.size() == 1) {
                                data.insert(msgs.get(0));
                            } else {
                                data.deleteMsgByUID(msgs.get(0).UID);
                                for (ChatMsgContact msg : msgs) {
                                    data.insert(msg, true);
                                }
                            }
                        }
                    }
                }
                broadcastContact(args.getSourceID());

                //同步讨论组信息，清除已失效的讨论组
                if (contact.DisscussUIDs != null) {
                    List<String> chatIds = new ArrayList<String>();
                    List<String> discussIds = new DiscussionGroupData(getApplication()).getDiscussionIDs();
                    for (ChatSimpleInfoContact chatInfoContract : contact.DisscussUIDs) {
                        data.updateChatInfo(chatInfoContract);
                        chatIds.add(chatInfoContract.ChatID);

                        if (!discussIds.contains(chatInfoContract.ChatID)) {
                            ChatInfoContract contract = new ChatInfoContract();
                            contract.ChatID = chatInfoContract.ChatID;
                            contract.Users = chatInfoContract.Users;
                            contract.ChatName = chatInfoContract.ChatName;
                            if (chatInfoContract.GroupType == GroupTypeEnum.Normal) {
                                contract.ChatType = 2;
                            } else {
                                contract.ChatType = 3;
                            }
                            data.insertChatInfo(contract);
                        }
                    }

                    discussIds.removeAll(chatIds);
                    for (String discussId : discussIds) {
                        data.delChatInfo(discussId);
                    }

                }
                broadcastContact(args.getSourceID());
            }
        }

        private void setChatInfoData(ChatInfoContract contract, List<ChatSimpleInfoContact> disscussUIDs) {
            if (disscussUIDs == null) {
                return;
            }
            for (ChatSimpleInfoContact chatInfoContact : disscussUIDs) {
                if (chatInfoContact.ChatID.equals(contract.ChatID)) {
                    contract.Users = chatInfoContact.Users;
                    contract.ChatName = chatInfoContact.ChatName;
                    if (chatInfoContact.GroupType == GroupTypeEnum.Normal) {
                        contract.ChatType = 2;
                    } else {
                        contract.ChatType = 3;
                    }
                    break;
                }
            }
        }   

        /**
         * 发送系统通知
         */
        private void sendNotification(HashMap<String, List<ChatMsgContact>> msgs) {
            if (msgs == null || msgs.size() == 0) {
                return;
            }

            List<ChatMsgContact> temp = null;
            int allCount = 0;

            try {
                Iterator<?> iter = msgs.entrySet().iterator();
                while (iter.hasNext()) {
                    temp = (List<ChatMsgContact>) ((Map.Entry<?, ?>) iter.next()).getValue();
                    allCount += temp.size();
                }
            } catch (Exception e) {
                Log.e("sendNotification", e.getMessage());
            }

            if (temp == null || temp.size() == 0) {
                return;
            }


            if (msgs.size() == 1) {
                //只有一个会话时直接发送该会话的通知
                NormalMessageProcess messageProcess = new NormalMessageProcess();
                messageProcess.setApplication(getApplication());
                List<ChatMsgContact> msgList = temp;
                messageProcess.sendNotification(msgList);
            } else {
                // 多个会话时聚合为一条通知
                ChatMsgContact contract = temp.get(0);
                NotificationInfoContract notifyContract = new NotificationInfoContract();
                notifyContract.sourceID = contract.ChatID;
                notifyContract.sourceIDList.addAll(msgs.keySet());
                notifyContract.msgCount = allCount;
                addMessageToNotification(notifyContract);
            }

        }
    }

    /**
     * 广播更新消息列表
     */
    private void broadcastContact(String sourceID) {
        TranObject<String> tranObject = new TranObject<String>(
                TranObjectType.OFFLINEMSGS);
        tranObject.setObject("");
        tranObject.setFromUser(sourceID);
        Intent broadCast;
        broadCast = new Intent();
        broadCast.setAction("com.galnovex.u8.ece.utu.message");
        broadCast.putExtra("com.galnovex.u8.ece.utu.message.key",
                tranObject);
        getApplication().sendBroadcast(broadCast, UTUAppBase.MESSAGE_PERMISSION);
    }
}
