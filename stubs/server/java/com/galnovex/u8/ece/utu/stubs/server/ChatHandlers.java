// Part of the UTU server replacement (stubs/server), a stand-in for the real UTU server.
// Chat messages: 116 sync since a time (push 116 with the user's messages, unread counts and complete group list).
package com.galnovex.u8.ece.utu.stubs.server;

import com.galnovex.u8.ece.utu.common.Contracts.ChatManager.ChatSimpleInfoContact;
import com.galnovex.u8.ece.utu.common.Contracts.ChatManager.SynchroMessagesContact;
import com.galnovex.u8.ece.utu.common.Contracts.ChatMsgContact;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.GroupTypeEnum;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChatHandlers {

    public static void register(UTUServer server) {
        // 116 SynchroMessages: UTUTuple1<String since> -> push 116 SynchroMessagesContact
        server.register(116, new MessageHandler() {
            @Override
            public ContractBase handle(Call call) {
                call.push(116, synchro(call.getStore(), call.getUserID(), Store.parseTime(call.readString())));
                return null;
            }
        });
    }

    /**
     * Msgs: the user's messages (sent and received) after since, oldest first; OfflineMsgInfos: per chat the number of
     * those not yet delivered to the user (single chats keyed by the peer's id, which the client turns into its chat id),
     * now marked delivered; DisscussUIDs: every group the user is a member of.
     */
    public static SynchroMessagesContact synchro(Store store, String me, java.util.Date since) {
        SynchroMessagesContact result = new SynchroMessagesContact();
        result.Msgs = new ArrayList<ChatMsgContact>();
        Map<String, Integer> unread = new LinkedHashMap<String, Integer>();
        for (Store.Message m : store.getMessagesFor(me, since)) {
            result.Msgs.add(m.msg);
            if (store.markDelivered(m, me)) {
                String key = m.msg.MsgType == 101 ? Store.canonicalId(m.msg.FromUserID) : m.chatID;
                Integer n = unread.get(key);
                unread.put(key, n == null ? 1 : n + 1);
            }
        }
        result.OfflineMsgInfos = new ArrayList<ChatSimpleInfoContact>();
        for (Map.Entry<String, Integer> e : unread.entrySet()) {
            ChatSimpleInfoContact c = new ChatSimpleInfoContact();
            c.ChatID = e.getKey();
            c.OfflineMsgCount = e.getValue();
            result.OfflineMsgInfos.add(c);
        }
        result.DisscussUIDs = new ArrayList<ChatSimpleInfoContact>();
        for (Store.Group g : store.getGroupsOf(me)) {
            result.DisscussUIDs.add(groupInfo(g));
        }
        return result;
    }

    public static ChatSimpleInfoContact groupInfo(Store.Group g) {
        ChatSimpleInfoContact c = new ChatSimpleInfoContact();
        c.ChatID = g.uid;
        c.ChatName = g.name;
        c.Users = new ArrayList<String>(g.members);
        c.GroupType = GroupTypeEnum.values()[g.groupType];
        c.UpdateTime = g.updateTime;
        return c;
    }
}
