/*
 * Shows a screen where the user turns a quiet period on or off and picks its start and end times,
 * and keeps the visible values and the settings object in step. The switch listener shows or hides
 * the time panel and fills it from setting. Each time row parses its own text back into a 24-hour
 * value and opens a time picker. The picker's callback formats the chosen time as a 12-hour
 * "hh:mm" string plus "AM"/"PM", then writes it to both the screen and setting. Every change ends
 * with a call to settingAct.setDoNotDisturb().
 */
package com.galritro.doznut;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.SwitchCompat;

import com.belvatix.doznut.R;

public class ActSettingDoNotDisturb extends Activity {

    /**
     * Created once in onCreate; nothing else in this class reads it.
     */
    private ClsBackPressClose backPressClose = null;

    private LinearLayout settingAlarmDoNotDisturbNavigationBar = null;
    private ImageView settingAlarmDoNotDisturbClose = null;
    private SwitchCompat settingAlarmDoNotDisturbSetOnSwitch = null;
    private LinearLayout settingAlarmDoNotDisturbSettingTime = null;
    private TextView settingAlarmDoNotDisturbSetStartAmPmTimeText = null;
    private TextView settingAlarmDoNotDisturbSetStartTimeText = null;
    private TextView settingAlarmDoNotDisturbSetEndAmPmTimeText = null;
    private TextView settingAlarmDoNotDisturbSetEndTimeText = null;

    /**
     * Holds "start" or "end" to tell the shared timeListener which row the open picker belongs to;
     * it is set just before each picker is shown.
     */
    private String isStartOrEnd = "";

    private ClsLang lang = null;
    private Context settingCon = null;
    private ClsDn dn = null;

    /**
     * Taken from the static ActSetting.settingAct in onCreate, so that screen must already exist;
     * it is notified after each change.
     */
    private ActSetting settingAct = null;
    private ClsSetting setting = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the system recreates this activity with saved state, it closes at once instead of
        // rebuilding the screen.
        if(savedInstanceState != null) {
            finish();
            return;
        }

        setContentView(R.layout.act_setting_do_not_disturb);

        if(settingCon == null) settingCon = this;
        if(lang == null) lang = new ClsLang(settingCon);
        if(dn == null) dn = new ClsDn(settingCon);
        if(backPressClose == null) backPressClose = new ClsBackPressClose(this);

        // Read before initSetting, because the switch listener and timeListener both call
        // settingAct.setDoNotDisturb().
        settingAct = (ActSetting) ActSetting.settingAct;
        setting = new ClsSetting(settingCon);

