/*
 * Android service that opens a SignalR connection to the "ChatPageHub" hub over server-sent
 * events. Once the connection is up, it registers the stored user with the hub by calling the
 * hub's "Connect" method. Both starting and binding the service run the connection setup. Clients
 * in the same process get the service through LocalBinder and can then call Connect or disconnect
 * directly.
 */
package ir.lormevel.pasokhgu;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.concurrent.ExecutionException;

import com.github.signalr4j.client.LogLevel;
import com.github.signalr4j.client.Logger;
import com.github.signalr4j.client.Platform;
import com.github.signalr4j.client.SignalRFuture;
import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;
import com.github.signalr4j.client.hubs.HubConnection;
import com.github.signalr4j.client.hubs.HubProxy;
import com.github.signalr4j.client.transport.ClientTransport;
import com.github.signalr4j.client.transport.ServerSentEventsTransport;

public class SignalRService extends Service {
    private HubConnection mHubConnection;
    public HubProxy mHubProxy;
    /**
     * Handler tied to the main thread's looper, created in onCreate.
     */
    private Handler mHandler;

    private final IBinder mBinder = new LocalBinder();
    public int UserChatID = 0;
    /**
     * SUserID and UserID hold their defaults until the background thread reads them from
     * preferences after connecting.
     */
    public String SUserID = "";
    public int UserID = 0;
    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The superclass result is returned as-is, so the service's restart behaviour stays the
        // default.
        int result = super.onStartCommand(intent, flags, startId);
        startSignalR();
        return result;
    }

    public void disconnect() {
        mHubConnection.stop();
    }

    @Override
    public void onDestroy() {
        mHubConnection.stop();
        super.onDestroy();
    }
    @Override
    public IBinder onBind(Intent intent) {
        startSignalR();
        return mBinder;
    }

    /**
     * Binder that hands clients in the same process a direct reference to this service.
     */
    public class LocalBinder extends Binder {
        public SignalRService getService() {
            return SignalRService.this;
        }
    }
    /**
     * Sends the given id to the hub's server-side "Connect" method, so startSignalR must already
     * have set mHubProxy.
     */
    public void Connect(String UserID) {
        String SERVER_METHOD_SEND = "Connect";
        mHubProxy.invoke(SERVER_METHOD_SEND,UserID);
    }
    private void startSignalR() {
        // The Android platform component is registered with the library before any HubConnection
        // is built.
        Platform.loadPlatformComponent(new AndroidPlatformComponent());
        String serverUrl = "http://chat.example";
        mHubConnection = new HubConnection(serverUrl);
        String SERVER_HUB_CHAT = "ChatPageHub";
        mHubProxy = mHubConnection.createHubProxy(SERVER_HUB_CHAT);
        ClientTransport clientTransport = new ServerSentEventsTransport(mHubConnection.getLogger());
        Logger logger = new Logger() {
            @Override
            public void log(String message, LogLevel level) {
                Log.e("SignalR", message);
            }
        };

        // start returns at once with a future that completes when the connection is up or fails.
        final SignalRFuture<Void> signalRFuture = mHubConnection.start(clientTransport);

        // onBind runs on the main thread, so the wait is on a thread of its own
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Block until the connection is up, then register the stored user with the hub
                    signalRFuture.get();
                    SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    // When the keys are missing, the values fall back to "" and 0.
                    SUserID = share.getString("SUserID","");
                    UserID =  share.getInt("UserID",0);
                    Connect(SUserID);
                } catch (InterruptedException | ExecutionException e) {
                    // If the wait is interrupted or the start fails, the error is logged and
                    // Connect is never sent.
                    Log.e("SimpleSignalR", e.toString());
                    return;
                }
            }
        }).start();
    }

}
