package com.selbetix.app;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import stubserver.StubServer;

/**
 * Starts the stand-in server (stubs/server) once per class loader and points the app at it: the
 * system property selbetix.host gives DataConest its two bases, and the JVM's http proxy settings
 * send the video host's http:// requests to it (127.* itself is never proxied). Call start()
 * before DataConest loads, e.g. from @BeforeClass.
 */
public final class TestServer {

    private static StubServer server;

    private TestServer() {
    }

    public static synchronized StubServer start() {
        // The first caller builds the server and sets the properties, and later callers get the
        // same one. Settings made on it therefore last for the whole class loader.
        if (server == null) {
            try {
                server = new StubServer(new File("stubs/server"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty("selbetix.host", server.base());
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
        return server;
    }
}
