/*
 * Keeps the running Application in a static field so that code without a Context, such as
 * DBHandler's constructor, can reach one; setConnectivityListener fills ConnectivityReceiver's
 * shared listener.
 */
package ir.lormevel.pasokhgu;

import android.app.Application;
import android.content.Context;

public class App extends Application {

    private static App mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized App getInstance() {
        return mInstance;
    }

    public static Context getContext() {
        // Fails with a NullPointerException if called before onCreate has set mInstance.
        return mInstance.getApplicationContext();
    }

    public void setConnectivityListener(ConnectivityReceiver.ConnectivityReceiverListener listener) {
        ConnectivityReceiver.connectivityReceiverListener = listener;
    }
}
