/*
 * Starts the stand-ins of the app's three servers in this JVM, on 127.0.0.1 port 80: the SOAP
 * account service, the SignalR chat hub and the ad service. The JVM's jdk.net.hosts.file
 * (stubs/hosts) points the app's own server names at this machine.
 */
package standins;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public class Servers {
    /** The SCode that the app sends. */
    public static final String SCODE = "SCODE_PLACEHOLDER";

    public static AccountService accounts;
    public static ChatHub hub;
    public static AdService ads;

    private static HttpServer server;

    /** Starts the stand-ins with the app's SCode. */
    public static void start() throws IOException {
        start(SCODE);
    }

    /**
     * Starts the three stand-ins once for this JVM, with a new account service that accepts sCode,
     * and clears what an earlier run left.
     */
    public static synchronized void start(String sCode) throws IOException {
        if (server == null) {
            hub = new ChatHub();
            ads = new AdService();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 50);
            server.createContext("/signalr/", hub);
            server.createContext("/ads/", ads);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        } else {
            server.removeContext("/WebServiceMobile/MobileWebService.asmx");
        }
        accounts = new AccountService(sCode);
        server.createContext("/WebServiceMobile/MobileWebService.asmx", accounts);
        hub.reset(accounts);
        ads.ad = null;
    }
}
