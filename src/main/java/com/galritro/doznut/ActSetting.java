/*
 * Builds the main settings screen: it labels views with localized text, reads stored push
 * preferences from ClsSetting, mirrors them onto three switches, and writes each switch change
 * straight back as "Y" or "N". Turning the master alarm switch off hides the sound, vibration,
 * popup-style and do-not-disturb rows, and turning it on shows them again. The popup-style and
 * do-not-disturb rows open their own screens. The activity publishes itself in the static
 * settingAct so that a child screen such as ActSettingAlarmPopup can call the public refresh
 * methods after it saves a new value.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.belvatix.doznut.R;

public class ActSetting extends Activity {
    /**
     * Static handle to the live instance, set in onCreate. ActSettingAlarmPopup casts it back to
     * ActSetting to refresh the popup summary text.
     */
    public static Activity settingAct;                                          // 현재 액티비티 // 다른 액티비티 접근용

    private ClsBackPressClose backPressClose                = null;             // 두번 클릭 시 종료 클래스

    private LinearLayout settingTitleNavigationBar          = null;             // 타이틀 네비게이션 바
    private ImageView settingTitleClose                     = null;             // 타이틀 닫기 버튼

    private TextView settingAlarmAlarmPopupText             = null;             // 팝업 표시 방식 텍스트
    private TextView settingAlarmDoNotDisturbText           = null;             // 방해 금지 텍스트

    private RelativeLayout settingSoundLayout               = null;             // 알림 사운드 레이아웃 // 알림 표시 비 활성화 시, 대상 레이아웃 비활성화
    private RelativeLayout settingVibrationLayout           = null;             // 알림 진동 레이아웃 // 알림 표시 비 활성화 시, 대상 레이아웃 비활성화

    private SwitchCompat settingAlarmAlarmBtn               = null;             // 푸쉬 알람 사용 상태 버튼
    private SwitchCompat settingAlarmSoundBtn               = null;             // 푸쉬 소리 사용 상태 버튼
    private SwitchCompat settingAlarmVibrationBtn           = null;             // 푸쉬 진동 사용 상태 버튼

    private RelativeLayout settingAlarmPopupBtn             = null;             // 팝업 표시 방식 설정 버튼
    private RelativeLayout settingDoNotDisturbBtn           = null;             // 방해 금지 버튼

    private TextView settingVersionExplainNowVersion        = null;             // 현재 버전 텍스트

    private Context settingCon                              = null;             // 현재 콘텍스트

    private ClsLang lang                                    = null;             // 언어 클래스
    private ClsDn dn                                        = null;             // 라이브러리 클래스
    private ClsSetting setting                              = null;             // 설정 클래스

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 비정상 종료 시 번들 처리
        if (savedInstanceState != null) {
            // A recreated instance closes at once rather than restoring, so setup below only runs
            // on a fresh launch.
            finish();
            return;
        }

        setContentView(R.layout.act_setting);

        if (settingCon == null) { settingCon = this; }

        if (lang == null) { lang = new ClsLang(settingCon); }
        if (dn == null) { dn = new ClsDn(settingCon); }
        if (backPressClose == null) { backPressClose = new ClsBackPressClose(this); }
        if (setting == null) { setting = new ClsSetting(settingCon); }

        // Set after the helpers exist and before initSetting, so the listeners wired there can
        // pass settingAct to ClsDn.moveActivity.
        settingAct = ActSetting.this;

        initSetting();
    }

    // 화면 종료 시 이벤트
    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the closing transition slides this screen out to the bottom
        // with no animation for the screen beneath; the title close button goes through here too.
        overridePendingTransition(0, R.anim.anim_slide_out_bottom);
    }

    // 초기 설정
    private void initSetting() {
        setLang();
        setEvent();
    }

    // 이벤트 처리
    private void setEvent() {
        if (settingTitleNavigationBar == null) { settingTitleNavigationBar = (LinearLayout) findViewById(R.id.setting_title_navigation_bar); }
        if (settingTitleClose == null) { settingTitleClose = (ImageView) findViewById(R.id.setting_title_close); }

        if (settingSoundLayout == null) { settingSoundLayout = (RelativeLayout) findViewById(R.id.setting_sound_layout); }
        if (settingVibrationLayout == null) { settingVibrationLayout = (RelativeLayout) findViewById(R.id.setting_vibration_layout); }

        if (settingAlarmPopupBtn == null) { settingAlarmPopupBtn = (RelativeLayout) findViewById(R.id.setting_alarm_alarm_popup_btn); }
        if (settingDoNotDisturbBtn == null) { settingDoNotDisturbBtn = (RelativeLayout) findViewById(R.id.setting_alarm_do_not_disturb_btn); }

        if (settingVersionExplainNowVersion == null) { settingVersionExplainNowVersion = (TextView) findViewById(R.id.setting_version_explain_now_version); }

        if (settingAlarmAlarmBtn == null) { settingAlarmAlarmBtn = (SwitchCompat) findViewById(R.id.setting_alarm_alarm_btn); }
        if (settingAlarmSoundBtn == null) { settingAlarmSoundBtn = (SwitchCompat) findViewById(R.id.setting_alarm_sound_btn); }
        if (settingAlarmVibrationBtn == null) { settingAlarmVibrationBtn = (SwitchCompat) findViewById(R.id.setting_alarm_vibration_btn); }

        // 타이틀 설정
        settingTitleNavigationBar.setBackgroundResource(R.color.pointColor);
        // LightingColorFilter multiplies each color channel by the first color and adds the
        // second. With white added, every red, green and blue channel saturates at 255 (for
        // example 40*255/255+255 clamps to 255), so the close icon's background renders fully
        // white while its alpha is kept.
        settingTitleClose.getBackground().setColorFilter(new LightingColorFilter(Color.parseColor("#ffffff"), Color.parseColor("#ffffff")));

        // 타이틀 클릭 이벤트 처리
        settingTitleClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // 알림 허용 여부에 따른 상세 항목 비 활성화 여부 결정
        if (setting.getPushAlarm() == true) {
            // This first pass is needed because the setChecked calls at the end of setEvent only
            // notify a listener when the state actually changes. With alarms stored off, the
            // switch stays unchecked and never fires, so these rows would otherwise keep their
            // layout visibility.
            settingSoundLayout.setVisibility(View.VISIBLE);
            settingVibrationLayout.setVisibility(View.VISIBLE);
            settingAlarmPopupBtn.setVisibility(View.VISIBLE);
            settingDoNotDisturbBtn.setVisibility(View.VISIBLE);
        } else {
            settingSoundLayout.setVisibility(View.GONE);
            settingVibrationLayout.setVisibility(View.GONE);
            settingAlarmPopupBtn.setVisibility(View.GONE);
            settingDoNotDisturbBtn.setVisibility(View.GONE);
        }

        // 버전 정보 가져오기
        // 현재 버전
        PackageInfo pi = null;

        try {
            pi = settingCon.getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The label becomes the localized "current_version" text followed directly by the
        // installed package's versionName, with no separator added here.
        String nowVersionLang = pi.versionName;
        nowVersionLang = lang.getLang("current_version") + nowVersionLang;

        settingVersionExplainNowVersion.setText(nowVersionLang);

        // 스위치 클릭 이벤트 처리
        // -- 알림 허용
        settingAlarmAlarmBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Written as the string "Y" or "N", although getPushAlarm is read back as a
                // boolean; the visibility toggling below repeats the choice made at setup.
                setting.setPushAlarm((isChecked) ? "Y" : "N");

                if (isChecked == true) {
                    settingSoundLayout.setVisibility(View.VISIBLE);
                    settingVibrationLayout.setVisibility(View.VISIBLE);
                    settingAlarmPopupBtn.setVisibility(View.VISIBLE);
                    settingDoNotDisturbBtn.setVisibility(View.VISIBLE);
                } else {
                    settingSoundLayout.setVisibility(View.GONE);
                    settingVibrationLayout.setVisibility(View.GONE);
                    settingAlarmPopupBtn.setVisibility(View.GONE);
                    settingDoNotDisturbBtn.setVisibility(View.GONE);
                }
            }
        });

        // -- 알림 하용 - 소리
        settingAlarmSoundBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setting.setPushSound((isChecked) ? "Y" : "N");
            }
        });

        // -- 알림 허용 - 진동
        settingAlarmVibrationBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setting.setPushVibrate((isChecked) ? "Y" : "N");
            }
        });

        // -- 알림 허용 - 팝업 방식 설정
        settingAlarmPopupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the static settingAct because the anonymous listener is not a Context.
                // The slide-in transition is applied right after the start, and
                // ActSettingAlarmPopup plays its own exit transition in its finish.
                dn.moveActivity(settingAct, ActSettingAlarmPopup.class);
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_hold);
            }
        });

        // -- 알림 허용 - 방해 금지 버튼 클릭 시 이벤트
        settingDoNotDisturbBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dn.moveActivity(settingAct, ActSettingDoNotDisturb.class);
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_hold);
            }
        });

        // Restored only after all listeners are attached, so a switch that moves from unchecked to
        // checked fires its listener. That listener rewrites the same stored value and, for the
        // alarm switch, repeats the visibility choice made above.
        settingAlarmAlarmBtn.setChecked(setting.getPushAlarm());
        settingAlarmSoundBtn.setChecked(setting.getPushSound());
        settingAlarmVibrationBtn.setChecked(setting.getPushVibrate());
        setAlarmAlarmPopup();
        setDoNotDisturb();
    }

    // 팝업 표시 방식 설정
    public void setAlarmAlarmPopup() {
        if (settingAlarmAlarmPopupText == null) { settingAlarmAlarmPopupText = (TextView) findViewById(R.id.setting_alarm_alarm_popup_text); }

        // The stored popup value is itself a language key, one of the three
        // "setting_alarm_alarm_popup_*" keys written by ActSettingAlarmPopup, so it is translated
        // instead of shown raw. The popup screen calls this method again after each new choice.
        settingAlarmAlarmPopupText.setText(lang.getLang(setting.getPushAlarmPopup()));
    }

    // 방해 금지
    public void setDoNotDisturb() {
        if (settingAlarmDoNotDisturbText == null) { settingAlarmDoNotDisturbText = (TextView) findViewById(R.id.setting_alarm_do_not_disturb_text); }

        // 방해 금지 설정
        if (setting.getDoNotDisturb() == true) {
            // Produces "<start am/pm> <start time> ~ <end am/pm> <end time>" from four separately
            // stored parts.
            String time = setting.getDoNotDisturbStartTimeAmPm() + " " + setting.getDoNotDisturbStartTime() + " ~ " + setting.getDoNotDisturbEndTimeAmPm() + " " + setting.getDoNotDisturbEndTime();

            settingAlarmDoNotDisturbText.setText(time);
        }
        else {
            settingAlarmDoNotDisturbText.setText(lang.getLang("setting_alarm_do_not_disturb_set_off"));
        }
    }

    // 언어 설정
    private void setLang() {
        // Each entry serves twice: as the name of a view id in act_setting and as the language key
        // for that view's text. Adding a label means adding a matching id and key under the same
        // name.
        String textViewArr[] = {"setting", "alarm_title", "alarm", "setting_alarm_sound", "setting_alarm_vibration", "setting_alarm_alarm_popup", "setting_alarm_do_not_disturb", "etc", "version"};
        TextView[] textView = new TextView[textViewArr.length];

        // 텍스트뷰 언어 설정
        int resourceId = 0;     // 리소스 아이디를 받기 위한 변수

        for (int i = 0; i < textViewArr.length; i++) {
            // 리소스 아이디 받기
            resourceId = getResources().getIdentifier(textViewArr[i], "id", settingCon.getPackageName());

            // getIdentifier resolves the id by name at runtime and returns 0 when no id has that
            // name, so every name in the array must exist in this layout.
            textView[i] = (TextView) findViewById(resourceId);
            textView[i].setText(lang.getLang(textViewArr[i]));
        }
    }
}
