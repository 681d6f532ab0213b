/*
 * Handles each incoming broadcast message: it parses the payload into a BroadcastContract, stores
 * it, and only when storing succeeds does it create or refresh the one shared system-broadcast
 * chat entry, chat type 4. It then reloads that entry into the application's in-memory chat map,
 * passes the contract on through broadcastResult, and posts a notification. Process drives the
 * whole path. changeToChatInfoContract builds the chat entry from the broadcast, and
 * sendNotification builds the notification from that entry, so the notification shows the same
 * title and time as the chat list.
 */
package com.galnovex.u8.ece.utu.base.MessageProcess.BroadcastMessageProcess;

import android.content.Intent;

import com.galnovex.u8.ece.utu.base.MsgProcessBase;
import com.galnovex.u8.ece.utu.base.R;
import com.galnovex.u8.ece.utu.base.db.BroadcastData;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.base.tran.TranObjectType;
import com.galnovex.u8.ece.utu.common.Contracts.BroadcastMessage.BroadcastContract;
import com.galnovex.u8.ece.utu.common.Contracts.BroadcastMessage.BroadcastMessageTypeEnum;
import com.galnovex.u8.ece.utu.common.Contracts.BroadcastMessage.NotificationInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.ChatInfoContract;
import com.galnovex.u8.ece.utu.common.MessageProcess.MsgArgus;
import com.galnovex.u8.ece.utu.common.Utils;

/**
 * 处理单条广播类消息的处理类
 */
public class BroadcastMessageHandler extends MsgProcessBase {
    @Override
    public int[] getProcessTypes() {
        int[] processType = {BroadcastMessageTypeEnum.Broadcast.value()};
        return processType;
    }

    @Override
    public void Process(MsgArgus args) {
        if (args == null)
            return;
        // A payload that cannot be parsed comes back as null here, and the message is then dropped
        // without any chat update or notification.
        BroadcastContract contract = ContractBase.getInstance(BroadcastContract.class, args.Info);
        if (contract != null) {
            BroadcastData bd = new BroadcastData(getApplication());
            // The insert result gates everything below. If the broadcast is not stored, the chat
            // list, listeners and notification are all left untouched.
            boolean result = bd.insertBroadcast(contract);
            bd.close();
            if (result) {
                ChatData cd = new ChatData(getApplication());
                // 4: 系统广播会话类型
                String chatID = cd.getChatID(4);
                ChatInfoContract chatinfo = changeToChatInfoContract(contract);
                if (Utils.isNullOrEmpty(chatID)) {
                    // The new row takes this broadcast's MessageID as its ChatID, and its unread
                    // count of 1 comes from changeToChatInfoContract.
                    cd.insertChatInfo(chatinfo);
                } else {
                    // Reusing the stored ID replaces the MessageID set by
                    // changeToChatInfoContract, so later broadcasts keep updating the same row
                    // instead of starting new ones.
                    chatinfo.ChatID = chatID;
                    // 首先更新信息
                    cd.updateChatInfo(chatinfo);
                    // 然后添加未读数
                    cd.addUnReadCount(chatinfo.ChatID, 1);
                }
                if(getApplication().getChatInfomMap().containsKey(chatinfo.ChatID))
                    getApplication().getChatInfomMap().remove(chatinfo.ChatID);
                // The map value is re-read from the database rather than taken from chatinfo, so
                // it carries the stored unread total and not the fixed 1.
                getApplication().getChatInfomMap().put(chatinfo.ChatID,cd.getChatInfo(chatinfo.ChatID));
                // The helper is closed only here, because the getChatInfo reload above still needs
                // it.
                cd.close();
                broadcastResult(contract, TranObjectType.BROADCAST, args.getSourceID());
                sendNotification(chatinfo);
            }
        }
    }

    /**
     * Maps a broadcast onto chat-list fields: a localized fixed name, type 4, the send time as
     * contact time and the title as the last message. MessageID serves as ChatID only when no
     * broadcast chat exists yet.
     */
    private ChatInfoContract changeToChatInfoContract(BroadcastContract contract) {
        ChatInfoContract chatInfoContract = new ChatInfoContract();
        // 设置消息ID
        chatInfoContract.ChatID = contract.MessageID;

        // 设置消息名称
        chatInfoContract.ChatName = getApplication().getResources().getString(R.string.systemBroadcast);
        // 设置消息类型
        chatInfoContract.ChatType = 4;
        // 设置消息发送日期
        chatInfoContract.ContactTime = contract.SendTime;
        // 设置消息最新的内容
        chatInfoContract.LastMessage = contract.Title;
        // 设置消息未读记录数
        chatInfoContract.UnReadMsgCount = 1;

        return chatInfoContract;
    }

    private void sendNotification(ChatInfoContract chatInfo) {
        NotificationInfoContract infoContract = new NotificationInfoContract();
        infoContract.msgType = chatInfo.ChatType;
        infoContract.sourceID = chatInfo.ChatID;
        infoContract.sourceName = chatInfo.ChatName;
        infoContract.summaryMsg = chatInfo.LastMessage;
        // ContactTime is the broadcast's SendTime, so a broadcast without a send time cannot reach
        // this line without failing.
        infoContract.time = chatInfo.ContactTime.getTime();

        String photoText="portrait_original_broadcast";
        infoContract.photoType=0;
        infoContract.photoName=photoText;

        // The target activity is looked up by name. If it cannot be found, the notification is
        // still added, only without an intent.
        Class<?> desClass = getClassByName("com.galnovex.u8.ece.utu.activity.BroadcastMsgActivity");
        if (null != desClass)
            infoContract.intent = new Intent(getApplication(), desClass);
        addMessageToNotification(infoContract);

    }
}
