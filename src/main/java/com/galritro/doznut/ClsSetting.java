/*
 * Stores and reads app settings as strings through a ClsPreferences instance bound to the context
 * passed at construction. Each setting is a setter/getter pair, and a few also have a delete
 * method. A value is addressed by a group name ("lang", "setting" or "appData") plus a key, and
 * the getter supplies the default returned when nothing is stored. Getters returning Boolean treat
 * only the exact stored string "Y" as true, so "y", "yes" or "true" read as false. The
 * do-not-disturb time getters compute their defaults from the current clock on every call, so an
 * unset value changes over time.
 */
package com.galritro.doznut;

import android.content.Context;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/*****************************************************************************************************************************
 * 기능
 *     - 설정파일 관련 관리 클래스(정보)
 ****************************************************************************************************************************/
public class ClsSetting {

    /**
     * Context handed to every ClsPreferences call; assigned in the constructor.
     */
    private Context settingCon 		= null;
    /**
     * Created by the constructor; every accessor below goes through it.
     */
    private ClsPreferences preferences			= null;

    public ClsSetting(Context _context){
        //TODO 설정파일 클래스 변수 연결
        if(settingCon == null)
        {
            settingCon = _context;
        }

        if(preferences == null)
        {
            preferences	= new ClsPreferences();
        }


    }

    //TODO 다국어 관련
    //다국어 버전
    public void setLangVersion(String _langVersion) {
        // Stored under group "lang", key "langVersion"; getLangVersion returns "0" before this is
        // called and again after deleteLangVersion.
        preferences.setPreferences(settingCon,"lang","langVersion",_langVersion);
    }
    public String getLangVersion() {
        return preferences.getPreferences(settingCon,"lang","langVersion","0");
    }
    public void deleteLangVersion(){
        preferences.delPreferences(settingCon,"lang","langVersion");
    }
    //다국어 데이터
    public void setLangData(String _langData) {
        preferences.setPreferences(settingCon,"lang","langData",_langData);
    }
    public String getLangData() {
        // Returns an empty string when no language data is stored, so callers cannot tell an unset
        // value from one saved as "".
        return preferences.getPreferences(settingCon,"lang","langData","");
    }
    public void deleteLangData(){
        preferences.delPreferences(settingCon,"lang","langData");
    }


