// Stand-in for the outside servers the app talks to, in one local process: the RBT backend and
// its media proxy (/rbtarti/), the updater configuration host (/config/client-android.json) and
// the login SDK's login server (/loginsdk/). Plain JDK HTTP server on 127.0.0.1 plus Gson.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Starts the stand-in servers and points the app's server settings (system properties)
 * at them. Runs in a plain JVM (main) or inside a test.
 */
public final class StandInServer {

    private final HttpServer server;
    private final LoginServer login;
    private final RbtBackend rbt;
    private final Catalogue catalogue;
    private final String baseUrl;

    private StandInServer(HttpServer server) throws IOException {
        this.server = server;
        this.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        this.catalogue = new Catalogue(baseUrl);
        this.login = new LoginServer(catalogue);
        this.rbt = new RbtBackend(catalogue, login);
    }

    /** Starts the servers on 127.0.0.1:port; port 0 takes any free port. */
    public static StandInServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "standin-http");
                t.setDaemon(true);
                return t;
            }
        });
        final StandInServer standIn = new StandInServer(server);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                standIn.dispatch(exchange);
            }
        });
        server.setExecutor(executor);
        server.start();
        return standIn;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:P/". */
    public String getBaseUrl() {
        return baseUrl;
    }

    public String getRbtApiUrl() {
        return baseUrl + "rbtarti/";
    }

    public String getPreviewUrl() {
        return baseUrl + "rbtarti/MediaProxy/preview?rbtid=";
    }

    public String getUpdaterUrl() {
        return baseUrl + "config/client-android.json";
    }

    /**
     * Sets rbt.api.url, rbt.preview.url, rbt.updater.url, loginsdk.prod.url and loginsdk.test.url to
     * this server.
     */
    public void applySystemProperties() {
        System.setProperty("rbt.api.url", getRbtApiUrl());
        System.setProperty("rbt.preview.url", getPreviewUrl());
        System.setProperty("rbt.updater.url", getUpdaterUrl());
        System.setProperty("loginsdk.prod.url", baseUrl);
        System.setProperty("loginsdk.test.url", baseUrl);
    }

    /** The last OTP the login server issued (also printed to stdout), or null. */
    public static String lastOtp() {
        return LoginServer.lastOtp();
    }

    /** The RBT backend's account of a GSM number (created if new). */
    public Object account(String gsm) {
        return rbt.account(gsm);
    }

    /** The SendFeedback messages received so far. */
    public List<Map<String, String>> feedback() {
        return rbt.feedback();
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            Http http = new Http(exchange);
            String path = http.path;
            if (path.startsWith("/rbtarti/")) {
                rbt.handle(http, path.substring("/rbtarti/".length()));
            } else if (path.startsWith("/loginsdk/")) {
                login.handle(http, path.substring("/loginsdk/".length()));
            } else if (path.equals("/config/client-android.json")) {
                http.sendJson(200, catalogue.updater());
            } else {
                http.sendJson(404, RbtBackend.error(RbtBackend.ERR_UNKNOWN_SERVICE, "Bulunamadı: " + path));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            JsonObject error = RbtBackend.error(500, "Sunucu hatası: " + e);
            byte[] body = error.toString().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        }
    }

    /** Starts the servers (port = first argument, default 0 = any free port), prints, and waits. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StandInServer standIn = start(port);
        System.out.println("[standin] listening on 127.0.0.1:" + standIn.getPort());
        System.out.println("[standin] -Drbt.api.url=" + standIn.getRbtApiUrl());
        System.out.println("[standin] -Drbt.preview.url=" + standIn.getPreviewUrl());
        System.out.println("[standin] -Drbt.updater.url=" + standIn.getUpdaterUrl());
        System.out.println("[standin] -Dloginsdk.prod.url=" + standIn.getBaseUrl());
        System.out.println("[standin] -Dloginsdk.test.url=" + standIn.getBaseUrl());
        for (LoginServer.User user : standIn.login.users()) {
            System.out.println("[standin] login user: gsm=" + user.gsm + " email=" + user.email + " password=" + user.password);
        }
        System.out.println("[standin] OTPs and captcha texts are printed here as they are issued. Ctrl-C stops.");
        Thread.currentThread().join();
    }
}
