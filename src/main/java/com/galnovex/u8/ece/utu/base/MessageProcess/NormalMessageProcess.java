/*
 * Handles chat messages of type 101 (single chat) and 105 (group chat). Each message is parsed
 * into a ChatMsgContact and passed to MessageProcessHelper.dealMessage together with chatIDList.
 * Every contract it returns is broadcast inside the app, and a system notification is posted for
 * the last one if it has text. chatIDList persists across calls and is emptied by a local receiver
 * when the client engine reports a lost connection. That receiver is registered inside
 * getProcessTypes, so the clearing only works after that method has run. The notification path
 * looks up sender or group details, falls back to placeholders when they are missing, and builds
 * the chat screen intent by reflection.
 */
package com.galnovex.u8.ece.utu.base.MessageProcess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.galnovex.u8.ece.utu.base.MessageProcessHelper;
import com.galnovex.u8.ece.utu.base.MsgProcessBase;
import com.galnovex.u8.ece.utu.base.R;
import com.galnovex.u8.ece.utu.base.UTUAppBase;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.base.tran.TranObject;
import com.galnovex.u8.ece.utu.base.tran.TranObjectType;
import com.galnovex.u8.ece.utu.common.Contracts.BroadcastMessage.NotificationInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.ChatMsgContact;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.ChatInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonCustomInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;
import com.galnovex.u8.ece.utu.common.MessageProcess.MsgArgus;
import com.galnovex.u8.ece.utu.common.UserIDInfo;
import com.galnovex.u8.ece.utu.common.Utils;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 普通消息处理
 */
public class NormalMessageProcess extends MsgProcessBase {
    /**
     * Passed to dealMessage on every call, so its contents carry over between messages until a
     * connection interruption clears it.
     */
    List<String> chatIDList = new ArrayList<String>();

    @Override
    public int[] getProcessTypes() {
        // Subscribing here as a side effect means the connection-interrupted listener is active
        // once the dispatcher has asked for this handler's types.
        localBroad = LocalBroadcastManager.getInstance(super
                .getApplication());// 订阅
        IntentFilter localFilter = new IntentFilter();
        localFilter
                .addAction("com.galnovex.u8.ece.utu.base.ClientEngineBase.ConnectionInterruptedListener");
        localBroad.registerReceiver(LocalMsgReceiver, localFilter);

        return new int[] { 101, // 单聊消息
                105, // 群聊消息
        };
    }

    LocalBroadcastManager localBroad;
    MessageProcessHelper helper;

