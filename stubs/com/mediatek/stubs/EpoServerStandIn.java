/*
 * Serves a folder's files over HTTP on a loopback port the system picks, matching only the last
 * segment of the request path, counting every request and holding each answer while a gate latch
 * is set.
 */
package com.mediatek.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the EPO server: an HTTP server on 127.0.0.1 that serves the files of a folder by
 * name, and 404 for a name the folder doesn't hold. It counts the requests it answers.
 */
public class EpoServerStandIn {
    public final AtomicInteger requests = new AtomicInteger();
    /** When set, each answer waits for it to open. */
    public volatile CountDownLatch gate;
    private final HttpServer server;

    public EpoServerStandIn(final File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> serve(folder, exchange));
        server.start();
    }

    /** The address to give the EPO controller. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(File folder, HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        if (gate != null) {
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
        byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
        exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
