package com.mivetec.es.communicate.framework;

/**
 * Sends typed byte payloads and fragmented blobs, and runs queries returning reply bytes, to a
 * named target or a default one.
 */
public interface ICustomizeOutter {
    void send(int informationType, byte[] info);

    void send(String targetUserID, int informationType, byte[] info);

    void sendBlob(String targetUserID, int informationType, byte[] blob, int fragmentSize);

    byte[] query(int informationType, byte[] info);

    byte[] query(String targetUserID, int informationType, byte[] info);
}
