/*
 * Shows the about screen. On creation it inflates the layout, fills one text view with an
 * HTML-formatted description, and runs the text of all eight text views through ConvertNumeric. It
 * also wires the click handlers: a tap counter on the root layout opens a version-style dialog
 * with developer details, and two views open the same web address in a browser. ConvertNumeric is
 * static and keeps no state, so any caller can use it on any string.
 */
package ir.lormevel.pasokhgu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;
import uk.co.hassie.library.versioninfomdialog.VersionInfoMDialog;

public class AboutUs extends AppCompatActivity {

    TextView txt1;
    TextView txt2;
    TextView txt3;
    TextView txt4;
    TextView txt5;
    TextView txt6;
    TextView txt7;
    TextView txt8;
    RelativeLayout ss;
    int number = 0;
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its fonts to views inflated
        // later, so it has to happen here, before onCreate inflates the layout.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_us);

        ss = findViewById(R.id.ss);
        // Every eighth tap shows the developer info dialog
        ss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("okoko",number +"");

                // Seven taps raise number from 0 to 7; the eighth tap finds 7, resets it to 0 and
                // opens the dialog, so counting starts over. Because number never passes 7, every
                // tap takes one of the two branches.
                if (number < 7)
                {
                    number+=1;
                }
                else if( number == 7)
                {
                    number = 0;
                    new VersionInfoMDialog.Builder(AboutUs.this)
                            .setCopyrightText(R.string.developer_info)
                            .setVersionPrefix(R.string.developer)
                            .show();
                }



            }
        });

        txt1 = findViewById(R.id.txt1);
        txt2 = findViewById(R.id.txt2);
        txt3 = findViewById(R.id.txt3);
        txt4 = findViewById(R.id.txt4);
        txt5 = findViewById(R.id.txt5);
        txt6 = findViewById(R.id.txt6);
        txt7 = findViewById(R.id.txt7);
        txt8 = findViewById(R.id.txt8);

        // The fragments are joined in order into one HTML string: html2 and html3 close a
        // paragraph and open the next, the last of these with red text, and each numbered contact
        // item sits in its own paragraph.
        String html = "<p>پایگاه اطلاع رسانی دفتر حضرت آیت الله العظمی فلانی(مدظله العالی) با هدف نشر معارف اسلامی و اطلاع رسانی فتاوای جدید، دروس، اخبار و رویدادهای دفتر معظم له و با رویکرد سهولت دسترسی مقلدین ایشان به پاسخ پرسش های اعتقادی، اخلاقی و مسائل شرعی آنها، فعالیت می نماید. " +
                "همچنین آثار و تألیفات معظم له در آدرس اینترنتی پایگاه به نشانی <a href=\"http://portal.example\">Portal.example</a> در دسترس علاقمندان به علوم و معارف اسلامی قرار گرفته است.";
        String html2 = "</p><p>";
        String html3 = "علاقه مندان به دریافت پاسخ سوالات خود می توانند از طرق زیر با این پایگاه در ارتباط باشند:</p><p style=\"color:red;\">" ;
        String html4 =  "1-   "+ "پاسخگویی به مسائل شرعی از بستر پیامک به شماره: <a href=\"sms:10001234\">10001234</a>" ;
        String html5 = "</p><p>2-   " + "پاسخگویی آنلاین به مسائل شرعی و اعتقادی از طریق وبگاه: <a href=\"http://online.portal.example\">Online.Portal.example</a>" ;
        String html6 = "</p><p>3- " + "پاسخگویی به کلیه سوالات از طریق بخش ارسال سوال وبگاه اطلاع رسانی ایشان به آدرس <a href=\"http://portal.example\">Portal.example</a>" ;
        String html7 = "</p><p>جهت کسب اطلاعات بیشتر می توانید به تارنمای پایگاه اطلاع رسانی مراجعه فرمایید.</p>";
        // txt2 is filled before the conversion below, so the assembled text, including the digits
        // of the SMS number, is converted as well.
        txt2.setText(Html.fromHtml(html+html2+html3+html4+html5+html6+html7));

        // Each view's current text is read back, converted and set again, so text that comes from
        // the layout is converted too.
        txt1.setText(ConvertNumeric(txt1.getText().toString()));
        txt2.setText(ConvertNumeric(txt2.getText().toString()));
        txt3.setText(ConvertNumeric(txt3.getText().toString()));
        txt4.setText(ConvertNumeric(txt4.getText().toString()));
        txt5.setText(ConvertNumeric(txt5.getText().toString()));
        txt6.setText(ConvertNumeric(txt6.getText().toString()));
        txt7.setText(ConvertNumeric(txt7.getText().toString()));
        txt8.setText(ConvertNumeric(txt8.getText().toString()));

        // txt3 and font_link both send an ACTION_VIEW intent for the same address, and the system
        // picks an app to open it.
        txt3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "http://developer.example";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        TextView font_link = findViewById(R.id.font_link);
        font_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "http://developer.example";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        // The typeface is looked up by file name through FontManager and handed, with font_link,
        // to markAsIconContainer.
        Typeface iconFont = FontManager.getTypeface(getApplicationContext(), "fontawesome.ttf");
        FontManager.markAsIconContainer(findViewById(R.id.font_link), iconFont);


    }
    // Converts Latin digits to Persian digits and Arabic yeh/kaf to their Persian forms
    public static String ConvertNumeric(String strNumber)
    {
        // Each replace scans the whole string, and no replacement character is itself a target, so
        // the order of the calls does not matter. Example: "Tel 021" becomes "Tel ۰۲۱". A null
        // argument throws at the first replace.
        strNumber = strNumber.replace("0", "۰");
        strNumber = strNumber.replace("1", "۱");
        strNumber = strNumber.replace("2", "۲");
        strNumber = strNumber.replace("3", "۳");
        strNumber = strNumber.replace("4", "۴");
        strNumber = strNumber.replace("5", "۵");
        strNumber = strNumber.replace("6", "۶");
        strNumber = strNumber.replace("7", "۷");
        strNumber = strNumber.replace("8", "۸");
        strNumber = strNumber.replace("9", "۹");
        strNumber = strNumber.replace("ي", "ی");
        strNumber = strNumber.replace("ك", "ک");
        return strNumber;
    }

}