    //TODO 알람 설정용
    // 메시지 수신시에 메시지 수신 허용 체크 유무
    public void setCheckNoticePermission(String _ischeckNoticePermission) {
        preferences.setPreferences(settingCon,"setting","isCheckNoticePermission",_ischeckNoticePermission);
    }
    public boolean getCheckNoticePermission() {
        // Defaults to "N", so this stays false until the exact string "Y" is saved through
        // setCheckNoticePermission.
        return "Y".contentEquals(preferences.getPreferences(settingCon,"setting","isCheckNoticePermission","N"));
    }
    // 알람 팝업 수신 설정
    public void setPushAlarmPopup(String _isAlarmAlarmPopup) {
        preferences.setPreferences(settingCon,"setting","isAlarmAlarmPopup",_isAlarmAlarmPopup);
    }
    public String getPushAlarmPopup() {
        // Unlike the Y/N flags around it, the stored string is returned as is; when unset, the
        // literal below comes back.
        return preferences.getPreferences(settingCon,"setting","isAlarmAlarmPopup","setting_alarm_alarm_popup_always_receive");
    }
    // 알람 사용여부
    public void setPushAlarm(String _isAlarm) {
        preferences.setPreferences(settingCon,"setting","isAlarmAlarm",_isAlarm);
    }
    public Boolean getPushAlarm() {
        // Alarm, sound and vibration default to "Y", so each counts as on until some other string
        // is saved.
        return "Y".contentEquals(preferences.getPreferences(settingCon,"setting","isAlarmAlarm","Y"));
    }
    // 사운드 사용여부
    public void setPushSound(String _isSound) {
        preferences.setPreferences(settingCon,"setting","isAlarmSound",_isSound);
    }
    public Boolean getPushSound() {
        return "Y".contentEquals(preferences.getPreferences(settingCon,"setting","isAlarmSound","Y"));
    }
    //진동 사용여부
    public void setPushVibrate(String _isVibrate){
        preferences.setPreferences(settingCon,"setting","isAlarmVibration",_isVibrate);
    }
    public Boolean getPushVibrate(){
        return "Y".contentEquals(preferences.getPreferences(settingCon,"setting","isAlarmVibration","Y"));
    }
    //방해금지 사용여부
    public void setDoNotDisturb(String _isDoNotDisturb) {
        preferences.setPreferences(settingCon, "setting", "isDoNotDisturb", _isDoNotDisturb);
    }
    public Boolean getDoNotDisturb() {
        // Do-not-disturb defaults to "N", so it is off until "Y" is saved.
        return "Y".contentEquals(preferences.getPreferences(settingCon, "setting", "isDoNotDisturb", "N"));
    }
    //방해금지 알람 시작 오전/오후
    public void setDoNotDisturbStartTimeAmPm(String _DoNotDisturbStartTimeAmPm){
        preferences.setPreferences(settingCon, "setting", "DoNotDisturbStartTimeAmPm", _DoNotDisturbStartTimeAmPm);
    }
    public String getDoNotDisturbStartTimeAmPm(){
        Date date= new Date();
        // Pattern "a" with the en-US locale yields "AM" or "PM" whatever the device language. For
        // example, called at 14:05 with nothing saved, this returns "PM".
        Format formatter = new SimpleDateFormat("a", new Locale("en", "US"));
        String strDateAmPm = formatter.format(date);
        return preferences.getPreferences(settingCon, "setting", "DoNotDisturbStartTimeAmPm", strDateAmPm);
    }
    //방해금지 알람 시작시간
    public void setDoNotDisturbStartTime(String _DoNotDisturbStartTime){
        preferences.setPreferences(settingCon, "setting", "DoNotDisturbStartTime", _DoNotDisturbStartTime);
    }
    public String getDoNotDisturbStartTime(){
        Date time = new Date();
        // "KK" is the hour within the AM/PM half, from 00 to 11, so 14:05 formats as "02:05" and
        // 12:05 as "00:05". This formatter uses the device's default locale, unlike the AM/PM one.
        SimpleDateFormat sdf = new SimpleDateFormat("KK:mm");
        String timeString = sdf.format(time);
        return preferences.getPreferences(settingCon, "setting", "DoNotDisturbStartTime", timeString);
    }
    //방해금지 알람 종료 오전/오후
    public void setDoNotDisturbEndTimeAmPm(String _DoNotDisturbEndTimeAmPm){
        preferences.setPreferences(settingCon, "setting", "DoNotDisturbEndTimeAmPm", _DoNotDisturbEndTimeAmPm);
    }
    public String getDoNotDisturbEndTimeAmPm(){
        Date date= new Date();
        Format formatter = new SimpleDateFormat("a", new Locale("en", "US"));
        String strDateAmPm = formatter.format(date);
        // Same current-time default as the start AM/PM getter, recomputed on this call rather than
        // shared with it.
        return preferences.getPreferences(settingCon, "setting", "DoNotDisturbEndTimeAmPm", strDateAmPm);
    }
    //방해금지 알람 종료시간
    public void setDoNotDisturbEndTime(String _DoNotDisturbEndTime){
        preferences.setPreferences(settingCon, "setting", "DoNotDisturbEndTime", _DoNotDisturbEndTime);
    }
    public String getDoNotDisturbEndTime(){
        Date time = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("KK:mm");
        String timeString = sdf.format(time);
        // With nothing saved, start and end both default to the present moment, e.g. both "02:05"
        // with "PM" at 14:05, until one is set.
        return preferences.getPreferences(settingCon, "setting", "DoNotDisturbEndTime", timeString);
    }
    //디바이스 코드
    public void setDeviceCode(String _deviceCode) {
        preferences.setPreferences(settingCon,"setting","DeviceCode",_deviceCode);
    }
    public String getDeviceCode() {
        return preferences.getPreferences(settingCon,"setting","DeviceCode","");
    }
    //로그인 여부
    public void setLoginStatus(String _LoginStatus) {
        preferences.setPreferences(settingCon,"setting","LoginStatus",_LoginStatus);
    }
    public Boolean getLoginStatus() {
        // True only while "Y" is stored; the default "N" means logged out.
        return "Y".contentEquals(preferences.getPreferences(settingCon,"setting","LoginStatus","N"));
    }
    //앨범 타입
    public void setAlbumType(String _albumType) {
        preferences.setPreferences(settingCon,"setting","albumType",_albumType);
    }
    public String getAlbumType() {
        return preferences.getPreferences(settingCon,"setting","albumType","");
    }
    //런치 이미지 주소
    public void setLaunchImgUrl(String _launchImgUrl) {
        preferences.setPreferences(settingCon,"setting","launchImgUrl",_launchImgUrl);
    }
    public String getLaunchImgUrl() {
        return preferences.getPreferences(settingCon,"setting","launchImgUrl","");
    }
    //퍼스널 도메인 목록
    public void setPersonalDomainList(String _personalDomainList) {
        preferences.setPreferences(settingCon,"setting","personalDomainList",_personalDomainList);
    }
    public String getPersonalDomainList() {
        return preferences.getPreferences(settingCon,"setting","personalDomainList","");
    }
    //로컬 무브 도메인 목록
    public void setLocalMoveDomainList(String _localMoveDomainList) {
        preferences.setPreferences(settingCon,"setting","localMoveDomainList",_localMoveDomainList);
    }
    public String getLocalMoveDomainList() {
        return preferences.getPreferences(settingCon,"setting","localMoveDomainList","");
    }
    //쉐어 무브 도메인 목록
    public void setShareMoveDomainList(String _shareMoveDomainList) {
        preferences.setPreferences(settingCon,"setting","shareMoveDomainList",_shareMoveDomainList);
    }
    public String getShareMoveDomainList() {
        return preferences.getPreferences(settingCon,"setting","shareMoveDomainList","");
    }
    //로그인 사용여부
    public void setUseLogin(String _isUseLogin) {
        preferences.setPreferences(settingCon, "setting", "isUseLogin", _isUseLogin);
    }
    public Boolean isUseLogin(){
        return "Y".contentEquals(preferences.getPreferences(settingCon, "setting", "isUseLogin", "N"));
    }
    // 메인색상 (빈 값이면 흰색으로 저장)
    public void setBrandColor(String _brandColor) {
        // Only the exact empty string is replaced by white. Because "".equals(null) is false, a
        // null argument takes the first branch unchanged.
        if (!("".equals(_brandColor))) {
            preferences.setPreferences(settingCon,"setting","brand_color",_brandColor);
        } else {
            preferences.setPreferences(settingCon,"setting","brand_color","#ffffff");
        }
    }
    public String getBrandColor() {
        // White is also the default for a color never stored, so empty and unset colors read the
        // same.
        return preferences.getPreferences(settingCon,"setting","brand_color","#ffffff");
    }

