/*
 * Shows a settings screen that, on Android 8.0 and later, summarizes the app's notification
 * channel as popup, sound and vibration texts and shows the app's version name. It also offers a
 * shortcut, behind a confirmation dialog, to the system's per-app notification settings. onCreate
 * builds the helpers, then initSetting fills localized labels and binds views and click handlers.
 * getNotificationSetting runs after that, because it writes into the TextViews that setEvent
 * assigns. It runs again in onResume, so returning from the system settings page refreshes the
 * summary.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvatix.doznut.R;

public class ActSettingOreo extends Activity {

    private ClsBackPressClose backPressClose = null;

    private LinearLayout settingOreoTitleNavigationBar = null;
    private ImageView settingOreoTitleClose;
    private LinearLayout settingOreoAlarmDetailBtn = null;
    private TextView settingAlarmCurrentPopup = null;
    private TextView settingAlarmCurrentSound = null;
    private TextView settingAlarmCurrentVibration = null;
    private TextView settingOreoCurrentVersion = null;

    private Context settingOreoCon = null;

    private ClsLang lang = null;
    private DnDialog dnDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored instance finishes at once, before any layout or helper is created, so this
        // screen is only ever built fresh.
        if(savedInstanceState != null) {
            finish();
            return;
        }

        setContentView(R.layout.act_setting_oreo);

        // Each helper is created only when its field is still null, so it is built once per
        // instance.
        if(settingOreoCon == null) settingOreoCon = this;
        if(lang == null) lang = new ClsLang(settingOreoCon);
        if(backPressClose == null) backPressClose = new ClsBackPressClose(this);

        if(dnDialog == null) dnDialog = new DnDialog(settingOreoCon);

        initSetting();

        // NotificationChannel exists only from API 26, so on older systems the three summary texts
        // keep whatever the layout gives them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getNotificationSetting();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getNotificationSetting();
        }
    }

    /**
     * The exit slide-out-to-bottom animation also applies to the title close button, since that
     * button calls this method.
     */
    @Override
    public void finish(){
        super.finish();
        overridePendingTransition(0, R.anim.anim_slide_out_bottom);
    }

    private void getNotificationSetting() {
        NotificationManager notifyManager = (NotificationManager) settingOreoCon.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is looked up by the id held in a string resource, and the lookup yields null
        // when no channel with that id exists.
        NotificationChannel channel = notifyManager.getNotificationChannel(getString(R.string.notification_channel_id));

        // If the channel is missing, the texts are left unchanged and the main activity's static
        // instance is asked to create the channel. A later call, such as the one in onResume,
        // reads the channel again.
        if(channel != null){
            // NONE shows the not-used text and blanks sound and vibration. DEFAULT and HIGH are
            // read in detail. Any other level (LOW, MIN, unspecified) reports everything off. For
            // example, a DEFAULT channel with a sound and vibration enabled shows popup off, sound
            // on and vibration on.
            switch (channel.getImportance()) {
                case NotificationManager.IMPORTANCE_NONE:
                    settingAlarmCurrentPopup.setText(lang.getLang("not_use_notification"));
                    settingAlarmCurrentSound.setText("");
                    settingAlarmCurrentVibration.setText("");

                    break;
                case NotificationManager.IMPORTANCE_DEFAULT:
                case NotificationManager.IMPORTANCE_HIGH:
                    // Only HIGH counts as popup on, since DEFAULT shares this branch.
                    if(channel.getImportance() == NotificationManager.IMPORTANCE_HIGH) {
                        // R.string.comma is applied as a format around the localized word for
                        // popup and sound, while the vibration text is set without it.
                        settingAlarmCurrentPopup.setText(getString(R.string.comma, lang.getLang("popup_on")));
                    }else{
                        settingAlarmCurrentPopup.setText(getString(R.string.comma, lang.getLang("popup_off")));
                    }

                    // Sound is judged only by whether the channel has a sound URI.
                    if(channel.getSound() == null){
                        settingAlarmCurrentSound.setText(getString(R.string.comma, lang.getLang("sound_off")));
                    }else{
                        settingAlarmCurrentSound.setText(getString(R.string.comma, lang.getLang("sound_on")));
                    }

                    if(channel.shouldVibrate()){
                        settingAlarmCurrentVibration.setText(lang.getLang("vibration_on"));
                    }else{
                        settingAlarmCurrentVibration.setText((lang.getLang("vibration_off")));
                    }

                    break;
                default:
                    settingAlarmCurrentPopup.setText(getString(R.string.comma, lang.getLang("popup_off")));
                    settingAlarmCurrentSound.setText(getString(R.string.comma, lang.getLang("sound_off")));
                    settingAlarmCurrentVibration.setText(lang.getLang("vibration_off"));

                    break;
            }
        }else{
            ((ActMain) ActMain.mainAct).createNotificationChannel();
        }
    }

    /**
     * setLang runs first, so the current_version label it sets is then overwritten in setEvent
     * with the label followed by the version name.
     */
    private void initSetting() {
        setLang();
        setEvent();
    }

    private void setEvent() {
        if(settingOreoTitleNavigationBar == null) settingOreoTitleNavigationBar = (LinearLayout) findViewById(R.id.setting_oreo_title_navigation_bar);
        if(settingOreoTitleClose == null) settingOreoTitleClose = (ImageView) findViewById(R.id.setting_oreo_title_close);

        if(settingOreoAlarmDetailBtn == null) settingOreoAlarmDetailBtn = (LinearLayout) findViewById(R.id.setting_oreo_alarm_detail_setting_btn);

        if(settingAlarmCurrentPopup == null) settingAlarmCurrentPopup = (TextView) findViewById(R.id.setting_alarm_current_popup);
        if(settingAlarmCurrentSound == null) settingAlarmCurrentSound = (TextView) findViewById(R.id.setting_alarm_current_sound);
        if(settingAlarmCurrentVibration == null) settingAlarmCurrentVibration = (TextView) findViewById(R.id.setting_alarm_current_vibration);

        if(settingOreoCurrentVersion == null) settingOreoCurrentVersion = (TextView) findViewById(R.id.current_version);

        settingOreoTitleNavigationBar.setBackgroundResource(R.color.pointColor);

        // A LightingColorFilter multiplying by white and adding white pushes every colour channel
        // to full, so the close button's background draws white whatever its own colour.
        settingOreoTitleClose.getBackground().setColorFilter(new LightingColorFilter(Color.parseColor("#ffffff"),Color.parseColor("#ffffff")));
        settingOreoTitleClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        PackageInfo pInfo = null;
        try {
            // Flags of 0 are enough here because only versionName is read.
            pInfo = settingOreoCon.getPackageManager().getPackageInfo(getPackageName(), 0);
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }

        String version = pInfo.versionName;
        // The localized label and the version name are joined with no separator, so any spacing
        // must come from the localized text.
        String optVersion = lang.getLang("current_version")+version;
        settingOreoCurrentVersion.setText(optVersion);

        // The one shared dialog gets its texts and both button listeners reassigned on every tap,
        // replacing those from earlier taps.
        settingOreoAlarmDetailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dnDialog.setTitle(lang.getLang("move_notification_channel_dialog_title"));
                dnDialog.setBody(lang.getLang("move_notification_channel_dialog_content"));
                dnDialog.setConfirmBtn(lang.getLang("setting_now_button"));
                dnDialog.setCancelBtn(lang.getLang("cancel"));
                dnDialog.showDialog();

                dnDialog.btnConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is closed before the system notification page for this
                        // package is opened via ACTION_APP_NOTIFICATION_SETTINGS and
                        // EXTRA_APP_PACKAGE.
                        dnDialog.closeDialog();
                        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                        startActivity(intent);
                    }
                });
                dnDialog.btnCancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dnDialog.closeDialog();
                    }
                });
            }
        });
    }

    /**
     * Views are found by resolving id names at runtime, and the two arrays are paired by index. In
     * each pair the id name equals the language key, so a new label needs an entry at the same
     * position in both arrays.
     */
    private void setLang() {
        final TextView optTextViewArr[] = {
                (TextView) findViewById(getResources().getIdentifier("setting", "id", settingOreoCon.getPackageName())),
                (TextView) findViewById(getResources().getIdentifier("alarm", "id", settingOreoCon.getPackageName())),
                (TextView) findViewById(getResources().getIdentifier("setting_oreo_alarm_detail_setting", "id", settingOreoCon.getPackageName())),
                (TextView) findViewById(getResources().getIdentifier("etc", "id", settingOreoCon.getPackageName())),
                (TextView) findViewById(getResources().getIdentifier("version", "id", settingOreoCon.getPackageName())),
                (TextView) findViewById(getResources().getIdentifier("current_version", "id", settingOreoCon.getPackageName()))
        };

        final String optKey[] = {
                "setting",
                "alarm",
                "setting_oreo_alarm_detail_setting",
                "etc",
                "version",
                "current_version"
        };

        // The loop runs over optKey's length, so optTextViewArr must be at least as long.
        for (int i = 0; i < optKey.length; i++) {
            optTextViewArr[i].setText(lang.getLang(optKey[i]));
        }
    }
}
