// Part of the UTU server replacement (stubs/server), a stand-in for the real UTU server.
// System broadcasts whose send time comes while the server runs (push 800) and U8 app (MA) messages:
// 721 -> push 721 with the summary per app account, 722 marks an app account read.
// 805 -> 804 and 806 are in SystemHandlers.
package com.galnovex.u8.ece.utu.stubs.server;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.UTUMessageCenter.MaMessageContract;
import com.galnovex.u8.ece.utu.common.Contracts.UTUMessageCenter.MaMessageListContract;
import com.galnovex.u8.ece.utu.common.Contracts.UTUMessageCenter.MaMessageUpdateContractArgus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BroadcastHandlers {

    public static void register(final UTUServer server) {
        watchBroadcasts(server);
        // 721 GetMaMessageSumInfo: UTUTuple1<String>(time of the client's latest) -> push 721 with the accounts that have newer messages
        server.register(721, new MessageHandler() {
            @Override
            public ContractBase handle(Call call) {
                MaMessageListContract list = new MaMessageListContract();
                list.MsgList = maSummary(call.getStore(), call.getUserID(), Store.parseTime(call.readString()));
                if (!list.MsgList.isEmpty()) {
                    call.push(721, list);
                }
                return null;
            }
        });
        // 722 UpdateMaMessageReadCount: MaMessageUpdateContractArgus{UserId, AppId, Account}
        server.register(722, new MessageHandler() {
            @Override
            public ContractBase handle(Call call) {
                MaMessageUpdateContractArgus argus = call.read(MaMessageUpdateContractArgus.class);
                if (argus != null && argus.AppId != null && argus.Account != null) {
                    call.getStore().markMaMessagesRead(call.getUserID(), argus.AppId, argus.Account);
                }
                return null;
            }
        });
    }

    /** One thread watches the broadcasts of every server started in this process. */
    private static final Timer WATCH = new Timer("utu-server-broadcasts", true);

    /** Pushes 800 to every online main session when the send time of a broadcast comes while the server runs. */
    static void watchBroadcasts(final UTUServer server) {
        WATCH.schedule(new TimerTask() {
            private Date last = new Date();

            @Override
            public void run() {
                Date now = new Date();
                for (Store.Broadcast b : server.getStore().getBroadcasts()) {
                    if (b.sendTime.after(last) && !b.sendTime.after(now)) {
                        for (Session s : server.getSessions()) {
                            if (!s.api && s.isLoggedOn()) {
                                server.push(s, 800, SystemHandlers.broadcast(b));
                            }
                        }
                    }
                }
                last = now;
            }
        }, 500, 500);
    }

    /**
     * Per app and account of the user with a message sent after since (null: any) and by now: the latest message
     * and the number of the account's unread messages.
     */
    public static List<MaMessageContract> maSummary(Store store, String me, Date since) {
        Date now = new Date();
        Map<String, MaMessageContract> latest = new LinkedHashMap<String, MaMessageContract>();
        Map<String, Integer> unread = new LinkedHashMap<String, Integer>();
        List<Store.MaMessage> mine = store.getMaMessages(me);
        for (Store.MaMessage m : mine) {
            String key = m.appId + "\n" + m.account;
            if (!m.read && !m.sendTime.after(now)) {
                unread.put(key, (unread.containsKey(key) ? unread.get(key) : 0) + 1);
            }
            if (m.sendTime.after(now) || (since != null && !m.sendTime.after(since))) {
                continue;
            }
            MaMessageContract c = latest.get(key);
            if (c == null || c.SendTime.before(m.sendTime)) {
                c = new MaMessageContract();
                c.MessageID = m.id;
                c.AppId = m.appId;
                c.Account = m.account;
                c.AccountName = m.accountName;
                c.MsgTitle = m.title;
                c.MsgType = m.type;
                c.MsgTaskId = m.taskId;
                c.FromUserId = m.from;
                c.ToUserIds = new ArrayList<String>();
                c.ToUserIds.add(me);
                c.SendTime = m.sendTime;
                c.SendTimeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(m.sendTime);
                latest.put(key, c);
            }
        }
        List<MaMessageContract> result = new ArrayList<MaMessageContract>();
        for (Map.Entry<String, MaMessageContract> e : latest.entrySet()) {
            MaMessageContract c = e.getValue();
            c.UnreadCount = unread.containsKey(e.getKey()) ? unread.get(e.getKey()) : 0;
            result.add(c);
        }
        return result;
    }
}
