/*
 * Fetches at most one advertisement per start of the service, on the IntentService worker thread,
 * and shows it unless it was shown before. The POST reply is parsed into title, owner, link,
 * comment and a numeric metadata id, and that id is compared with the last one saved in default
 * SharedPreferences. Owner 4 produces a system notification whose tap opens the comment as a link.
 * Any other owner value launches Ads after a ten-second pause, with that value as the display
 * type.
 */
package ir.lormevel.pasokhgu;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvertiseService extends IntentService {

    public AdvertiseService()
    {
        super("ir.lormevel.pasokhgu.AdvertiseService");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://core.portal.example/ads/GetTablighat");
        // These defaults remain when the request or parsing fails, and metadataID staying 0 then
        // skips showing anything.
        String Title = null ;
        String OwnerID = null ;
        String Tafsir = null ;
        String Comment = null ;
        int metadataID = 0 ;
        if(isOnline(this)) {
            //if condition for when it is online
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("appid", "YOUR_APP_ID"));
                nameValuePairs.add(new BasicNameValuePair("scode", "YOUR_SECURITY_CODE"));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                // execute blocks until the reply arrives, which onHandleIntent allows because it
                // runs off the main thread.
                HttpResponse resp = httpclient.execute(httppost);
                String respString = EntityUtils.toString(resp.getEntity());
                JSONObject reply = new JSONObject(respString);
                // Fields are read in this order, and getString and getInt throw on a missing key,
                // so a reply that fails before MetaDataID leaves metadataID at 0.
                Title = reply.getString("Title");
                OwnerID = reply.getString("OwnerID");
                Tafsir = reply.getString("Tafsir");
                metadataID = reply.getInt("MetaDataID");
                Comment = reply.getString("Comment");
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
            }


            // Show each advertisement only once
            SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The id is saved before anything is shown, and commit writes it synchronously, so a
            // reply repeating that id is skipped next time. Example: with 12 saved, reply id 12 is
            // skipped, while reply id 13 stores 13 and is shown.
            if (metadataID > 0 && metadataID != shp.getInt("id", 0)) {
                SharedPreferences.Editor editor = shp.edit();
                editor.putInt("id", metadataID);
                editor.commit();
                // OwnerID is a numeric string: 4 selects the notification, and any other value
                // becomes the Ads type extra.
                if (Integer.parseInt(OwnerID) == 4) {
                    createNotification(Comment);
                } else {
                    Intent i = new Intent(this, Ads.class);
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                    // service context rather than from an activity.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    i.putExtra("title", Title);
                    i.putExtra("type", Integer.parseInt(OwnerID));
                    i.putExtra("link", Tafsir);
                    i.putExtra("comment", Comment);
                    try {
                        // wait must hold the object's monitor, hence the synchronized block; it
                        // holds this worker thread for up to ten seconds before the ad opens.
                        synchronized (this) {
                            wait(10000);
                        }
                    } catch (InterruptedException e) {
                    }
                    startActivity(i);
                }
            }
        }
    }

    /**
     * Returns false when there is no active network (getActiveNetworkInfo gives null), and true
     * while connected or still connecting.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting())
        {
            return true;
        }
        return false;
    }

    private void createNotification(String link) {


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setSmallIcon( R.mipmap.ic_launcher)
                .setContentText("بروزرسانی جدید منتشر شد")
                .setContentTitle(getResources().getString(R.string.app_name));

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent resultIntent = new Intent(Intent.ACTION_VIEW);
        // Rebuild the link through URI so that its parts get properly escaped
        URL url = null;
        try {
            url = new URL(link);
            // The multi-argument URI constructor quotes characters that are illegal in each part,
            // so a path "/a b" becomes "/a%20b". If this step throws, url still holds the
            // unescaped URL from the line above.
            url = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef()).toURL();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        // A link that is no URL is handed on as it came
        resultIntent.setData(Uri.parse(url == null ? link : url.toString()));
        PendingIntent pending = PendingIntent.getActivity(this, 0,
                resultIntent, PendingIntent.FLAG_ONE_SHOT);
        notificationBuilder.setContentIntent(pending);

        // Using the current time as the tag keeps each notification separate, since a post with
        // the same tag and id 1021 would replace the earlier one.
        mNotificationManager.notify(String.valueOf(System.currentTimeMillis()), 1021, notificationBuilder.build());

        MediaPlayer mp;
        mp = MediaPlayer.create(this,R.raw.notify);
        try {
            mp.prepare();
        }catch (IllegalStateException | IOException e) {
        }
        // The player releases itself once the sound finishes, since no reference to it is kept
        // after this method returns.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        mp.start();

    }
}
