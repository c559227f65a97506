/*
 * Stand-in for the Android part of the SignalR Java client, which signalr4j does not ship: a
 * signalr4j PlatformComponent whose HTTP connection is signalr4j's own Java one, with no proxy.
 */
package microsoft.aspnet.signalr.client.http.android;

import com.github.signalr4j.client.Logger;
import com.github.signalr4j.client.Platform;
import com.github.signalr4j.client.PlatformComponent;
import com.github.signalr4j.client.http.HttpConnection;

public class AndroidPlatformComponent implements PlatformComponent {

    @Override
    public HttpConnection createHttpConnection(Logger logger) {
        return Platform.createDefaultHttpConnection(logger);
    }

    @Override
    public String getOSName() {
        return "android";
    }

    @Override
    public boolean useProxy() {
        return false;
    }

    @Override
    public String getProxyHost() {
        return null;
    }

    @Override
    public int getProxyPort() {
        return -1;
    }
}
