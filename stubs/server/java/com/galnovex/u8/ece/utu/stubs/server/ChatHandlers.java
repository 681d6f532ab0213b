// Part of the UTU server replacement (stubs/server), a stand-in for the real UTU server.
// Chat messages: 101 single chat (stored, relayed, answered with the time), 111/114 picture/voice (file stored, relayed
// as a 101 message), 112 a stored picture or sound, 116 sync since a time (push 116 with the user's messages, unread
// counts and complete group list), 316 older history of a chat, newest first.
package com.galnovex.u8.ece.utu.stubs.server;

import com.galnovex.u8.ece.utu.common.Contracts.ChatManager.ChatSimpleInfoContact;
import com.galnovex.u8.ece.utu.common.Contracts.ChatManager.SynchroMessagesContact;
import com.galnovex.u8.ece.utu.common.Contracts.ChatMsgContact;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.DiscussImageContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.GroupTypeEnum;
import com.galnovex.u8.ece.utu.common.Contracts.ImageContact;
import com.galnovex.u8.ece.utu.common.Contracts.MessageSendedStateEnum;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple1;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple3;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class ChatHandlers {

    /** Messages 316 returns at most. */
    public static final int HISTORY_PAGE = 20;
    /** Width of the thumbnails 112 returns when asked for one. */
    public static final int THUMBNAIL_WIDTH = 100;

    public static void register(UTUServer server) {
        // 101 single chat message: ChatMsgContact -> UTUTuple1<String TimeSendedStr>
        server.register(101, new MessageHandler() {
            @Override
            public ContractBase handle(Call call) {
                return new UTUTuple1<String>(relay(call, call.read(ChatMsgContact.class)));
            }
        });
        // 111 picture / 114 voice: DiscussImageContract -> file stored, relayed as a 101 message; UTUTuple1<String time>
        MessageHandler media = new MessageHandler() {
            @Override
            public ContractBase handle(Call call) {
                DiscussImageContract contract = call.read(DiscussImageContract.class);
                ChatMsgContact msg = mediaMessage(call, contract, call.getNumber() == 114);
                msg.ToUserID = contract.SendedUserIDs == null || contract.SendedUserIDs.isEmpty() ? null : contract.SendedUserIDs.get(0);
                return new UTUTuple1<String>(relay(call, msg));
            }
        };
        server.register(111, media);
        server.register(114, media);
        // 112 stored picture or sound: UTUTuple3<String name, Integer formType, Boolean thumbnail> -> ImageContact
        server.register(112, new MessageHandler() {
            @Override
            public ContractBase handle(Call call) throws IOException {
                UTUTuple3 t = UTUTuple3.getInstance(call.getInfo(), String.class, Integer.class, Boolean.class);
                String name = (String) t.Item1;
                byte[] data = call.getStore().getFile(name);
                if (data == null) {
                    call.fail("No such file: " + name);
                }
                ImageContact result = new ImageContact();
                result.Name = name;
                result.Image = Boolean.TRUE.equals(t.Item3) ? thumbnail(data) : data;
                return result;
            }
        });
        // 316 older history: UTUTuple3<String chatID, Integer formType, String before> -> UTUTuple1<List<ChatMsgContact>>
        server.register(316, new MessageHandler() {
            @Override
            public ContractBase handle(Call call) {
                UTUTuple3 t = UTUTuple3.getInstance(call.getInfo(), String.class, Integer.class, String.class);
                return new UTUTuple1<List<ChatMsgContact>>(history(call.getStore(), call.getUserID(), (String) t.Item1, Store.parseTime((String) t.Item3)));
            }
        });
        // 116 SynchroMessages: UTUTuple1<String since> -> push 116 SynchroMessagesContact
        server.register(116, new MessageHandler() {
            @Override
            public ContractBase handle(Call call) {
                call.push(116, synchro(call.getStore(), call.getUserID(), Store.parseTime(call.readString())));
                return null;
            }
        });
    }

    /** Stores the picture or sound of the contract and makes the message that carries it. */
    static ChatMsgContact mediaMessage(Call call, DiscussImageContract contract, boolean sound) {
        ChatMsgContact msg = new ChatMsgContact();
        msg.UID = contract.UID;
        if (sound) {
            call.getStore().putFile(contract.Name.substring(contract.Name.indexOf('#') + 1), contract.Image);
            msg.Text = contract.Name;
            msg.MsgStyle = 2;
        } else {
            call.getStore().putFile(contract.Name, contract.Image);
            msg.Text = "<IMG src=\"D:/Image/" + contract.Name + "\">";
            msg.MsgStyle = 1;
        }
        return msg;
    }

    /**
     * Msgs: the user's messages (sent and received) after since, oldest first; OfflineMsgInfos: per chat the number of
     * those not yet delivered to the user (single chats keyed by the peer's id, which the client turns into its chat id),
     * now marked delivered; DisscussUIDs: every group the user is a member of.
     */
    public static SynchroMessagesContact synchro(Store store, String me, Date since) {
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

    /**
     * Stores a single-chat message from the caller with the server time and pushes it (101) to the recipient's online
     * sessions, which then have it; returns the time as TimeSendedStr.
     */
    public static String relay(Call call, ChatMsgContact msg) {
        Store store = call.getStore();
        String me = call.getUserID();
        String to = Store.canonicalId(msg.ToUserID);
        if (to == null || store.findUser(to) == null) {
            call.fail("Unknown user: " + msg.ToUserID);
        }
        msg.ToUserID = to;
        Date now = stamp(msg, me, 101, Store.singleChatID(me, to));
        Store.Message m = store.addMessage(msg, msg.ChatID, now, Collections.singleton(to));
        if (call.getServer().pushToUser(to, 101, msg)) {
            store.markDelivered(m, to);
        }
        return msg.TimeSendedStr;
    }

    /** Gives a message from the sender its type, chat, the server time (returned) and the sent state. */
    static Date stamp(ChatMsgContact msg, String from, int type, String chatID) {
        Date now = new Date();
        msg.Id = 0;
        msg.FromUserID = from;
        msg.MsgType = type;
        msg.ChatID = chatID;
        msg.TimeSended = now;
        msg.TimeSendedStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(now);
        msg.SendedState = MessageSendedStateEnum.Sucessed;
        return now;
    }

    /** Up to HISTORY_PAGE messages of the chat that the user sent or received before the given time, newest first. */
    public static List<ChatMsgContact> history(Store store, String me, String chatID, Date before) {
        List<Store.Message> all = store.getMessagesFor(me, null);
        List<ChatMsgContact> result = new ArrayList<ChatMsgContact>();
        for (int i = all.size() - 1; i >= 0 && result.size() < HISTORY_PAGE; i--) {
            Store.Message m = all.get(i);
            if (m.chatID.equalsIgnoreCase(chatID) && (before == null || m.time.before(before))) {
                result.add(m.msg);
            }
        }
        return result;
    }

    /** A JPEG THUMBNAIL_WIDTH wide of a stored picture; other files (sounds) as they are. */
    static byte[] thumbnail(byte[] data) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        if (image == null || image.getWidth() <= THUMBNAIL_WIDTH) {
            return data;
        }
        int height = Math.max(1, image.getHeight() * THUMBNAIL_WIDTH / image.getWidth());
        BufferedImage small = new BufferedImage(THUMBNAIL_WIDTH, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.drawImage(image, 0, 0, THUMBNAIL_WIDTH, height, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "jpg", out);
        return out.toByteArray();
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
