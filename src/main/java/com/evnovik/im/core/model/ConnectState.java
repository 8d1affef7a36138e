/*
 * Connection and loading states, each with an int type equal to its declaration position, from 0
 * for START_CONNECT to 6 for NO_NETWORK.
 */
package com.evnovik.im.core.model;

public enum ConnectState {
    START_CONNECT(0),
    CONNECTING(1),
    CONNECTED(2),
    CONNECT_FAILED(3),
    START_LOADING(4),
    END_LOADING(5),
    NO_NETWORK(6);
    
    private final int type;

    private ConnectState(int type) {
        this.type = type;
    }

    public final int getType() {
        return this.type;
    }
}
