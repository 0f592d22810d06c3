/*
 * Contract for starting the socket server that talks to the gate.
 */
package com.garnolio.icommunityqrcode.sockets;

public interface ISocketsManager {
    void init();
}
