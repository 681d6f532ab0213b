// Part of the UTU server replacement (stubs/server), a stand-in for the real UTU server.
// The logon itself (wire 112) is in UTUServer; here the app numbers that go with it.
package com.galnovex.u8.ece.utu.stubs.server;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.MobileLogContract;

public class LoginHandlers {

    public static void register(final UTUServer server) {
        // 7 MobileLog: accepted and logged
        server.register(7, new MessageHandler() {
            @Override
            public ContractBase handle(Call call) {
                MobileLogContract log = call.read(MobileLogContract.class);
                if (log != null) {
                    server.log("mobile log of " + call.getUserID() + ": " + log.ActionType + (log.Memo == null ? "" : " " + log.Memo));
                }
                return null;
            }
        });
    }
}
