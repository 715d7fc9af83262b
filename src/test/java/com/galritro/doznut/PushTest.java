/*
 * Tests, under Robolectric, how the app handles the messaging token and incoming pushes against
 * the ApiServer that Host.startServer makes fresh for each test. Most tests bring ActMain up
 * through start, then hand push data maps from the server to FireBaseMessagingService through
 * deliver. They check what the platform shadows recorded (posted notifications, badge broadcasts,
 * started activities, loaded URLs) and which request paths the server counted. Alarm and
 * do-not-disturb preferences are written through ClsSetting on the same application context the
 * service is built on, so each change shows in the next push. Tests that lower
 * Build.VERSION.SDK_INT rely on sdkBack to set it back to 35 afterwards.
 */
package com.galritro.doznut;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.belvatix.doznut.R;
import com.google.firebase.iid.FirebaseInstanceId;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import apiserver.ApiServer;
import norvaro.FcmMethod;
import norvaro.FireBaseMessagingService;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ClsSetting setting = new ClsSetting(app);
    /**
     * The API base address from resources, the same one Host passes to ApiServer, so base +
     * "/files/push.png" gives a picture the server itself can answer for.
     */
    private final String base = app.getString(R.string.api_url);

    /**
     * SDK_INT is a static field changed by reflection, so without this a test's 25 would carry
     * into the tests run after it.
     */
    @After
    public void sdkBack() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    /**
     * The test treats a loaded URL in the main web view plus five tab views as the sign that the
     * app's startup answers have arrived; every test that opens ActMain waits here first.
     */
    private ActivityController<ActMain> start(Intent intent) throws Exception {
        ActivityController<ActMain> c = Robolectric.buildActivity(ActMain.class, intent).setup();
        ViewGroup tabs = c.get().findViewById(R.id.scroll_addView);
        Host.waitFor(() -> shadowOf((WebView) c.get().findViewById(R.id.mainWb)).getLastLoadedUrl() != null && tabs.getChildCount() == 5);
        return c;
    }

    /**
     * Counts requests whose path is exactly "/android/" + endpoint; the list is read under the
     * server's lock because tests poll it while the app's requests keep arriving.
     */
    private static long count(ApiServer s, String endpoint) {
        synchronized (s) {
            return s.requests.stream().filter(r -> r.equals("/android/" + endpoint)).count();
        }
    }

    /**
     * Copies each data entry into an intent extra, runs the service's start command with it, then
     * waits until the service stops itself, so by return the push has been handled.
     */
    private void deliver(Map<String, String> data) throws Exception {
        Intent intent = new Intent();
        for (Map.Entry<String, String> e : data.entrySet()) intent.putExtra(e.getKey(), e.getValue());
        FireBaseMessagingService s = Robolectric.buildService(FireBaseMessagingService.class, intent).create().startCommand(0, 1).get();
        Host.waitFor(() -> shadowOf(s).isStoppedBySelf());
    }

    private static String url(ActMain main) {
        return shadowOf((WebView) main.findViewById(R.id.mainWb)).getLastLoadedUrl();
    }

    /**
     * Walks the broadcasts newest first and returns badge_count from the latest
     * BADGE_COUNT_UPDATE, or -1 if none was ever sent, so a 0 always means an actual reset.
     */
    private int launcherBadge() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.get(i).getAction())) return sent.get(i).getIntExtra("badge_count", -1);
        }
        return -1;
    }

    /**
     * The alarm tab is the third tab view (index 2); an empty string means its badge is hidden,
     * otherwise the count text it shows.
     */
    private String tabBadge(ActMain main) {
        View alarmTab = ((ViewGroup) main.findViewById(R.id.scroll_addView)).getChildAt(2);
        return alarmTab.findViewById(R.id.badge_view).getVisibility() == View.VISIBLE ? ((TextView) alarmTab.findViewById(R.id.badge_cnt)).getText().toString() : "";
    }

    /**
     * The first start sends the token once; the second start repeats init_app_info (2 requests)
     * but not set_fcm_id, because the token has not changed.
     */
    @Test
    public void tokenSentWhenNewNotAgainWhenSame() throws Exception {
        ApiServer s = Host.startServer();
        start(new Intent());
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, s.fcmTokens.get(setting.getDeviceCode()));
        assertEquals(1, count(s, "set_fcm_id.cm"));

        start(new Intent());
        assertEquals(2, count(s, "init_app_info.cm"));
        assertEquals(1, count(s, "set_fcm_id.cm"));
    }

    @Test
    public void pushReceivedShowsNotificationAndBadges() throws Exception {
        ApiServer s = Host.startServer();
        ActMain main = start(new Intent()).get();
        // sendPush takes title, message, link and picture address; get(0) is the data map handed
        // to the service.
        deliver(s.sendPush("Sale", "Half price today", "/shop", base + "/files/push.png").get(0));

        // The log entry joins the push's number on the server (1 for this first push) with the
        // device code; the receipt log is sent after the push is handled, so the test waits for
        // it.
        Host.waitFor(() -> count(s, "set_push_log.cm") == 1);
        assertEquals("1:" + setting.getDeviceCode(), s.pushLogs.get(0));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("doznut_channel", n.getChannelId());
        assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
        // Besides the notification, the service runs a javascript: call in the main web view to
        // refresh the alarm badge.
        assertEquals("javascript:ALARM_BADGE.runAlarmBadgeSystem()", url(main));
        assertEquals(1, launcherBadge());
        assertEquals("1", tabBadge(main));

        // A second push with an empty link and no picture still counts; the summary becomes "2"
        // followed by the localized not_read_message text.
        deliver(s.sendPush("News", "Second", "", "").get(0));
        n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("2" + new ClsLang(app).getLang("not_read_message"), n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertEquals(2, launcherBadge());
        assertEquals("2", tabBadge(main));
    }

    /**
     * All notifications are cancelled first, so a true result can only come from this one push.
     */
    private boolean shown(ApiServer s) throws Exception {
        nm.cancelAll();
        deliver(s.sendPush("T", "M", "", "").get(0));
        return !shadowOf(nm).getAllNotifications().isEmpty();
    }

    // a do-not-disturb window from now+startMin to now+endMin, in the settings screen's form (KK:mm, PM from 12)
    private void dnd(String on, int startMin, int endMin) throws InterruptedException {
        Calendar now = Calendar.getInstance();
        // Worked case: at 00:01 the window -1..-2 becomes 00:00..23:59, a same-day span rather
        // than one across midnight, which would change what the tests expect.
        while (now.get(Calendar.SECOND) > 55 || now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) == 1) {
            Thread.sleep(1000); // stay inside one minute, and off the minute the windows below wrap at
            now = Calendar.getInstance();
        }
        setting.setDoNotDisturb(on);
        String[] start = at(now, startMin), end = at(now, endMin);
        setting.setDoNotDisturbStartTime(start[0]);
        setting.setDoNotDisturbStartTimeAmPm(start[1]);
        setting.setDoNotDisturbEndTime(end[0]);
        setting.setDoNotDisturbEndTimeAmPm(end[1]);
    }

    /**
     * Works on a clone, so now stays put while the added minutes may carry into the next or
     * previous day. The hour goes through h % 12, so 22:30 gives {"10:30", "PM"}, 12:05 gives
     * {"00:05", "PM"} and 00:05 gives {"00:05", "AM"}.
     */
    private static String[] at(Calendar now, int minutes) {
        Calendar c = (Calendar) now.clone();
        c.add(Calendar.MINUTE, minutes);
        int h = c.get(Calendar.HOUR_OF_DAY);
        return new String[]{String.format("%02d:%02d", h % 12, c.get(Calendar.MINUTE)), h >= 12 ? "PM" : "AM"};
    }

    @Test
    public void beforeOreoAlarmSettingsDecideTheNotification() throws Exception {
        ApiServer s = Host.startServer();
        start(new Intent());
        // Lowered only after ActMain is up, so startup ran at the normal level and only the pushes
        // below see 25.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        setting.setPushAlarm("N");
        assertFalse(shown(s));
        setting.setPushAlarm("Y");
        dnd("Y", 0, 5);
        assertFalse(shown(s));
        dnd("Y", -1, -2); // spans midnight around now
        assertFalse(shown(s));
        setting.setDoNotDisturb("N");
        assertTrue(shown(s));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
        // "4" because four pushes were delivered so far in this test (three suppressed, one
        // shown), and the unread count includes the suppressed ones.
        assertEquals("4" + new ClsLang(app).getLang("not_read_message"), n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());

        // With the screen off, the default popup setting still shows the push and holds a wake
        // lock; onscreen_receive shows nothing until the screen is on; popup off shows nothing at
        // all.
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setIsScreenOn(false);
        assertTrue(shown(s)); // popup always: screen woken
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        setting.setPushAlarmPopup("setting_alarm_alarm_popup_onscreen_receive");
        assertFalse(shown(s));
        shadowOf(pm).setIsScreenOn(true);
        assertTrue(shown(s));
        setting.setPushAlarmPopup("setting_alarm_alarm_popup_off");
        assertFalse(shown(s));

        setting.setPushAlarmPopup("setting_alarm_alarm_popup_always_receive");
        // Turning sound off leaves only DEFAULT_VIBRATE in the notification's defaults.
        setting.setPushSound("N");
        assertTrue(shown(s));
        assertEquals(Notification.DEFAULT_VIBRATE, shadowOf(nm).getAllNotifications().get(0).defaults);
    }

    /**
     * Drains any activities already started, so the intent returned is the one started by sending
     * this notification's content intent.
     */
    private Intent tap() throws Exception {
        while (shadowOf(app).getNextStartedActivity() != null) continue;
        shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void tappedPushOpensTheAppReadsItAndOpensItsUrl() throws Exception {
        ApiServer s = Host.startServer();
        ActivityController<ActMain> c = start(new Intent());
        // A running task list with ActMain on top makes the tap go to ActMain rather than the
        // intro screen.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, ActMain.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        deliver(s.sendPush("In", "site", "/event/12", "").get(0));
        Intent tap = tap();
        assertEquals(ActMain.class.getName(), tap.getComponent().getClassName());
        c.newIntent(tap);
        // A badge reset to 0 marks the tapped push as read; a relative link is then opened on the
        // site's own address.
        Host.waitFor(() -> launcherBadge() == 0);
        assertEquals("https://www.doznut-shop.com/event/12", url(c.get()));

        deliver(s.sendPush("Out", "other", "https://www.other-site.com/page", "").get(0));
        c.newIntent(tap());
        // A link to another address is not loaded in the web view; ActMain starts an ACTION_VIEW
        // intent for it instead.
        Intent browser = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.other-site.com/page", browser.getDataString());

        c.pause().stop().destroy();
        // With ActMain destroyed and no tasks, the tap starts ActIntro, which after its 2100 ms
        // wait starts ActMain with the push still attached; the &amp; in the link arrives as &.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
        Host.quiet(); // the closed screen's own count request may still report
        deliver(s.sendPush("Mine", "personal", "https://m.doznut-shop.com/shop?a=1&amp;b=2", "").get(0));
        Host.waitFor(() -> launcherBadge() == 1);
        tap = tap();
        assertEquals(ActIntro.class.getName(), tap.getComponent().getClassName());
        ActIntro intro = Robolectric.buildActivity(ActIntro.class, tap).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        ActMain main = start(shadowOf(intro).getNextStartedActivity()).get();
        Host.waitFor(() -> launcherBadge() == 0);
        assertEquals("https://www.doznut-shop.com/shop?a=1&b=2", url(main));
        // Three pushes were tapped, so three read requests.
        assertEquals(3, count(s, "set_fcm_push_read.cm"));
    }

    @Test
    public void unreadCountReachesBadgesWhenPageFinishesAndOnPause() throws Exception {
        ApiServer s = Host.startServer();
        ActivityController<ActMain> c = start(new Intent());
        ActMain main = c.get();
        // The push is only recorded on the server and never delivered, so the badges can only
        // learn of it from the count request the app makes after a page finishes loading or on
        // pause.
        s.sendPush("A", "a", "", "");
        WebView wb = main.findViewById(R.id.mainWb);
        shadowOf(wb).getWebViewClient().onPageFinished(wb, url(main));
        Host.waitFor(() -> launcherBadge() == 1 && "1".equals(tabBadge(main)));
        s.sendPush("B", "b", "", "");
        c.pause();
        Host.waitFor(() -> launcherBadge() == 2 && "2".equals(tabBadge(main)));
    }

    @Test
    public void receiptLoggedOnlyWhenASwitchSaysSo() throws Exception {
        ApiServer s = Host.startServer();
        // With both log switches false, the first push sends no receipt log; the only entry
        // expected is for push 2.
        s.site.put("site_push_log", false);
        ActivityController<ActMain> c = start(new Intent());
        deliver(s.sendPush("A", "a", "", "").get(0));
        s.site.put("all_push_log", true);
        c.pause().stop(); // the app asks for the switches again
        Host.waitFor(() -> setting.getAllPushLog());
        deliver(s.sendPush("B", "b", "", "").get(0));
        Host.waitFor(() -> count(s, "set_push_log.cm") > 0);
        assertEquals(Collections.singletonList("2:" + setting.getDeviceCode()), s.pushLogs);
    }

    @Test
    public void checkFcmTokenNewSameChanged() {
        FcmMethod fcm = new FcmMethod(app);
        assertTrue(fcm.checkFcmToken("t1"));
        assertFalse(fcm.checkFcmToken("t1"));
        assertTrue(fcm.checkFcmToken("t2"));
        assertEquals("t2", fcm.getFcmToken());
    }

    @Test
    public void pushMakesAMissingChannelAndIsShown() throws Exception {
        ApiServer s = Host.startServer();
        start(new Intent());
        // Deleting the app's channel before a push checks that handling the push makes the channel
        // again rather than dropping the notification.
        nm.deleteNotificationChannel(app.getString(R.string.notification_channel_id));
        assertTrue(shown(s));
        assertNotNull(nm.getNotificationChannel(app.getString(R.string.notification_channel_id)));
    }

    @Test
    public void pushCountGivesUpWhenItsAnswerCannotBeDelivered() throws Exception {
        Host.startServer();
        ClsDnApi api = new ClsDnApi(app);
        // The result lives in an array so the lambda can write it; it starts at -1, so a thread
        // that never returns fails the final check.
        int[] cnt = {-1};
        Thread t = new Thread(() -> cnt[0] = api.getPushCnt("t"));
        t.setDaemon(true);
        t.start(); // the main looper, which delivers the answer, is not run: as when asked on the main thread
        for (int i = 0; i < 30 && t.isAlive(); i++) { // 30 s at most; the clock a wait is timed by moves only as told
            ShadowSystemClock.advanceBy(Duration.ofSeconds(21));
            t.join(1000);
        }
        // 0 is what getPushCnt returns once its wait gives up.
        assertEquals(0, cnt[0]);
    }

    @Test
    public void doNotDisturbWindowEdges() throws Exception {
        // The service is only created, not started; checkDoNotDisturbTime is private, so it is
        // called by reflection right after each window is stored.
        FireBaseMessagingService svc = Robolectric.buildService(FireBaseMessagingService.class).create().get();
        int[][] windows = {{0, 0}, {0, 5}, {-5, 0}, {-5, -1}, {1, 5}, {-1, -2}, {720, 725}};
        // Case by case: switch off gives false; a window starting now or ending now gives true
        // (both ends count); one that ended a minute ago or starts in a minute gives false.
        // 720..725 has the same 12-hour clock face as 0..5 but the other AM/PM, and gives false.
        boolean[] expected = {false, true, true, false, false, true, false}; // -1..-2 spans midnight
        for (int i = 0; i < windows.length; i++) {
            dnd(i == 0 ? "N" : "Y", windows[i][0], windows[i][1]);
            assertEquals("window " + i, expected[i], ReflectionHelpers.callInstanceMethod(svc, "checkDoNotDisturbTime"));
        }
    }
}