    private BroadcastReceiver LocalMsgReceiver = new BroadcastReceiver() {// 本地广播接受者，连接中断时清除chatIDList中的id
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A null or empty action is ignored; only the exact connection-interrupted action
            // empties the list.
            if (!Utils.isNullOrEmpty(action)
                    && "com.galnovex.u8.ece.utu.base.ClientEngineBase.ConnectionInterruptedListener"
                            .equals(action)) {
                chatIDList.clear();
            }
        }
    };

    /**
     * 收到服务器发送来的信息后处理
     * 
     * @param msgObj
     *            MsgArgus
     */
    @Override
    public void Process(MsgArgus msgObj) {
        // Created lazily on the first message and reused for later ones.
        if (helper == null)
            helper = new MessageProcessHelper(getApplication());
        // 把服务端传过来的info,解析成ChatMsgContact对象
        ChatMsgContact msgContract = ContractBase
                .getInstance(ChatMsgContact.class, msgObj.Info);
        // Info that cannot be parsed into a ChatMsgContact is silently dropped.
        if (msgContract == null)
            return;
        // helper解析传过来的ChatMsgContact,返回choose解析到的对象集
        List<ChatMsgContact> choose = helper.dealMessage(msgObj.MessageType,
				msgObj.getSourceID(), msgContract, chatIDList);
        // With nothing returned, there is nothing to broadcast or notify.
        if (choose == null || choose.size() <= 0)
            return;
        for (ChatMsgContact contract : choose)
            broadcastContact(msgObj.getSourceID(), contract);
        // Only the last returned contract is used for the notification, wrapped in a one-element
        // list, so msgCount ends up as 1.
        ChatMsgContact last = choose.get(choose.size() - 1);
        // 发通知
        if (last.Text != null) {
            List<ChatMsgContact> temp = new ArrayList<ChatMsgContact>();
            temp.add(last);
            sendNotification(temp);
        }

    }

    /**
     * Expects a non-empty list whose first contract has non-null Text. It rewrites that contract's
     * Text and TimeSended in place.
     */
    public void sendNotification(List<ChatMsgContact> contractList) {// 消息通知

        ChatMsgContact contract = contractList.get(0);
        contract.Text = MessageProcessHelper.delHTMLTag(contract.Text);

        // Media messages are summarised by their prefix: Text starting with "UTUImage:" shows the
        // localized picture string, and "UTUAudio:" shows the audio string.
        if (contract.Text.startsWith("UTUImage:")) {
            contract.Text = getApplication().getString(R.string.picture);
        } else if (contract.Text.startsWith("UTUAudio:"))
            contract.Text = getApplication().getString(R.string.audio);

       
        NotificationInfoContract notiContact = new NotificationInfoContract();
        notiContact.msgType = contract.MsgType;
        notiContact.sourceID = contract.ChatID;
        notiContact.msgCount = contractList.size();

        ChatData data = new ChatData(getApplication());
        PersonInfo user = data.getPersonInfo(contract.FromUserID);
        // For an unknown sender, a fetch is requested and the calling thread blocks for one second
        // before the database is read again. If the sender is still missing, a placeholder is
        // built from the user code parsed out of FromUserID, with empty custom info.
        if (user == null) {
            getApplication().getUserInfo(contract.FromUserID);
            try {
                Thread.sleep(1000);
                user = data.getPersonInfo(contract.FromUserID);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (user == null) {
                user = new PersonInfo();
                user.UserId = contract.FromUserID;
                user.UserName = UserIDInfo.parse(contract.FromUserID)
                        .getUserCode();
                user.CustomInfo = new PersonCustomInfo();
            }
        }

        String name;
        // Type 101 takes the sender's name and photo. Any other type is treated as a group and
        // takes the stored chat name, falling back to the name carried in GroupID.
        if (contract.MsgType == 101) {// 单聊消息，需要头像跟用户名，要做取头像处理;群聊只需要取群名
            name = user.UserName;
            if (user.CustomInfo == null)
                user.CustomInfo = new PersonCustomInfo();
            notiContact.photoType = user.CustomInfo.PhotoType;
            notiContact.photoName = user.CustomInfo.PhotoName;
        } else {
            ChatInfoContract info = data.getChatInfo(contract.GroupID.UID);
            if (info == null || Utils.isNullOrEmpty(info.ChatName))
                name = contract.GroupID.Name;
            else
                name = info.ChatName;
            // Groups use photoType 0 with a fixed picture name. A group type other than normal or
            // voucher leaves photoName unset.
            notiContact.photoType = 0;
            if (contract.GroupID.GroupType.name().equalsIgnoreCase("normal"))
                notiContact.photoName = "portrait_original_groupchat";
            else if (contract.GroupID.GroupType.name().equalsIgnoreCase(
                    "voucher"))
                notiContact.photoName = "portrait_original_order";
        }

        // 需要单聊消息(来源人userID)，群聊消息(GroupId)

        notiContact.sourceName = name;
        notiContact.summaryMsg = contract.Text;
        // For group messages, the summary is prefixed with the sender's name and a colon, so the
        // text "hi" from user name N becomes "N:hi".
        if (contract.MsgType != 101)
            notiContact.summaryMsg = user.UserName + ":" + contract.Text;
        // A missing send time is replaced with the current time, and that value is also stored
        // back on the contract.
        if (contract.TimeSended == null)
            contract.TimeSended = new Date();
        notiContact.time = contract.TimeSended.getTime();

        // The chat activity is looked up by name at runtime; if it is not found, the notification
        // has no intent.
        Class<?> cls = getClassByName("com.galnovex.u8.ece.utu.activity.ChatFormActivity");
        if (cls != null) {
            notiContact.intent = new Intent(getApplication(), cls);

            Class<?> parameterCls = null;
            // The view-info classes are expected to have a constructor taking (chat ID, display
            // name), both Strings.
            Class[] paramtersList = new Class[2];
            paramtersList[0] = String.class;
            paramtersList[1] = String.class;
            if (contract.MsgType == 101) {
                parameterCls = getClassByName("com.galnovex.u8.ece.utu.ChatViewHandler.ChatViewHandlerInfo");
            } else if (contract.MsgType == 105) {
                if (contract.GroupID.GroupType.name().equalsIgnoreCase(
                        "normal"))
                    parameterCls = getClassByName("com.galnovex.u8.ece.utu.ChatViewHandler.ChatDiscussHandlerInfo");
                else if (contract.GroupID.GroupType.name().equalsIgnoreCase(
                        "voucher"))
                    parameterCls = getClassByName("com.galnovex.u8.ece.utu.ChatViewHandler.ChatDocDiscussHandlerInfo");
            }

            // For type 105 with an unrecognised group type, or any other message type, no
            // "chatview" extra is attached. A failure to construct the instance is printed and the
            // intent is left without the extra.
            if (parameterCls != null) {
                try {
                    Constructor<?> constructor = parameterCls
                            .getConstructor(paramtersList);
                    try {
                        Object instance = constructor.newInstance(
                                contract.ChatID, name);
                        // If the created instance is not Serializable, the cast throws inside the
                        // surrounding try and is caught by the generic handler.
                        notiContact.intent.putExtra("chatview",
                                (Serializable) instance);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
            }
        }
        // The completed contract is passed to the base class, which shows it.
        addMessageToNotification(notiContact);
    }

    /**
     * Uses the same action, extra key, package limit and permission as the group-rename broadcast,
     * so receivers tell the two apart by the TranObject type (MESSAGE here).
     */
    private void broadcastContact(String sourceID, ChatMsgContact contract) {// 将消息广播
        TranObject<ChatMsgContact> message = new TranObject<ChatMsgContact>(
                TranObjectType.MESSAGE);
        message.setObject(contract);
        message.setFromUser(sourceID);
        Intent broadCast = new Intent();
        broadCast.setAction("com.galnovex.u8.ece.utu.message");
        broadCast.setPackage(getApplication().getPackageName());
        broadCast.putExtra("com.galnovex.u8.ece.utu.message.key", message);
       getApplication().sendBroadcast(broadCast, UTUAppBase.MESSAGE_PERMISSION);
    }
}