        initSetting();
    }

    @Override
    public void finish(){
        super.finish();
        overridePendingTransition(R.anim.anim_hold, R.anim.anim_slide_out_left);
    }

    private void initSetting() {
        // Labels are set first, then views are bound and listeners attached.
        setLang();
        setEvent();
    }

    private void setEvent() {
        if(settingAlarmDoNotDisturbNavigationBar == null) settingAlarmDoNotDisturbNavigationBar = (LinearLayout) findViewById(R.id.setting_alarm_do_not_disturb_navigation_bar);
        if(settingAlarmDoNotDisturbClose == null) settingAlarmDoNotDisturbClose = (ImageView) findViewById(R.id.setting_alarm_do_not_disturb_close);


        if(settingAlarmDoNotDisturbSetStartAmPmTimeText == null) settingAlarmDoNotDisturbSetStartAmPmTimeText = (TextView) findViewById(R.id.setting_alarm_do_not_disturb_set_start_time_am_pm_text);
        if(settingAlarmDoNotDisturbSetStartTimeText == null) settingAlarmDoNotDisturbSetStartTimeText = (TextView) findViewById(R.id.setting_alarm_do_not_disturb_set_start_time_text);

        if(settingAlarmDoNotDisturbSetEndAmPmTimeText == null) settingAlarmDoNotDisturbSetEndAmPmTimeText = (TextView) findViewById(R.id.setting_alarm_do_not_disturb_set_end_time_am_pm_text);
        if(settingAlarmDoNotDisturbSetEndTimeText == null) settingAlarmDoNotDisturbSetEndTimeText = (TextView) findViewById(R.id.setting_alarm_do_not_disturb_set_end_time_text);


        if(settingAlarmDoNotDisturbSettingTime == null) settingAlarmDoNotDisturbSettingTime = (LinearLayout) findViewById(R.id.setting_alarm_do_not_disturb_setting_time);

        if(settingAlarmDoNotDisturbSetOnSwitch == null) settingAlarmDoNotDisturbSetOnSwitch = (SwitchCompat) findViewById(R.id.setting_alarm_do_not_disturb_set_on_switch);

        settingAlarmDoNotDisturbNavigationBar.setBackgroundResource(R.color.pointColor);

        // Multiplying by white and adding white tints the close icon's background fully white.
        settingAlarmDoNotDisturbClose.getBackground().setColorFilter(new LightingColorFilter(Color.parseColor("#ffffff"),Color.parseColor("#ffffff")));
        settingAlarmDoNotDisturbClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Registered before setChecked, so a stored value that differs from the switch's current
        // state runs this listener. That run fills the time texts, writes the value back and
        // notifies settingAct.
        settingAlarmDoNotDisturbSetOnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {

                    settingAlarmDoNotDisturbSettingTime.setVisibility(View.VISIBLE);

                    // The time texts are filled only here, so they hold stored values only after
                    // the switch has been turned on at least once.
                    settingAlarmDoNotDisturbSetStartAmPmTimeText.setText(setting.getDoNotDisturbStartTimeAmPm());
                    settingAlarmDoNotDisturbSetStartTimeText.setText(setting.getDoNotDisturbStartTime());

                    settingAlarmDoNotDisturbSetEndAmPmTimeText.setText(setting.getDoNotDisturbEndTimeAmPm());
                    settingAlarmDoNotDisturbSetEndTimeText.setText(setting.getDoNotDisturbEndTime());

                } else {
                    settingAlarmDoNotDisturbSettingTime.setVisibility(View.GONE);
                }

                // The stored flag is the string "Y" or "N", not a boolean.
                setting.setDoNotDisturb(isChecked ? "Y" : "N");

                settingAct.setDoNotDisturb();
            }
        });
        settingAlarmDoNotDisturbSetOnSwitch.setChecked(setting.getDoNotDisturb());


        ((RelativeLayout) findViewById(R.id.setting_alarm_do_not_disturb_set_start_time_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Expects "hh:mm" as written by timeListener, for example "07:30" with "PM".
                String[] time = settingAlarmDoNotDisturbSetStartTimeText.getText().toString().split(":");
                int optHour = Integer.valueOf(time[0]);
                int optMin = Integer.valueOf(time[1]);

                // Converts back to 24-hour form for the picker: "07:30" PM gives optHour 19. "00"
                // PM gives 12, and "00" AM stays 0.
                if("PM".contentEquals(settingAlarmDoNotDisturbSetStartAmPmTimeText.getText())) {
                    optHour = optHour + 12;
                }

                showTimePickerDialog("start", optHour, optMin);
            }
        });
        ((RelativeLayout) findViewById(R.id.setting_alarm_do_not_disturb_set_end_time_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] time = settingAlarmDoNotDisturbSetEndTimeText.getText().toString().split(":");
                int optHour = Integer.valueOf(time[0]);
                int optMin = Integer.valueOf(time[1]);

                if("PM".contentEquals(settingAlarmDoNotDisturbSetEndAmPmTimeText.getText())) {
                    optHour = optHour + 12;
                }

                showTimePickerDialog("end", optHour, optMin);
            }
        });
    }

    private void showTimePickerDialog(String optStartOrEnd, int optHour, int optMin) {
        // Must be set before show(), because onTimeSet reads it to choose the start or end fields.
        isStartOrEnd = optStartOrEnd;

        // TimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView)
        (new TimePickerDialog(this, timeListener, optHour, optMin, false)).show();
    }

    private TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
            // 24-hour picker output is turned into a 12-hour value with a separate suffix. For
            // example, 19:05 becomes "PM" and "07:05", and 0:00 becomes "AM" and "00:00".
            String amPm = "AM";
            if(hour >= 12) {
                amPm = "PM";
                hour = hour-12;
            }

            String strHour = String.valueOf(hour);
            String strMinute = String.valueOf(minute);

            // Pads to two digits so that the click handlers can split on ":" and parse both parts.
            if(hour < 10) strHour = "0"+String.valueOf(hour);
            if(minute < 10) strMinute = "0"+String.valueOf(minute);

            String changeTime = strHour+":"+strMinute;

            // Any other value of isStartOrEnd updates neither row, but settingAct is still
            // notified.
            if("start".contentEquals(isStartOrEnd)) {

                settingAlarmDoNotDisturbSetStartAmPmTimeText.setText(amPm);
                settingAlarmDoNotDisturbSetStartTimeText.setText(changeTime);

                setting.setDoNotDisturbStartTimeAmPm(amPm);
                setting.setDoNotDisturbStartTime(changeTime);

            } else if("end".contentEquals(isStartOrEnd)) {

                settingAlarmDoNotDisturbSetEndAmPmTimeText.setText(amPm);
                settingAlarmDoNotDisturbSetEndTimeText.setText(changeTime);

                setting.setDoNotDisturbEndTimeAmPm(amPm);
                setting.setDoNotDisturbEndTime(changeTime);
            }

            settingAct.setDoNotDisturb();
        }
    };

    private void setLang() {
         // Views are found by resource name at runtime. Each entry pairs by index with optKey, so
         // both arrays must keep the same length and order.
         final TextView optTextViewArr[] = {
                 (TextView) findViewById(getResources().getIdentifier("setting_alarm_do_not_disturb", "id", settingCon.getPackageName())),
                 (TextView) findViewById(getResources().getIdentifier("setting_alarm_do_not_disturb_set_on", "id", settingCon.getPackageName())),
                 (TextView) findViewById(getResources().getIdentifier("setting_alarm_do_not_disturb_set_on_explain", "id", settingCon.getPackageName())),
                 (TextView) findViewById(getResources().getIdentifier("setting_alarm_do_not_disturb_time_setting_title", "id", settingCon.getPackageName())),
                 (TextView) findViewById(getResources().getIdentifier("setting_alarm_do_not_disturb_set_start_time", "id", settingCon.getPackageName())),
                 (TextView) findViewById(getResources().getIdentifier("finish", "id", settingCon.getPackageName()))
        };

         final String optKey[] = {
                 "setting_alarm_do_not_disturb",
                 "setting_alarm_do_not_disturb_set_on",
                 "setting_alarm_do_not_disturb_set_on_explain",
                 "setting_alarm_do_not_disturb_time_setting_title",
                 "setting_alarm_do_not_disturb_set_start_time",
                 "finish"
         };

        // Each label gets the text that lang.getLang returns for its key.
        for (int i = 0; i < optKey.length; i++) {
            optTextViewArr[i].setText(lang.getLang(optKey[i]));
        }
    }
}
