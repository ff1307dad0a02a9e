/*
 * Shows the commission text taken from config and offers four share buttons, a rate button and a
 * dismiss button. Share buttons fill a config URL template with the stored merchant id and pass it
 * to an Affinity send helper. A toast appears when a helper reports failure. Any other tapped view
 * ends the screen with RESULT_OK.
 */
package com.bm.sc.bebasbayar.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.bebasbayar.setting.session.ConfigSession;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RateShareActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_share);

        ConfigSession cs = new ConfigSession(this);

        ((TextView) findViewById(R.id.rasha_commission)).setText(cs.retrieveMap("prop:conf:exitshare", "commission"));

        findViewById(R.id.rasha_share_fb).setOnClickListener(this);
        findViewById(R.id.rasha_share_tw).setOnClickListener(this);
        findViewById(R.id.rasha_share_gp).setOnClickListener(this);
        findViewById(R.id.rasha_share_wa).setOnClickListener(this);

        findViewById(R.id.rasha_dismiss).setOnClickListener(this);
        findViewById(R.id.rasha_rate).setOnClickListener(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The Calligraphy wrapper applies the library's custom fonts to the views this screen
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View v) {
        // Sessions are read fresh on each tap, so config changes made while the screen is open are
        // picked up.
        ConfigSession cs = new ConfigSession(this);
        AppSession as = new AppSession(this);

        // The config value is a format template with one slot for the merchant id; for example,
        // "r/%s" with id "M1" gives "r/M1".
        String shareUrl = String.format(cs.retrieveMap("prop:conf:exitshare", "url"), as.retrieve("prop:app:merchantid"));
        // Starts as true, so the rate and dismiss branches never show the failure toast.
        boolean isSended = true;
        String channel = "";

        if(v.getId() == R.id.rasha_share_fb){
            isSended = Affinity.send_fb(this, shareUrl, "Share "+ getString(R.string.app_name) +" via FB");
            channel = "Facebook";

        } else if(v.getId() == R.id.rasha_share_tw){
            isSended = Affinity.send_tw(this, shareUrl, "Share "+ getString(R.string.app_name) +" via Twitter");
            channel = "Twitter";

        } else if(v.getId() == R.id.rasha_share_gp){
            isSended = Affinity.send_gp(this, shareUrl, "Share "+ getString(R.string.app_name) +" via Google+");
            channel = "Google+";

        } else if(v.getId() == R.id.rasha_share_wa){
            // Unlike the other channels, this helper gets an empty title.
            isSended = Affinity.send_wa(this, shareUrl, "");
            channel = "Whatsapp";

        } else if(v.getId() == R.id.rasha_rate){
            Affinity.open_url(this, "https://play.google.com/store/apps/details?id="+ getPackageName());

        } else {
            // Any view besides the five handled above, which in the listeners shown is only the
            // dismiss button, closes the screen with RESULT_OK.
            setResult(RESULT_OK);
            finish();
        }

        if(!isSended) {
            // The toast names the channel whose helper returned false.
            Affinity.toast(this, "Tidak dapat mengirim tautan melalui "+ channel);
        }
    }
}
