/*
 * Starts the stand-ins of the app's three servers in this JVM, on 127.0.0.1: the SOAP account
 * service over HTTPS on port 443, the SignalR chat hub and the ad service on port 80. The JVM's
 * jdk.net.hosts.file (stubs/hosts) points the app's own server names at this machine. The account
 * service's certificate is made here by the JDK's keytool for online.service.example, and this JVM's
 * HTTPS connections trust it.
 */
package standins;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class Servers {
    /** The SCode that the app sends. */
    public static final String SCODE = "SCODE_PLACEHOLDER";

    public static AccountService accounts;
    public static ChatHub hub;
    public static AdService ads;

    private static HttpServer server;
    private static HttpsServer secure;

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
            secure = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 50);
            secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
            secure.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in");
                t.setDaemon(true);
                return t;
            }));
            secure.start();
        } else {
            secure.removeContext("/WebServiceMobile/MobileWebService.asmx");
        }
        accounts = new AccountService(sCode);
        secure.createContext("/WebServiceMobile/MobileWebService.asmx", accounts);
        hub.reset(accounts);
        ads.ad = null;
    }

    /**
     * A new key and certificate for online.service.example, made by keytool; HTTPS connections in
     * this JVM trust that certificate.
     */
    private static SSLContext tls() throws IOException {
        File store = File.createTempFile("stand-in", ".p12");
        store.delete();
        store.deleteOnExit();
        char[] pass = "stand-in".toCharArray();
        try {
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "account", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=online.service.example", "-ext", "san=dns:online.service.example",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(pass))
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pass);
            SSLContext serverSide = SSLContext.getInstance("TLS");
            serverSide.init(kmf.getKeyManagers(), null, null);

            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry("account", keys.getCertificate("account"));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext clientSide = SSLContext.getInstance("TLS");
            clientSide.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(clientSide.getSocketFactory());
            return serverSide;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }
}
