/*
 * Lifecycle states of ClientCnxn; CONNECTION marks a connect attempt in progress.
 */
package com.mivetec.es.communicate.core;

public enum ConnectionState {
    CONNCETED,
    DISCONNECTED,
    CONNECTION
}