    //소속 코드
    public void setUnitCode(String _unit_code) {
        preferences.setPreferences(settingCon, "setting", "unit_code", _unit_code);
    }
    public String getUnitCode() {
        return preferences.getPreferences(settingCon, "setting", "unit_code", "");
    }
    //사용 언어코드
    public void setLanguage(String _language) {
        preferences.setPreferences(settingCon, "setting", "language", _language);
    }
    public String getLanguage() {
        return preferences.getPreferences(settingCon, "setting", "language", "");
    }

    //네이티브 해시 키
    public void setNativeHashKey(String _nativeHashKey) {
        // Kept in the separate "appData" group, not the "setting" group used by most keys here;
        // defaults to an empty string.
        preferences.setPreferences(settingCon,"appData", "hashKey", _nativeHashKey);
    }
    public String getNativeHashKey() {
        return preferences.getPreferences(settingCon,"appData", "hashKey", "");
    }
    // 상태 바에 브랜드 색상 사용여부
    public void setUseBrandColorInStatusBar(String _use_brand_color_in_status_bar) {
        preferences.setPreferences(settingCon, "setting", "use_brand_color_in_status_bar", _use_brand_color_in_status_bar);
    }
    public String getUseBrandColorInStatusBar() {
        // This and the next two getters return the stored string itself, defaulting to "N",
        // instead of a Boolean, so callers do the comparison.
        return preferences.getPreferences(settingCon, "setting", "use_brand_color_in_status_bar", "N");
    }
    // 복사방지 사용여부
    public void setCopyProtection(String _use_copy_protection) {
        preferences.setPreferences(settingCon, "setting", "copy_protection", _use_copy_protection);
    }
    public String getCopyProtection() {
        return preferences.getPreferences(settingCon, "setting", "copy_protection", "N");
    }
    // 로그인 버튼 사용여부
    public void setUsedLoginBtn(String _used_login_btn) {
        preferences.setPreferences(settingCon, "setting", "used_login_btn", _used_login_btn);
    }
    public String getUsedLoginBtn() {
        return preferences.getPreferences(settingCon, "setting", "used_login_btn", "N");
    }

    //푸시 로그 사용여부
    public void setAllPushLog(String _all_push_log){
        preferences.setPreferences(settingCon, "setting", "all_push_log", _all_push_log);
    }
    public Boolean getAllPushLog(){
        // Both push-log flags default to off and turn on only for an exact "Y".
        return "Y".contentEquals(preferences.getPreferences(settingCon, "setting", "all_push_log", "N"));
    }
    public void setSitePushLog(String _site_push_log){
        preferences.setPreferences(settingCon, "setting", "site_push_log", _site_push_log);
    }
    public Boolean getSitePushLog(){
        return "Y".contentEquals(preferences.getPreferences(settingCon, "setting", "site_push_log", "N"));
    }

    //고유 ID
    public void setUniqueID(String _uniqueID) {
        preferences.setPreferences(settingCon, "setting", "unique_id", _uniqueID);
    }
    public String getUniqueID() {
        // Returns an empty string when no ID was saved; this class only stores the value handed to
        // setUniqueID.
        return preferences.getPreferences(settingCon, "setting", "unique_id", "");
    }

}
