// Part of the chat and voice room stand-ins: a server socket on a free port of this machine whose
// connections are each served on a daemon thread of their own.
package com.melmenex.koreanclass.stub;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Consumer;

final class SocketListener {

    private SocketListener() {
    }

    static ServerSocket listen(String host, String name, Consumer<Socket> serve) {
        ServerSocket server;
        try {
            server = new ServerSocket();
            server.bind(new InetSocketAddress(InetAddress.getByName(host), 0), 50);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        daemon(name + "-accept", () -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    daemon(name + "-member", () -> serve.accept(socket));
                } catch (IOException e) {
                    return;
                }
            }
        });
        return server;
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }
}
