/*
 * Turns custom-payload calls into messages on the engine's connection: sends and queries build one
 * CustomMessage each, while blob sends split the payload into BlobMessage fragments sharing one
 * blob ID. Overloads without a target use Consts.SYSTEM_ID, and null payloads become empty arrays.
 */
package com.mivetec.es.communicate.framework.impl;

import com.mivetec.es.communicate.common.Consts;
import com.mivetec.es.communicate.framework.ICustomizeOutter;
import com.mivetec.es.communicate.proto.BlobMessage;
import com.mivetec.es.communicate.proto.CustomMessage;
import com.mivetec.es.communicate.proto.Packet;

public class CustomizeOutter implements ICustomizeOutter {
    private RapidPassiveEngine engine;

    public CustomizeOutter(RapidPassiveEngine engine) {
        this.engine = engine;
    }

    @Override
    public void send(int informationType, byte[] info) {
        send(Consts.SYSTEM_ID, informationType, info);
    }

    @Override
    public void send(String targetUserID, int informationType, byte[] info) {
        CustomMessage message = new CustomMessage(RapidPassiveEngine.getMessageID(), engine.getCurrentUserID(), targetUserID,
                informationType, nonNull(info), false, false, true);
        engine.getCnxn().submitRequest(new Packet(message, null), true);
    }

    @Override
    public void sendBlob(String targetUserID, int informationType, byte[] blob, int fragmentSize) {
        byte[] data = nonNull(blob);
        // A non-positive size means a single fragment holding the whole blob; an empty blob gets
        // size 1 so the division below cannot divide by zero.
        if (fragmentSize <= 0) {
            fragmentSize = data.length > 0 ? data.length : 1;
        }
        int blobID = RapidPassiveEngine.getBlobID();
        // Ceiling division: 10 bytes at size 4 gives (10+3)/4 = 3 fragments of 4, 4 and 2 bytes;
        // an empty blob gives 0, raised to 1 so one empty fragment is still sent.
        int count = (data.length + fragmentSize - 1) / fragmentSize;
        if (count == 0) {
            count = 1;
        }
        for (int i = 0; i < count; i++) {
            int offset = i * fragmentSize;
            int len = Math.min(fragmentSize, data.length - offset);
            byte[] fragment = new byte[len];
            System.arraycopy(data, offset, fragment, 0, len);
            // Each fragment carries its index i and a flag that is true only for the last one.
            BlobMessage message = new BlobMessage(RapidPassiveEngine.getMessageID(), engine.getCurrentUserID(), targetUserID,
                    informationType, blobID, fragment, i, i == count - 1);
            engine.getCnxn().submitRequest(new Packet(message, null), true);
        }
    }

    @Override
    public byte[] query(int informationType, byte[] info) {
        return query(Consts.SYSTEM_ID, informationType, info);
    }

    @Override
    public byte[] query(String targetUserID, int informationType, byte[] info) {
        CustomMessage message = new CustomMessage(RapidPassiveEngine.getMessageID(), engine.getCurrentUserID(), targetUserID,
                informationType, nonNull(info), true, false, false);
        CustomMessage response = (CustomMessage) engine.getCnxn().submitRequest(new Packet(message, new CustomMessage()), true);
        // A null reply is returned as null instead of throwing.
        if (response == null) {
            return null;
        }
        return response.getContent();
    }

    private static byte[] nonNull(byte[] info) {
        return info == null ? new byte[0] : info;
    }
}
