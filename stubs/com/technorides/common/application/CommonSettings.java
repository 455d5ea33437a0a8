/*
 * Stand-in for the shared common library (no registry serves it): the server's addresses, read
 * from system properties that point at this machine by default.
 */
package com.technorides.common.application;

public class CommonSettings {
    public static final String SERVER_HOST = System.getProperty("taxi.server.host", "localhost");
    public static final int HTTP_PORT = Integer.getInteger("taxi.http.port", 8480);
    public static final int WS_PORT = Integer.getInteger("taxi.ws.port", 8481);

    public static class API {
        public static final String HOST = "http://" + SERVER_HOST + ":" + HTTP_PORT + "/";
        public static final String HOST_SOCKET = "ws://" + SERVER_HOST + ":" + WS_PORT;
    }
}
