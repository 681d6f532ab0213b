/*
 * Reacts to the notice of type 0x2D0 that MA messages are waiting on the server by asking the user
 * manager to fetch their summaries.
 */
package com.galnovex.u8.ece.utu.base.MessageProcess.MaMessage;

import com.galnovex.u8.ece.utu.base.MsgProcessBase;
import com.galnovex.u8.ece.utu.common.MessageProcess.MsgArgus;

/**
 * 处理MA消息到达服务器的通知，收到后主动获取消息摘要信息
 *
 */
public class MaMessagArrivedInServereHandler extends MsgProcessBase {
    @Override
    public int[] getProcessTypes() {
        return new int[]{0x2D0};
    }

    @Override
    public void Process(MsgArgus args) {
        // The arguments are not read: the notice serves only as a trigger, and a null argument
        // still starts the request.
        getApplication().getClient().getUserManager().getMaMessageSumInfo();
    }
}
