package com.mivetec.es.communicate.framework;

/**
 * Single-method callback that receives an event payload as an untyped object.
 */
public interface EventListener {
    void onEvent(Object data);
}
