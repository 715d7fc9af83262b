/*
 * Drives the settings screens under Robolectric and checks both what each screen shows and what
 * ClsSetting stores. Tests either start ActMain against a fresh server through startMain or build
 * a screen straight from stored values. They follow each started intent into the next screen with
 * started and click views by id. job12SettingScreensBeforeOreo and
 * screensOpenWithStoredValuesAndPickerHours cover ActSetting with its popup and do-not-disturb
 * screens, including the time pickers' 24-hour to AM/PM conversion. The two Oreo tests cover
 * ActSettingOreo, which reads the notification channel on resume. SDK_INT and the default time
 * zone are captured when the test object is made and set back by restore after each test.
 */
package com.galritro.doznut;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belvatix.doznut.R;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit builds a new instance for each test, so this is the level before that test's own
     * changes.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restore() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        TimeZone.setDefault(zone);
    }

    /**
     * Two option menu items and a non-empty "setting" string mean the app's startup answers,
     * including the language strings, have arrived.
     */
    private static ActMain startMain() throws Exception {
        Host.startServer();
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        Host.waitFor(() -> ((ViewGroup) main.findViewById(R.id.tabbar_option_menu_linear)).getChildCount() == 2
                && !"".equals(new ClsLang(main).getLang("setting")));
        return main;
    }

    /**
     * getNextStartedActivity returns null when nothing was started, so a missing launch fails on
     * the class check line.
     */
    private static <T extends Activity> T started(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * The three labels are joined with no separator; the commas in the expected strings come from
     * the labels' own text.
     */
    private static String channelState(Activity oreo) {
        return text(oreo, R.id.setting_alarm_current_popup) + text(oreo, R.id.setting_alarm_current_sound) + text(oreo, R.id.setting_alarm_current_vibration);
    }

    @Test
    public void job12SettingScreensBeforeOreo() throws Exception {
        // Leaves the default zone at the first one where the current hour is above 12; restore
        // sets the old zone back.
        for (String id : TimeZone.getAvailableIDs()) { // an afternoon: the do-not-disturb times shown first are now's
            TimeZone.setDefault(TimeZone.getTimeZone(id));
            if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) > 12) break;
        }
        ActMain main = startMain();
        // Lowered after ActMain is up; the click below is then expected to open ActSetting.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        View appSetting = ((ViewGroup) main.findViewById(R.id.tabbar_option_menu_linear)).getChildAt(0);
        assertEquals("App settings", text(main, R.id.option_text));
        appSetting.findViewById(R.id.tabbar_option_menu_item).performClick();
        ActSetting set = started(main, ActSetting.class);
        ClsSetting stored = new ClsSetting(set);

        assertEquals("Settings", text(set, R.id.setting));
        assertEquals("Receive notifications", text(set, R.id.alarm));
        assertEquals("Sound", text(set, R.id.setting_alarm_sound));
        assertEquals("Current version 9.8.6", text(set, R.id.setting_version_explain_now_version));
        assertEquals("Always", text(set, R.id.setting_alarm_alarm_popup_text));
        assertEquals("Off", text(set, R.id.setting_alarm_do_not_disturb_text));

        // Turning the alarm off hides sound, vibration, popup and do-not-disturb, and stores
        // false; turning it on again brings them back.
        click(set, R.id.setting_alarm_alarm_btn);
        assertFalse(stored.getPushAlarm());
        for (int id : new int[]{R.id.setting_sound_layout, R.id.setting_vibration_layout, R.id.setting_alarm_alarm_popup_btn, R.id.setting_alarm_do_not_disturb_btn})
            assertEquals(View.GONE, set.findViewById(id).getVisibility());
        click(set, R.id.setting_alarm_alarm_btn);
        assertTrue(stored.getPushAlarm());
        assertEquals(View.VISIBLE, set.findViewById(R.id.setting_sound_layout).getVisibility());
        // Sound and vibration start on, so one click each stores false for both.
        click(set, R.id.setting_alarm_sound_btn);
        click(set, R.id.setting_alarm_vibration_btn);
        assertFalse(stored.getPushSound());
        assertFalse(stored.getPushVibrate());

        click(set, R.id.setting_alarm_alarm_popup_btn);
        ActSettingAlarmPopup popup = started(set, ActSettingAlarmPopup.class);
        int[] radios = {R.id.setting_alarm_alarm_popup_always_receive_radio, R.id.setting_alarm_alarm_popup_onscreen_receive_radio, R.id.setting_alarm_alarm_popup_off_radio};
        assertEquals("Popup display", text(popup, R.id.setting_alarm_alarm_popup));
        // Picking the second radio leaves only it checked, stores the onscreen key and updates the
        // label on the still-open ActSetting.
        click(popup, radios[1]);
        for (int i = 0; i < 3; i++)
            assertEquals(i == 1, ((CompoundButton) popup.findViewById(radios[i])).isChecked());
        assertEquals("setting_alarm_alarm_popup_onscreen_receive", stored.getPushAlarmPopup());
        assertEquals("Only when the screen is on", text(set, R.id.setting_alarm_alarm_popup_text));

        click(set, R.id.setting_alarm_do_not_disturb_btn);
        ActSettingDoNotDisturb dnd = started(set, ActSettingDoNotDisturb.class);
        assertEquals("Do not disturb", text(dnd, R.id.setting_alarm_do_not_disturb));
        assertEquals(View.GONE, dnd.findViewById(R.id.setting_alarm_do_not_disturb_setting_time).getVisibility());
        click(dnd, R.id.setting_alarm_do_not_disturb_set_on_switch);
        assertEquals(View.VISIBLE, dnd.findViewById(R.id.setting_alarm_do_not_disturb_setting_time).getVisibility());
        assertTrue(stored.getDoNotDisturb());
        // With no stored times, each picker is expected to open at the current hour and minute.
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY), minute = now.get(Calendar.MINUTE);
        // Picking 22:30 stores "10:30" with PM and 7:05 stores "07:05" with AM, shown together as
        // "PM 10:30 ~ AM 07:05".
        pickTime(dnd, R.id.setting_alarm_do_not_disturb_set_start_time_btn, hour, minute, 22, 30);
        pickTime(dnd, R.id.setting_alarm_do_not_disturb_set_end_time_btn, hour, minute, 7, 5);
        assertEquals("PM", stored.getDoNotDisturbStartTimeAmPm());
        assertEquals("10:30", stored.getDoNotDisturbStartTime());
        assertEquals("AM", stored.getDoNotDisturbEndTimeAmPm());
        assertEquals("07:05", stored.getDoNotDisturbEndTime());
        assertEquals("PM 10:30 ~ AM 07:05", text(set, R.id.setting_alarm_do_not_disturb_text));
        click(dnd, R.id.setting_alarm_do_not_disturb_set_on_switch);
        assertEquals(View.GONE, dnd.findViewById(R.id.setting_alarm_do_not_disturb_setting_time).getVisibility());
        assertFalse(stored.getDoNotDisturb());
        assertEquals("Off", text(set, R.id.setting_alarm_do_not_disturb_text));
    }

    /** Opens the picker, checks where it opened (hour of day, minute), picks hour:minute. */
    private static void pickTime(Activity a, int button, int openHour, int openMinute, int hour, int minute) {
        click(a, button);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Compared as unpadded "hour:minute" strings, for example "22:30" or "0:0".
        assertEquals(openHour + ":" + openMinute, shadowOf(picker).getHourOfDay() + ":" + shadowOf(picker).getMinute());
        picker.updateTime(hour, minute);
        // The positive button is what calls the dialog's time-set listener with the picked values.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void job13SettingOreo() throws Exception {
        ActMain main = startMain();
        assertTrue(shadowOf(ActMain.mainWb).getWebViewClient().shouldOverrideUrlLoading(ActMain.mainWb, "setting://"));
        ActivityController<ActSettingOreo> screen = Robolectric.buildActivity(ActSettingOreo.class, shadowOf(main).getNextStartedActivity()).setup();
        ActSettingOreo oreo = screen.get();
        assertEquals("Settings", text(oreo, R.id.setting));
        assertEquals("Current version 9.8.6", text(oreo, R.id.current_version));
        assertEquals("Popup on,Sound on,Vibration on", channelState(oreo));

        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Turning the channel's importance to none and resuming makes the screen read its state
        // again.
        nm.getNotificationChannel(main.getString(R.string.notification_channel_id)).setImportance(NotificationManager.IMPORTANCE_NONE);
        screen.pause().resume();
        assertEquals("Notifications are off", text(oreo, R.id.setting_alarm_current_popup));

        click(oreo, R.id.setting_oreo_alarm_detail_setting_btn);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Notification settings", ((TextView) dialog.findViewById(R.id.txt_title)).getText().toString());
        // Confirming the dialog opens the system notification settings for this app's package.
        dialog.findViewById(R.id.btn_confirm).performClick();
        Intent system = shadowOf(oreo).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, system.getAction());
        assertEquals(main.getPackageName(), system.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void screensOpenWithStoredValuesAndPickerHours() {
        ClsSetting stored = new ClsSetting(RuntimeEnvironment.getApplication());
        // Values stored before any screen exists, so each screen must open from storage, not from
        // defaults.
        stored.setPushAlarm("N");
        stored.setPushSound("N");
        stored.setPushAlarmPopup("setting_alarm_alarm_popup_off");
        stored.setDoNotDisturb("Y");
        stored.setDoNotDisturbStartTimeAmPm("PM");
        stored.setDoNotDisturbStartTime("10:30");
        stored.setDoNotDisturbEndTimeAmPm("AM");
        stored.setDoNotDisturbEndTime("12:05");
        ActSetting set = Robolectric.buildActivity(ActSetting.class).setup().get();
        assertFalse(((CompoundButton) set.findViewById(R.id.setting_alarm_alarm_btn)).isChecked());
        assertEquals(View.GONE, set.findViewById(R.id.setting_alarm_do_not_disturb_btn).getVisibility());
        click(set, R.id.setting_alarm_alarm_btn);
        assertFalse(((CompoundButton) set.findViewById(R.id.setting_alarm_sound_btn)).isChecked());
        assertTrue(((CompoundButton) set.findViewById(R.id.setting_alarm_vibration_btn)).isChecked());
        // The label is built from the stored pairs, including the unusual "12:05" with AM.
        assertEquals("PM 10:30 ~ AM 12:05", text(set, R.id.setting_alarm_do_not_disturb_text));

        click(set, R.id.setting_alarm_alarm_popup_btn);
        ActSettingAlarmPopup popup = started(set, ActSettingAlarmPopup.class);
        assertTrue(((CompoundButton) popup.findViewById(R.id.setting_alarm_alarm_popup_off_radio)).isChecked());
        assertFalse(((CompoundButton) popup.findViewById(R.id.setting_alarm_alarm_popup_always_receive_radio)).isChecked());

        // the picker opens at the stored time (PM adds 12) and what it picks comes back the same
        click(set, R.id.setting_alarm_do_not_disturb_btn);
        ActSettingDoNotDisturb dnd = started(set, ActSettingDoNotDisturb.class);
        assertEquals(View.VISIBLE, dnd.findViewById(R.id.setting_alarm_do_not_disturb_setting_time).getVisibility());
        pickTime(dnd, R.id.setting_alarm_do_not_disturb_set_start_time_btn, 22, 30, 0, 0);
        // Worked: stored "AM 12:05" opens at hour 12, since AM adds nothing; picking 13:00 stores
        // "01:00" with PM.
        pickTime(dnd, R.id.setting_alarm_do_not_disturb_set_end_time_btn, 12, 5, 13, 0);
        pickTime(dnd, R.id.setting_alarm_do_not_disturb_set_start_time_btn, 0, 0, 12, 0);
        pickTime(dnd, R.id.setting_alarm_do_not_disturb_set_end_time_btn, 13, 0, 13, 0);
        // Picking 12:00 stores "00:00" with PM, and reopening gives 0 + 12 = 12.
        pickTime(dnd, R.id.setting_alarm_do_not_disturb_set_start_time_btn, 12, 0, 12, 0);
        assertEquals("PM 00:00 ~ PM 01:00", text(set, R.id.setting_alarm_do_not_disturb_text)); // noon is PM
    }

    @Test
    public void oreoShowsEachChannelState() throws Exception {
        ActMain main = startMain();
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        String id = main.getString(R.string.notification_channel_id);
        // The channel is deleted, so the screen built next shows the state of a freshly made one.
        nm.deleteNotificationChannel(id);
        ActivityController<ActSettingOreo> screen = Robolectric.buildActivity(ActSettingOreo.class).setup();
        assertEquals("Popup on,Sound on,Vibration on", channelState(screen.get())); // made again through ActMain

        NotificationChannel channel = nm.getNotificationChannel(id);
        // At default importance the popup already reads as off, and removing sound and vibration
        // turns those two labels off.
        channel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        channel.setSound(null, null);
        channel.enableVibration(false);
        screen.pause().resume();
        assertEquals("Popup off,Sound off,Vibration off", channelState(screen.get()));

        channel.setImportance(NotificationManager.IMPORTANCE_NONE); // clears sound and vibration,
        screen.pause().resume();
        channel.setImportance(NotificationManager.IMPORTANCE_LOW); // the other importances set all three again
        screen.pause().resume();
        assertEquals("Popup off,Sound off,Vibration off", channelState(screen.get()));
    }
}
