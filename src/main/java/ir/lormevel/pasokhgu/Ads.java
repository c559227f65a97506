/*
 * Full-screen advertisement activity driven by its intent extras. The type extra selects a video
 * player (1), an image (2) or an HTML page in a web view (3), while link and comment supply the
 * media address or the markup. The back key is ignored, and the exit button takes the countdown's
 * place after ten seconds. The user therefore leaves through that button, or for video also when
 * playback completes.
 */
package ir.lormevel.pasokhgu;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.easyvideoplayer.EasyVideoCallback;
import com.afollestad.easyvideoplayer.EasyVideoPlayer;
import com.squareup.picasso.Picasso;

public class Ads extends Activity implements EasyVideoCallback {

    int type = 0;
    String data,link;
    WebView wv;
    ImageView img;
    ScrollView scr;
    Button btnExit,btnTimer;
    EasyVideoPlayer player;
    /**
     * Seconds shown on the countdown button. onTick shows the value before decrementing it, so the
     * first tick shows 10 and the next shows 09.
     */
    int time = 10;
    TextView txtTitle,webTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ads);

        // A missing type extra gives 0, which matches none of the branches below.
        type = getIntent().getIntExtra("type",0);
        link = getIntent().getStringExtra("link");
        data = getIntent().getStringExtra("comment");

        wv = findViewById(R.id.wv);
        img = findViewById(R.id.layImage);
        scr = findViewById(R.id.layWeb);
        btnExit = findViewById(R.id.btnExit);
        btnTimer = findViewById(R.id.btnTimer);
        player = findViewById(R.id.player);
        txtTitle = findViewById(R.id.txtTitle);
        webTitle = findViewById(R.id.webTitle);

        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
            }
        });
        // The exit button only appears after a ten second countdown
        new CountDownTimer(10000,1000)
        {

            @Override
            public void onTick(long l) {
                btnTimer.setText(checkDigit(time));
                time -= 1;
            }

            @Override
            public void onFinish() {
                btnTimer.setVisibility(View.GONE);
                btnExit.setVisibility(View.VISIBLE);

            }
        }.start();

        // The three checks exclude each other, so at most one content view is made visible.
        if(type == 1)
        {
            player.setVisibility(View.VISIBLE);
            // Registering this activity as the callback lets onCompletion close the screen when
            // the video ends.
            player.setCallback(this);
            player.setSource(Uri.parse(link));
            player.setAutoPlay(true);
            player.setAutoFullscreen(true);
            player.setHideControlsOnPlay(true);
            txtTitle.setVisibility(View.VISIBLE);
            txtTitle.setText(getIntent().getStringExtra("title"));
        }
        if(type == 2)
        {
            img.setVisibility(View.VISIBLE);
            Picasso.with(this).load(link).into(img);
            txtTitle.setVisibility(View.VISIBLE);
            txtTitle.setText(getIntent().getStringExtra("title"));
        }
        if(type == 3)
        {
            scr.setVisibility(View.VISIBLE);
            WebSettings settings = wv.getSettings();
            settings.setJavaScriptEnabled(true);
            webTitle.setVisibility(View.VISIBLE);
            webTitle.setText(getIntent().getStringExtra("title"));
            // The comment extra is rendered as UTF-8 HTML with an empty base URL and with
            // JavaScript enabled above.
            wv.loadDataWithBaseURL("",data,"text/html","UTF-8","");
        }
    }

    /**
     * Pads single digits with a leading zero for a two-character display: 7 gives "07", 10 gives
     * "10".
     */
    public String checkDigit(int number) {
        return number <= 9 ? "0" + number : String.valueOf(number);
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onPaused(EasyVideoPlayer player) {

    }

    @Override
    public void onPreparing(EasyVideoPlayer player) {

    }

    @Override
    public void onPrepared(EasyVideoPlayer player) {

    }

    @Override
    public void onBuffering(int percent) {

    }

    @Override
    public void onError(EasyVideoPlayer player, Exception e) {

    }

    @Override
    public void onCompletion(EasyVideoPlayer player) {
        finish();
    }

    @Override
    public void onRetry(EasyVideoPlayer player, Uri source) {

    }

    @Override
    public void onSubmit(EasyVideoPlayer player, Uri source) {

    }

    @Override
    public void onPause() {
        // Pausing the player when the activity leaves the foreground stops playback there; the
        // player view exists in the layout for every type.
        super.onPause();
        player.pause();
    }

    @Override
    public void onStarted(EasyVideoPlayer player) {

    }
}
