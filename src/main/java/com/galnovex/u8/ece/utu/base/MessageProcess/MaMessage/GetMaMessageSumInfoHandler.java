/*
 * Handles a reply carrying MA message summaries, type 0x2D1. It saves the list, then folds the
 * messages into one chat entry per known app ID, keeping the title and time of each app's newest
 * message. After that it syncs each entry with the unread counts read back from storage. Apps that
 * still have unread messages are inserted or updated and reloaded into the in-memory chat map,
 * while the others have their chat row deleted. The entry with the latest contact time is passed
 * to listeners, and it is also notified if it has unread messages.
 */
package com.galnovex.u8.ece.utu.base.MessageProcess.MaMessage;

import android.content.Intent;

import com.galnovex.u8.ece.utu.base.MsgProcessBase;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.base.db.MaMessageData;
import com.galnovex.u8.ece.utu.base.tran.TranObjectType;
import com.galnovex.u8.ece.utu.common.Contracts.BroadcastMessage.NotificationInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.ChatInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.UTUMessageCenter.MaMessageContract;
import com.galnovex.u8.ece.utu.common.Contracts.UTUMessageCenter.MaMessageListContract;
import com.galnovex.u8.ece.utu.common.MessageProcess.MsgArgus;

import java.util.HashMap;

/**
 *  用于实现，主动获取消息摘要信息的处理
 *
 */
public class GetMaMessageSumInfoHandler extends MsgProcessBase {
    @Override
    public int[] getProcessTypes() {
        return new int[]{0x2D1};
    }


    @Override
    public void Process(MsgArgus args) {
        // A missing argument, a missing payload, an unparsable payload or an empty list all end
        // processing before anything is stored.
        if(null==args||null==args.Info)
            return;
        MaMessageListContract listContract=ContractBase.getInstance(MaMessageListContract.class,args.Info);
        if(null==listContract||null==listContract.MsgList||listContract.MsgList.size()==0)
            return;
        MaMessageData mmData=new MaMessageData(getApplication());
        if(mmData.SaveMaMessage(listContract.MsgList)){
            HashMap<String,ChatInfoContract> chatinfos=new HashMap<String,ChatInfoContract>();
            // Unread counts are read after the save, so they already include the messages in this
            // list.
            HashMap<String,Integer> appUnreadMap=mmData.getAppIdUnreadCount();
            // This starts as an empty contract with no contact time. If no app passes the unread
            // check, this empty contract is what gets broadcast.
            ChatInfoContract latestChatinfo=new ChatInfoContract();
            for(MaMessageContract contract:listContract.MsgList){
                // Messages from app IDs missing from MaAppList.AppNameMap are skipped, so unknown
                // apps never get a chat entry.
                if(MaAppList.AppNameMap.get(contract.AppId)==null)
                    continue;
                ChatInfoContract chatinfo;
                if(chatinfos.containsKey(contract.AppId))
                    chatinfo = chatinfos.get(contract.AppId);
                else{
                    chatinfo=new ChatInfoContract();
                    chatinfo.ChatID=contract.AppId;
                    chatinfo.ChatName = getApplication().getString(MaAppList.AppNameMap.get(contract.AppId));
                    // 5: U8 MA 应用会话类型
                    chatinfo.ChatType=5;
                }
                // Keeps the newest message per app whatever the list order. For example, APPROVE
                // messages sent at 09:00 "A" and 10:00 "B" give a ContactTime of 10:00 and
                // LastMessage "B". Because before is strict, on equal times the earlier list entry
                // wins.
                if(chatinfo.ContactTime==null||chatinfo.ContactTime.before(contract.SendTime)){
                    chatinfo.ContactTime=contract.SendTime;
                    chatinfo.LastMessage=contract.MsgTitle;
                }
                chatinfos.put(contract.AppId,chatinfo);
            }
            ChatData cd = new ChatData(getApplication());
            for(ChatInfoContract contract:chatinfos.values()){
                // The stored unread map decides each entry's fate. Apps with a count are kept and
                // take that count, and apps without one lose their chat row.
                if(appUnreadMap.containsKey(contract.ChatID)){
                    // 获取当前未读消息记录数
                    contract.UnReadMsgCount=appUnreadMap.get(contract.ChatID);
                    // setUnReadCount is used rather than an increment, because the value is
                    // already the full total read from storage.
                    if(!cd.isExistChatInfo(contract.ChatID))
                        cd.insertChatInfo(contract);
                    else{
                        // 首先更新信息
                        cd.updateChatInfo(contract);
                        // 然后更新未读数
                        cd.setUnReadCount(contract.ChatID, contract.UnReadMsgCount);
                    }
                    if(getApplication().getChatInfomMap().containsKey(contract.ChatID))
                        getApplication().getChatInfomMap().remove(contract.ChatID);
                    getApplication().getChatInfomMap().put(contract.ChatID,cd.getChatInfo(contract.ChatID));
                    // Among the kept entries, the one with the latest contact time becomes the one
                    // that is broadcast and notified.
                    if(null==latestChatinfo.ContactTime||latestChatinfo.ContactTime.before(contract.ContactTime))
                        latestChatinfo=contract;
                }
                else
                    cd.delChatInfo(contract.ChatID);
            }
            broadcastResult(latestChatinfo, TranObjectType.MaMessage, args.getSourceID());
            // A notification is posted only when the latest entry really has unread messages.
            if(latestChatinfo.UnReadMsgCount>0)
                sendNotification(latestChatinfo);
        }
    }

    /**
     * Builds the notification for one app chat. The icon name comes from MaAppList.AppPhotoMap
     * keyed by the app ID, and the "chatID" extra lets the opened activity show that app's
     * messages.
     */
    private void sendNotification(ChatInfoContract chatInfo) {
        NotificationInfoContract infoContract=new NotificationInfoContract();
        infoContract.msgType=chatInfo.ChatType;
        infoContract.sourceID=chatInfo.ChatID;
        infoContract.sourceName=chatInfo.ChatName;
        infoContract.summaryMsg=chatInfo.LastMessage;
        infoContract.time=chatInfo.ContactTime.getTime();
        infoContract.photoType=0;
        infoContract.photoName= MaAppList.AppPhotoMap.get(chatInfo.ChatID);
        Class<?> desClass=getClassByName("com.galnovex.u8.ece.utu.activity.MaMessageActivity");
        if(null!=desClass){
            infoContract.intent=new Intent(getApplication(), desClass);
            // 传递应用ID
            infoContract.intent.putExtra("chatID",chatInfo.ChatID);
        }
        addMessageToNotification(infoContract);

    }
}
