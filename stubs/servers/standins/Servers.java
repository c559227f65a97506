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

    /** Starts the three stand-ins once for this JVM and clears what an earlier test left. */
    public static synchronized void start() throws IOException {
        if (accounts == null) {
            accounts = new AccountService(SCODE);
            hub = new ChatHub(accounts);
            ads = new AdService();
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 50);
            server.createContext("/WebServiceMobile/MobileWebService.asmx", accounts);
            server.createContext("/signalr/", hub);
            server.createContext("/ads/", ads);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        hub.reset();
        ads.ad = null;
    }
}
