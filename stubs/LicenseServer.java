/*
 * Stand-in for the hosted licence server (/licenses/activate, /licenses/refresh,
 * /licenses/deactivate), for running the app here. It always refuses, with the JSON error shape
 * that ReadyAppApiClient reads, and issues no token and no lease, ever.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.json.JSONObject;

public final class LicenseServer {
    private LicenseServer() {}

    /** Starts a server on a free port of 127.0.0.1 and returns its base URL. */
    public static String start() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/licenses/", x -> {
            x.getRequestBody().readAllBytes();
            boolean activate = x.getRequestURI().getPath().equals("/licenses/activate");
            try {
                AppServer.json(x, activate ? 403 : 401, new JSONObject()
                    .put("error", activate ? "LICENSE_INVALID" : "ACTIVATION_INVALID")
                    .put("message", activate ? "This license key is not valid." : "This activation is not valid."));
            } catch (Exception e) {
                throw new java.io.IOException(e);
            }
        });
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }
}
