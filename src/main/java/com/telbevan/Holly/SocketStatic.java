package com.telbevan.Holly;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.net.URISyntaxException;

public final class SocketStatic {

    private static Socket socket;

    public static Socket getSocket(){

        try {

            IO.Options opts = new IO.Options();
            opts.reconnection = false;
            socket = IO.socket("http://chat-server.example", opts);

        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

        if(! socket.connected())
            socket.connect();

        return socket;

    }
}
