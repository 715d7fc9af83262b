/*
 * Lets the user pick one of three popup display modes with radio buttons and saves the choice
 * through ClsSetting as a language key string. On open it checks the radio that matches the stored
 * key. On each check change it clears all three radios, re-checks the chosen one, saves its key
 * and asks the ActSetting instance in ActSetting.settingAct to refresh its summary text. That
 * handle is read in onCreate, so ActSetting must have run its onCreate first.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.belvatix.doznut.R;

public class ActSettingAlarmPopup extends Activity implements CompoundButton.OnCheckedChangeListener {
    private ClsBackPressClose backPressClose                    = null;                 // 두번 클릭 시 종료 클래스

    private LinearLayout settingAlarmAlarmPopupNavigationBar    = null;                 // 타이틀 네비게이션 바
    private ImageView settingAlarmAlarmPopupClose               = null;                 // 타이틀 닫기 버튼

    private AppCompatRadioButton settingAlarmAlarmPopupAlwaysReceiveRadio       = null; // 항상 수신 라디오 버튼
    private AppCompatRadioButton settingAlarmAlarmPopupOnscreenReceiveRadio     = null; // 화면이 켜져 있을 때만 수신 라디오 버튼
    private AppCompatRadioButton settingAlarmAlarmPopupOffRadio                 = null; // 표시 설정 X  라디오 버튼

    private ClsLang lang                    = null;                 // 언어 클래스
    private Context settingCon              = null;                 // 현재 컨텍스트
    private ActSetting settingAct           = null;                 // 전 액티비티
    private ClsSetting setting              = null;                 // 설정 클래스

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 비정상 종료 시 번들 처리
        if (savedInstanceState != null) {
            finish();
            return;
        }

        setContentView(R.layout.act_setting_alarm_popup);

        // Cast to ActSetting to reach its public setAlarmAlarmPopup from the listener below.
        settingAct = (ActSetting) ActSetting.settingAct;

        if (settingCon == null) { settingCon = this; }

        if (lang == null) { lang = new ClsLang(settingCon); }
        if (setting == null) { setting = new ClsSetting(settingCon); }
        if (backPressClose == null) { backPressClose = new ClsBackPressClose(this); }

        initSetting();
    }

    // 화면 종료 시 이벤트
    @Override
    public void finish() {
        super.finish();

        // 화면 닫기 애니메이션 처리
        overridePendingTransition(R.anim.anim_hold, R.anim.anim_slide_out_left);
    }

    // 초기 설정
    private void initSetting() {
        setLang();
        setEvent();
    }

    // 이벤트 설정
    private void setEvent() {
        if (settingAlarmAlarmPopupNavigationBar == null) { settingAlarmAlarmPopupNavigationBar = (LinearLayout) findViewById(R.id.setting_alarm_alarm_popup_navigation_bar); }
        if (settingAlarmAlarmPopupClose == null) { settingAlarmAlarmPopupClose = (ImageView) findViewById(R.id.setting_alarm_alarm_popup_close); }

        if (settingAlarmAlarmPopupAlwaysReceiveRadio == null) { settingAlarmAlarmPopupAlwaysReceiveRadio = (AppCompatRadioButton) findViewById(R.id.setting_alarm_alarm_popup_always_receive_radio); }
        if (settingAlarmAlarmPopupOnscreenReceiveRadio == null) { settingAlarmAlarmPopupOnscreenReceiveRadio = (AppCompatRadioButton) findViewById(R.id.setting_alarm_alarm_popup_onscreen_receive_radio); }
        if (settingAlarmAlarmPopupOffRadio == null) { settingAlarmAlarmPopupOffRadio = (AppCompatRadioButton) findViewById(R.id.setting_alarm_alarm_popup_off_radio); }

        // 타이틀 설정
        settingAlarmAlarmPopupNavigationBar.setBackgroundResource(R.color.pointColor);
        settingAlarmAlarmPopupClose.getBackground().setColorFilter(new LightingColorFilter(Color.parseColor("#ffffff"), Color.parseColor("#ffffff")));

        // 타이틀 클릭 이벤트 처리
        settingAlarmAlarmPopupClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // 라디오 버튼 클릭 이벤트 처리
        settingAlarmAlarmPopupAlwaysReceiveRadio.setOnCheckedChangeListener(this);
        // All three radios share this activity as their listener, so mutual exclusion and saving
        // happen in one place, onCheckedChanged.
        settingAlarmAlarmPopupOnscreenReceiveRadio.setOnCheckedChangeListener(this);
        settingAlarmAlarmPopupOffRadio.setOnCheckedChangeListener(this);

        // 설정값 불러와서 화면 초기 설정
        String pushAlarmPopup = setting.getPushAlarmPopup();

        // Only an exact match with a stored key checks a radio; any other stored value leaves all
        // three unchecked. Because the listener is already attached, this setChecked(true) runs
        // onCheckedChanged, which writes the same key back and refreshes ActSetting's text.
        if ("setting_alarm_alarm_popup_always_receive".contentEquals(pushAlarmPopup) == true) {
            settingAlarmAlarmPopupAlwaysReceiveRadio.setChecked(true);
        }
        else if ("setting_alarm_alarm_popup_onscreen_receive".contentEquals(pushAlarmPopup) == true) {
            settingAlarmAlarmPopupOnscreenReceiveRadio.setChecked(true);
        }
        else if ("setting_alarm_alarm_popup_off".contentEquals(pushAlarmPopup) == true) {
            settingAlarmAlarmPopupOffRadio.setChecked(true);
        }
    }

    // 라디오 버튼 클릭 시 이벤트 처리
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // 이전 선택 지우기
        settingAlarmAlarmPopupAlwaysReceiveRadio.setChecked(false);
        // Clearing also unchecks the button just tapped, which is why each case checks it again
        // below. Unchecking the previously chosen radio calls this method again with isChecked
        // false; that nested call finds nothing new to clear and saves nothing.
        settingAlarmAlarmPopupOnscreenReceiveRadio.setChecked(false);
        settingAlarmAlarmPopupOffRadio.setChecked(false);

        // Only a call with isChecked true saves. Calls made for a radio being unchecked fall
        // through their case untouched.
        switch (compoundButton.getId()) {
            case R.id.setting_alarm_alarm_popup_always_receive_radio :      // 항상 수신 라디오 버튼
                if (isChecked == true) {
                    setting.setPushAlarmPopup("setting_alarm_alarm_popup_always_receive");

                    // CompoundButton does not notify again for a button whose listener is still
                    // running, so re-checking it here does not recurse into this method.
                    settingAlarmAlarmPopupAlwaysReceiveRadio.setChecked(true);
                    // Refreshes the popup summary on the settings screen underneath, which
                    // translates the key just saved.
                    settingAct.setAlarmAlarmPopup();
                }
                break;

            case R.id.setting_alarm_alarm_popup_onscreen_receive_radio :    // 화면이 켜져있을 때만 수신 라디오 버튼
                if (isChecked == true) {
                    setting.setPushAlarmPopup("setting_alarm_alarm_popup_onscreen_receive");

                    settingAlarmAlarmPopupOnscreenReceiveRadio.setChecked(true);
                    settingAct.setAlarmAlarmPopup();
                }
                break;

            case R.id.setting_alarm_alarm_popup_off_radio :    // 표시 설정 X 라디오 버튼
                if (isChecked == true) {
                    setting.setPushAlarmPopup("setting_alarm_alarm_popup_off");

                    settingAlarmAlarmPopupOffRadio.setChecked(true);
                    settingAct.setAlarmAlarmPopup();
                }
                break;
        }
    }

    // 언어 설정
    private void setLang() {
        // Same pattern as in ActSetting: each name is both a view id in act_setting_alarm_popup
        // and a language key, resolved with getIdentifier at runtime. For example, the view with
        // id setting_alarm_alarm_popup_off_explain gets
        // lang.getLang("setting_alarm_alarm_popup_off_explain").
        String textViewArr[] = {"setting_alarm_alarm_popup", "setting_alarm_alarm_popup_always_receive", "setting_alarm_alarm_popup_always_receive_explain", "setting_alarm_alarm_popup_onscreen_receive",
                "setting_alarm_alarm_popup_onscreen_receive_explain", "setting_alarm_alarm_popup_off", "setting_alarm_alarm_popup_off_explain"};

        TextView[] textView = new TextView[textViewArr.length];

        // 텍스트뷰 언어 설정
        int resourceId = 0;     // 리소스 아이디를 받기 위한 변수

        for (int i = 0; i < textViewArr.length; i++) {
            // 리소스 아이디 받기
            resourceId = getResources().getIdentifier(textViewArr[i], "id", settingCon.getPackageName());

            textView[i] = (TextView) findViewById(resourceId);
            textView[i].setText(lang.getLang(textViewArr[i]));
        }
    }
}
