/*
 * Lets the user pick which sound slot (music, ringtone, notification or alarm) a sound is applied
 * to. onCreate reads the sound's uri, title and current type from the launching intent, and
 * showCurrentType checks the matching radio button. The OK button runs applyRingtone, which passes
 * the uri and title to the RingtoneSettings helper for the checked button. On Android 6.0 and
 * later, changing system settings needs a special grant, so without it applyRingtone opens the
 * system screen for that grant instead of applying. An ad banner loads unless
 * RingtoneSettings.verboseLog is set, and it is paused, resumed and destroyed along with the
 * activity.
 */
package com.zalledex.ringtone;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalledex.lc.R;
import com.zalledex.ringtone.util.RingtoneSettings;

public class AdvanceSetting extends AppCompatActivity {

    /**
     * String form of the launching intent's data uri, set in onCreate and passed unchanged to
     * every RingtoneSettings call.
     */
    String ringtoneUri;
    String title;
    TextView titleView;
    /**
     * The radio buttons are looked up in showCurrentType, and applyRingtone reads them, so
     * showCurrentType must run before the OK button can be pressed.
     */
    RadioButton musicButton;
    RadioButton ringtoneButton;
    RadioButton notificationButton;
    RadioButton alarmButton;

    private AdView adView;
    private FirebaseAnalytics analytics;

    private Toolbar toolbar;

    /**
     * Display the current type of ringtone.
     */
    private void showCurrentType(int position, String uri) {
        titleView = (TextView)findViewById(R.id.tvTitle);
        musicButton = (RadioButton) findViewById(R.id.rbMusic);
        ringtoneButton = (RadioButton) findViewById(R.id.rbRingtone);
        notificationButton = (RadioButton) findViewById(R.id.rbNotification);
        alarmButton = (RadioButton) findViewById(R.id.rbAlarm);

        titleView.setText(title);

        // Positions 1 to 4 map to music, ringtone, notification and alarm. Any other value, such
        // as the default 0 when the intent has no "type" extra, leaves every button unchecked, and
        // applyRingtone then applies nothing but still finishes.
        switch (position){
            case 1:
                musicButton.setChecked(true);
                break;
            case 2:
                ringtoneButton.setChecked(true);
                break;
            case 3:
                notificationButton.setChecked(true);
                break;
            case 4:
                alarmButton.setChecked(true);
                break;
        }
    }

    private void applyRingtone(){
        // Settings.System.canWrite exists only from API 23, and the version test short-circuits
        // before it on older devices. This branch does not finish the activity, so after granting,
        // the user comes back to this screen and presses OK again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {

            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The "package:" uri opens the write-settings screen on this app's own entry rather
            // than on the full list of apps.
            intent.setData(Uri.parse("package:" + this.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            }catch (Exception e){
                // If no activity handles the intent, the error is only logged and the user stays
                // on this screen with nothing applied.
                Log.e("AdvanceSetting", "error starting permission intent", e);
            }
        }else{
            // Only the first checked button in this chain is applied, in the order music,
            // ringtone, notification, alarm.
            if (musicButton.isChecked()) {
                RingtoneSettings.setAsMusic(ringtoneUri, title, this, true);
            }else if (ringtoneButton.isChecked()) {
                RingtoneSettings.setAsRingtone(ringtoneUri, title, this, true);
            }else if (notificationButton.isChecked()) {
                RingtoneSettings.setAsNotification(ringtoneUri, title, this, true);
            }else if (alarmButton.isChecked()) {
                RingtoneSettings.setAsAlarm(ringtoneUri, title, this, true);
            }
            // Finishes even when no button is checked, so nothing is written in that case.
            finish();
        }
    }

    private void cancelSetting(){
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advance_setting);

        analytics = FirebaseAnalytics.getInstance(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Intent intent = getIntent();
        int type = intent.getIntExtra("type", 0);
        // The launching intent must carry a data uri; if getData returns null, this line throws
        // and the activity fails to start.
        ringtoneUri = intent.getData().toString();
        Bundle extras  = intent.getExtras();
        // The title is shown in tvTitle and is also passed to each RingtoneSettings call.
        title = extras.getString("title");

        showCurrentType(type, ringtoneUri);

        Button okButton = (Button) findViewById(R.id.btOK);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyRingtone();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.btCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelSetting();
            }
        });

        adView = (AdView) findViewById(R.id.adView);

        // With verboseLog set, the banner is hidden and no ad request is made at all.
        if(RingtoneSettings.verboseLog){
            adView.setVisibility(View.GONE);
        }else{
            // The request registers each listed device id as a test device.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("9FA33A3C00F9A7E36F1FE57F336CAD1F")
                    .addTestDevice("C9B77239D3D4E4D839582CCB88225B99")
                    .addTestDevice("5D57D3BB34BAF8EEF10E4E398EA5210B")
                    .addTestDevice("DF30721B128E952CF4C1E203401348F0")
                    .addTestDevice("C04D033CFB8C2B3E595606933CD522A0")
                    .addTestDevice("D9693244A63D46F2F80694D152B352AE")
                    .addTestDevice("2D3DFCFBB3A2A3EAA9B3EB3B1246CD76")
                    .addTestDevice("2D3FB257AFC9941644D4BE8A6ED68AD6")
                    .addTestDevice("45DF61E68FEDA604DF206D172C192FA5")
                    .addTestDevice("5A47EC1DCB60E913E74E9EAE132DFD77")
                    .addTestDevice("59F552073B2643D83BE8711E77DBD7B7")
                    .addTestDevice("EC63AE284733CF5CF66479B9BB6B8C02")
                    .addTestDevice("62226CF1573B20E802EA3C0DC14578B6")
                    .addTestDevice("B346A34096EFA107C826D8CBC34F9755")
                    .addTestDevice("EF4F8AA81D306A01C597C8812BDD78FF")
                    .addTestDevice("C013DDB120A2663B17D055AD3E8F8E08")
                    .addTestDevice("536384E02BCA4D2C3FC7461C06689E86")
                    .addTestDevice("AFE9F308F6E49691F4EE5BBB0DA035C3")
                    .addTestDevice("8F7A56259448A9A52FC9A689CF72DBE4")
                    .addTestDevice("10492791AA67C8EBB99AD6D357C37511")
                    .addTestDevice("AF801FA1651D2337D4CF634A03FDEEC5")
                    .addTestDevice("6C3A174931701D6D0CEC13BD70D028DF")
                    .build();
            adView.loadAd(adRequest);
        }
    }

    @Override
    public void onDestroy() {
        // The null guard covers the case where onCreate failed before adView was assigned; the ad
        // is destroyed before the activity's own teardown.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The up arrow enabled in onCreate closes the screen without applying anything, just
            // like the cancel button.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            // The ad is paused before super.onPause and resumed after super.onResume, so it only
            // runs while the activity is in the foreground.
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
