package com.mivetec.es.communicate.framework;

/**
 * Handles typed byte payloads from a sender; queries return reply bytes.
 */
public interface ICustomizeHandler {
    void handleInformation(String sourceUserID, int informationType, byte[] info);

    byte[] handleQuery(String sourceUserID, int informationType, byte[] info);
}
