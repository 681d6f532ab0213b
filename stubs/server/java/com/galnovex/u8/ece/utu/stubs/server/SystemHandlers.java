// Part of the UTU server replacement (stubs/server), a stand-in for the real UTU server.
// System messages (6) and system broadcasts (805 -> push 804, 806 read states).
package com.galnovex.u8.ece.utu.stubs.server;

import com.galnovex.u8.ece.utu.common.Contracts.BroadcastMessage.BroadcastAdditionalContract;
import com.galnovex.u8.ece.utu.common.Contracts.BroadcastMessage.BroadcastContract;
import com.galnovex.u8.ece.utu.common.Contracts.BroadcastMessage.BroadcastPackageContract;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.SystemMessageContract;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.SystemMessageListContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class SystemHandlers {

    public static void register(UTUServer server) {
        // 6 SystemMessageList: the system messages kept for the user while offline -> push 6 SystemMessageListContract
        server.register(6, new MessageHandler() {
            @Override
            public ContractBase handle(Call call) {
                List<SystemMessageContract> kept = call.getStore().takeSystemMessages(call.getUserID());
                if (!kept.isEmpty()) {
                    SystemMessageListContract list = new SystemMessageListContract();
                    list.List = kept;
                    call.push(6, list);
                }
                return null;
            }
        });
        // 805 GetBroadcastPackageUnsend: BroadcastContract{MessageID = client's latest or null} -> push 804 when non-empty
        server.register(805, new MessageHandler() {
            @Override
            public ContractBase handle(Call call) {
                BroadcastContract request = call.read(BroadcastContract.class);
                List<BroadcastContract> list = unsentBroadcasts(call.getStore(), call.getUserID(), request == null ? null : request.MessageID);
                if (!list.isEmpty()) {
                    BroadcastPackageContract pack = new BroadcastPackageContract();
                    pack.BroadcastContractsList = list;
                    call.push(804, pack);
                }
                return null;
            }
        });
        // 806 UpdateBroadcastPackageUserReadState: BroadcastPackageContract of read broadcasts
        server.register(806, new MessageHandler() {
            @Override
            public ContractBase handle(Call call) {
                BroadcastPackageContract pack = call.read(BroadcastPackageContract.class);
                if (pack != null && pack.BroadcastContractsList != null) {
                    for (BroadcastContract b : pack.BroadcastContractsList) {
                        if (b != null && b.MessageID != null) {
                            call.getStore().markBroadcastRead(call.getUserID(), b.MessageID);
                        }
                    }
                }
                return null;
            }
        });
    }

    /**
     * With the id of the client's latest broadcast: the broadcasts sent after it. Without one (or an unknown one):
     * the broadcasts the user has not read. Only those whose send time has come. Oldest first.
     */
    public static List<BroadcastContract> unsentBroadcasts(Store store, String me, String lastID) {
        Store.Broadcast last = lastID == null ? null : store.findBroadcast(lastID);
        List<Store.Broadcast> chosen = new ArrayList<Store.Broadcast>();
        Date now = new Date();
        for (Store.Broadcast b : store.getBroadcasts()) {
            boolean wanted = !b.sendTime.after(now) && (last != null ? b.sendTime.after(last.sendTime) && !b.id.equals(last.id) : !store.isBroadcastRead(me, b.id));
            if (wanted) {
                chosen.add(b);
            }
        }
        Collections.sort(chosen, new Comparator<Store.Broadcast>() {
            @Override
            public int compare(Store.Broadcast a, Store.Broadcast b) {
                return a.sendTime.compareTo(b.sendTime);
            }
        });
        List<BroadcastContract> result = new ArrayList<BroadcastContract>();
        for (Store.Broadcast b : chosen) {
            result.add(broadcast(b));
        }
        return result;
    }

    public static BroadcastContract broadcast(Store.Broadcast b) {
        BroadcastContract c = new BroadcastContract();
        c.MessageID = b.id;
        c.Title = b.title;
        c.Msg = b.text;
        c.SourceUserID = b.source;
        c.SendTime = b.sendTime;
        if (b.link != null) {
            c.Additional = new BroadcastAdditionalContract();
            c.Additional.HyperLink = b.link;
        }
        return c;
    }
}
