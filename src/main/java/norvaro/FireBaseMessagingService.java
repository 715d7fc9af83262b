/*
 * Receives Firebase data messages, reports each receipt to the server and turns each message into
 * a system notification. onMessageReceived parses the JSON under the "message" key. setNotiData
 * copies its fields into instance fields and a map. setNotiCommon builds the launch intent, the
 * sound and vibration defaults, the icons and an optional picture, then picks a builder by API
 * level. The builder methods read these shared fields rather than parameters, so setNotiCommon
 * must fill them first. Below API 26 the app's own settings gate the notification: push on/off,
 * do-not-disturb hours, sound, vibration and the pop-up mode; from API 26 the notification channel
 * decides.
 */
package norvaro;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.belvatix.doznut.R;
import com.galritro.doznut.ActIntro;
import com.galritro.doznut.ActMain;
import com.galritro.doznut.ClsDn;
import com.galritro.doznut.ClsDnApi;
import com.galritro.doznut.ClsLang;
import com.galritro.doznut.ClsSetting;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class FireBaseMessagingService extends FirebaseMessagingService {

    private ClsDn dn;
    private ClsDnApi dnApi;
    private ClsLang lang;
    private ClsSetting setting;
    private FcmMethod fcmMethod;

    private NotificationManager notificationManager;
    private Context context;
    private PendingIntent pendingIntent;
    private Bitmap pushImgBitmap = null;
    private Bitmap bitmap;

    /**
     * Filled only below API 26, in setNotiCommon; on newer systems it stays empty.
     */
    private String isPushAlarmPopup = "";
    private String pushTitle = "";
    private String pushMsg = "";
    private String pushImg = "";
    private String alarmIdx = "";
    /**
     * Unread count fetched from the server in setNotiData; it feeds the notification summary text
     * and the launcher icon badge.
     */
    private int pushCnt = 0;
    private int smallIconRes = 0;
    private int notificationDefaults = 0;
    /**
     * Static so that a lock taken while handling one message can be released by a later offScreen
     * call, including one from a timer scheduled for an earlier notification.
     */
    private static PowerManager.WakeLock cpuWakeLock;

    @Override
    public  void onCreate() {
        super.onCreate();

        context = this;

        dn = new ClsDn(this);
        dnApi = new ClsDnApi(this);
        lang = new ClsLang(this);
        setting = new ClsSetting(this);
        fcmMethod = new FcmMethod(this);
    }

    @Override
    public void onNewToken(String s) {
        dn.dnLog("d", "기존 토큰이 변경되었습니다.");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages without a data payload are ignored. A "message" value that is not valid JSON,
        // or that lacks alarm_idx, ends in the JSONException catch and shows nothing.
        Map<String, String> p = remoteMessage.getData();
        if( !p.isEmpty() ){
            try {
                JSONObject obj= new JSONObject(p.get("message"));

                alarmIdx = obj.getString("alarm_idx");

                //푸시받은후 받았다는 시그널
                if(setting.getAllPushLog()) {
                    dnApi.pushReceiveComplete(alarmIdx);
                }else {
                    if(setting.getSitePushLog()) {
                        dnApi.pushReceiveComplete(alarmIdx);
                    }
                }

                // From API 26 a notification is always built here and filtering is left to the
                // channel. Below that, the push-alarm setting must be on and the current time must
                // fall outside the do-not-disturb window.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    setNotiData(obj);
                }else{
                    if(setting.getPushAlarm()) {
                        if (!checkDoNotDisturbTime()){
                            setNotiData(obj);
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void setNotiData(JSONObject obj){
        try {
            // getString throws if any of url, title, msg, img or alarm_idx is missing, so such a
            // message shows no notification. pushCnt is fetched with the stored token before
            // setNotiCommon reads it for the summary and the badge.
            String pushUrl = obj.getString("url");
            pushTitle = obj.getString("title");
            pushMsg = obj.getString("msg");
            pushImg = obj.getString("img");
            alarmIdx = obj.getString("alarm_idx");
            pushCnt = dnApi.getPushCnt(fcmMethod.getFcmToken());

            if( !pushUrl.isEmpty() ){
                // Restores HTML-escaped ampersands, so "a=1&amp;b=2" becomes "a=1&b=2" before the
                // URL is passed along.
                pushUrl =pushUrl.replace("&amp;", "&");
            }

            HashMap<String, String> pushData = new HashMap<>();
            pushData.put("pushTitle", pushTitle);
            pushData.put("pushMsg", pushMsg);
            pushData.put("pushImg", pushImg);
            pushData.put("pushUrl", pushUrl);
            pushData.put("alarmIdx", alarmIdx);

            setNotiCommon(pushData);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setNotiCommon(HashMap<String, String> pushData){

        Intent intent;

        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O ){
            isPushAlarmPopup = setting.getPushAlarmPopup();
        }

        // If any running task has this app's package at its top, the intent targets ActMain with
        // CLEAR_TOP and SINGLE_TOP so the existing main screen receives it. Otherwise ActIntro
        // starts the app. Either way the map travels as the "pushData" extra.
        if (checkTask()) {
            intent = new Intent(FireBaseMessagingService.this, ActMain.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent = new Intent(FireBaseMessagingService.this, ActIntro.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("pushData", pushData);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras with this push's data.
        pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Reset for each message because the field outlives a single push. From API 26 sound and
        // vibration are always requested; below that, each follows its own setting.
        notificationDefaults = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationDefaults |= Notification.DEFAULT_SOUND;
            notificationDefaults |= Notification.DEFAULT_VIBRATE;
        }else{
            if( setting.getPushSound() ) {
                notificationDefaults |= Notification.DEFAULT_SOUND;
            }
            if( setting.getPushVibrate() ) {
                notificationDefaults |= Notification.DEFAULT_VIBRATE;
            }
        }

        BitmapDrawable appIconBitm = null;
        // The launcher icon becomes the large icon. The two-argument getDrawable overload is used
        // from API 21 and the one-argument form before it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appIconBitm = (BitmapDrawable) getResources().getDrawable(R.mipmap.ic_launcher, null);
        } else {
            appIconBitm = (BitmapDrawable) getResources().getDrawable(R.mipmap.ic_launcher);
        }
        if( appIconBitm != null ) {
            bitmap = appIconBitm.getBitmap();
        }

        // Cleared for each message so a previous push's picture never carries over; a picture is
        // downloaded only when img is non-empty.
        pushImgBitmap = null;
        if( pushImg != null ) {
            if (pushImg.length() > 0) {
                pushImgBitmap = dnApi.imgDownload(pushImg);
            }
        }
        // getIdentifier returns 0 when no ic_alarm mipmap exists, and the builders then fall back
        // to the launcher icon.
        smallIconRes = this.getResources().getIdentifier("ic_alarm", "mipmap", this.getPackageName());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                setNotiOverJellyBeanUnderOreo();
            } else {
                setNotiOverOreo();
            }

        } else {
            setNotiUnderJellyBean();
        }

        // When the main web view exists, its JavaScript badge routine runs on the web view's
        // thread through post. The launcher badge is then set to pushCnt whether or not the web
        // view exists.
        if( ActMain.mainWb != null ) {
            ActMain.mainWb.post(new Runnable() {
                @Override
                public void run() {
                    ActMain.mainWb.loadUrl("javascript:ALARM_BADGE.runAlarmBadgeSystem()");
                }
            });
        }

        dn.updateIconBadge("alarm",context,pushCnt);
    }

    private void setNotiOverOreo(){

        Notification.Builder oreoNotification = new Notification.Builder(this, getString(R.string.notification_channel_id));

        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle(oreoNotification);

        // The second setStyle sets the same BigTextStyle object again, which by then carries both
        // the full message and a summary: a count of 3 gives "3" followed by the not_read_message
        // text.
        oreoNotification
                .setTicker(pushTitle)
                .setContentTitle(pushTitle)
                .setContentText(pushMsg)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setDefaults(notificationDefaults)
                .setLargeIcon(bitmap)
                .setStyle(bigTextStyle.bigText(pushMsg))
                .setStyle(bigTextStyle.setSummaryText(pushCnt + lang.getLang("not_read_message")));

        if( smallIconRes > 0 ){
            oreoNotification.setSmallIcon(smallIconRes);
        }else {
            oreoNotification.setSmallIcon(R.mipmap.ic_launcher);
        }

        // When a picture was downloaded, BigPictureStyle replaces the text style, so the expanded
        // view shows the picture with the message as its summary.
        if( pushImgBitmap != null ) {
            Notification.BigPictureStyle style = new Notification.BigPictureStyle(oreoNotification);
            style.setBigContentTitle(pushTitle)
                    .setSummaryText(pushMsg)
                    .bigPicture(pushImgBitmap);

            oreoNotification.setStyle(style);
        }

        // With no channel, the notification is posted only if ActMain.mainAct exists and creates
        // the channel first; otherwise nothing is posted. A channel the user set to
        // IMPORTANCE_NONE also gets nothing.
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(getString(R.string.notification_channel_id));

        if (notificationChannel != null) {
            if (notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE) {
                // When the screen is off, it is woken before posting and a timer releases the lock
                // after 15000 ms. Notification id 0 is fixed, so each push replaces the one shown
                // before.
                if (isOnScreen()) {
                    notificationManager.notify(0, oreoNotification.build());
                } else {
                    onScreen(this);
                    notificationManager.notify(0, oreoNotification.build());
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            offScreen();
                        }
                    }, 15000);
                }
            }

        }else if (ActMain.mainAct != null) {
            ((ActMain)ActMain.mainAct).createNotificationChannel();
            notificationManager.notify(0, oreoNotification.build());
        }
    }

    private void setNotiOverJellyBeanUnderOreo() {

        Notification.Builder jellyNotification;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            jellyNotification = new Notification.Builder(this, getString(R.string.notification_channel_id));
        }else{
            jellyNotification = new Notification.Builder(this);
        }

        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle(jellyNotification);

        jellyNotification
                .setTicker(pushTitle)
                .setContentTitle(pushTitle)
                .setContentText(pushMsg)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setDefaults(notificationDefaults)
                .setLargeIcon(bitmap)
                .setStyle(bigTextStyle.bigText(pushMsg))
                .setStyle(bigTextStyle.setSummaryText(pushCnt + lang.getLang("not_read_message")));

        if( smallIconRes > 0 ){
            jellyNotification.setSmallIcon(smallIconRes);
        }else {
            jellyNotification.setSmallIcon(R.mipmap.ic_launcher);
        }

        if( pushImgBitmap != null ) {
            Notification.BigPictureStyle style = new Notification.BigPictureStyle(jellyNotification);
            style.setBigContentTitle(pushTitle)
                    .setSummaryText(pushMsg)
                    .bigPicture(pushImgBitmap);

            jellyNotification.setStyle(style);
        }

        // Pop-up modes: "off" posts nothing at all, "onscreen_receive" posts only while the screen
        // is on, and any other value also wakes an off screen and releases it 15 s later.
        if(!"setting_alarm_alarm_popup_off".contentEquals(isPushAlarmPopup)) {//팝업알림 off
            if (isOnScreen()) {
                notificationManager.notify(0, jellyNotification.build());
            } else {
                if(!"setting_alarm_alarm_popup_onscreen_receive".contentEquals(isPushAlarmPopup)) {//화면켜지며 팝업알림
                    onScreen(this);
                    notificationManager.notify(0, jellyNotification.build());
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            offScreen();
                        }
                    }, 15000);
                }
            }
        }
    }

    private void setNotiUnderJellyBean(){

        NotificationCompat.Builder noti = new NotificationCompat.Builder(this, getString(R.string.notification_channel_id));
        noti.setTicker(pushTitle)
                .setContentTitle(pushTitle)
                .setContentText(pushMsg)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setDefaults(notificationDefaults)
                .setLargeIcon(bitmap);

        if( smallIconRes > 0 ){
            noti.setSmallIcon(smallIconRes);
        }else {
            noti.setSmallIcon(R.mipmap.ic_launcher);
        }

    }

    /**
     * The answer decides whether posting must first wake the screen.
     */
    private boolean isOnScreen() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return powerManager.isScreenOn();
    }

    private void onScreen(Context context) {

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // Any lock still held from an earlier message is released first, so the static field never
        // leaves more than one lock outstanding. The flags turn the screen on at full brightness
        // and keep it lit briefly after release.
        offScreen();
        cpuWakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "hello");
        cpuWakeLock.acquire();
    }

    /**
     * The null check and reset mean that overlapping timers calling this twice release the lock
     * only once.
     */
    private void offScreen() {

        if (cpuWakeLock != null) {
            cpuWakeLock.release();
            cpuWakeLock = null;
        }
    }

    /**
     * Start and end settings hold "h:mm" values with separate AM/PM flags; PM adds 12 to the hour,
     * so "9:30" PM becomes "21:30". All three times are parsed with the same HH:mm pattern, so
     * they compare by clock time alone. Returns false when the do-not-disturb setting is off or
     * parsing fails.
     */
    private boolean checkDoNotDisturbTime(){

        boolean isDoNotDisturbTime = false;

        Date nowTime = new Date();
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
        String nowTimeStr = sdfTime.format(nowTime);

        String startTime = setting.getDoNotDisturbStartTime();
        String startTimeAmPm = setting.getDoNotDisturbStartTimeAmPm();
        String endTime = setting.getDoNotDisturbEndTime();
        String endTimeAmPm = setting.getDoNotDisturbEndTimeAmPm();

        if( "PM".contentEquals(startTimeAmPm) ){
            String startTimeArr[] = startTime.split(":");

            int startH =  Integer.valueOf(startTimeArr[0]);
            startH = startH + 12;

            startTimeArr[0] = String.valueOf(startH);

            startTime = startTimeArr[0] + ":" +startTimeArr[1];
        }

        if( "PM".contentEquals(endTimeAmPm) ){
            String endTimeArr[] = endTime.split(":");

            int endH =  Integer.valueOf(endTimeArr[0]);
            endH = endH + 12;

            endTimeArr[0] = String.valueOf(endH);

            endTime = endTimeArr[0] + ":" +endTimeArr[1];
        }

        Date nowTimeDt = null,startTimeDt = null,endTimeDt = null;
        try {
            nowTimeDt = sdfTime.parse(nowTimeStr);
            startTimeDt = sdfTime.parse(startTime);
            endTimeDt = sdfTime.parse(endTime);

            if( setting.getDoNotDisturb() ) {
                // Both ends count as inside: with a start of 13:00, a current time of exactly
                // 13:00 matches the equals check below.
                if (nowTimeDt.after(startTimeDt) && nowTimeDt.before(endTimeDt)) {//시간내
                    isDoNotDisturbTime = true;
                } else if (startTimeDt.after(endTimeDt) && (nowTimeDt.after(startTimeDt) || nowTimeDt.before(endTimeDt))) {//자정을 넘는 시간내
                    isDoNotDisturbTime = true;
                } else if (nowTimeDt.equals(startTimeDt)) {//start 시간
                    isDoNotDisturbTime = true;
                } else if (nowTimeDt.equals(endTimeDt)) {//end 시간
                    isDoNotDisturbTime = true;
                }
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return isDoNotDisturbTime;
    }

    /**
     * Scans up to 100 running tasks and stops at the first one whose top activity belongs to this
     * package, which decides whether ActMain or ActIntro opens.
     */
    private boolean checkTask(){

        boolean _taskFlag =false;

        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(100);

        for(int i=0;i<taskInfo.size();i++){

            String packageName = taskInfo.get(i).topActivity.getPackageName();

            if( packageName.contentEquals(context.getPackageName()) ){

				_taskFlag = true;

                break;
			}
		}

        return _taskFlag;
    }

}
