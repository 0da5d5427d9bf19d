/*
 * Creates one socket.io client on first use and shares it for the app's lifetime, with automatic
 * reconnection turned off. Each call connects it again if it is not connected. The method is
 * synchronized, so concurrent first calls still build only one socket.
 */
package com.telbevan.Holly;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.net.URISyntaxException;

public final class SocketStatic {

    private static Socket socket;

    public static synchronized Socket getSocket(){

        if (socket == null) try {

            IO.Options opts = new IO.Options();
            opts.reconnection = false;
            // The setting holly.server.url points the app at another server (this machine's).
            socket = IO.socket(System.getProperty("holly.server.url", "http://chat-server.example"), opts);

        } catch (URISyntaxException e) {
            // A malformed server URI becomes an unchecked exception, so callers need no catch.
            throw new RuntimeException(e);
        }

        if(! socket.connected())
            socket.connect();

        return socket;

    }
}
