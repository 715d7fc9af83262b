/*
 * Robolectric tests of app start-up: the ActIntro splash and its launch image cache, ActMain's
 * registration and the values it stores, offline and inspection dialogs, the tab bar built from
 * server JSON, ClsDn's domain rules and brand-colour parsing. setUp starts a fresh server for each
 * test. Most tests edit server.site before building an activity so the app reads the changed
 * values. ActMain exposes static views (mainWb, include_scroll, tabbar_option_menu) that the tests
 * read directly. startMain clears mainWb first so its wait only ends once the new activity has its
 * own WebView loaded.
 */
package com.galritro.doznut;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.belvatix.doznut.R;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import apiserver.ApiServer;

/** Jobs 1, 2, 3 and 19: splash, start-up and registration, tab bar, language texts; against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private ApiServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        // Application context; ClsSetting and ClsDn built from it read the same stored settings
        // the activities wrote.
        ctx = RuntimeEnvironment.getApplication();
    }

    private ActMain startMain() throws Exception {
        // mainWb is static and outlives an activity; without clearing it, the wait below could
        // pass on a previous launch's WebView.
        ActMain.mainWb = null;
        ActMain main = Robolectric.buildActivity(ActMain.class, new Intent(ctx, ActMain.class)).setup().get();
        Host.waitFor(() -> ActMain.mainWb != null && shadowOf(ActMain.mainWb).getLastLoadedUrl() != null);
        return main;
    }

    private ViewGroup tabs() {
        // The item container inside the static include_scroll view of the latest ActMain.
        return ActMain.include_scroll.findViewById(R.id.scroll_addView);
    }

    @Test
    public void splashFetchesLaunchImageThenUsesCacheAndOpensMain() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActIntro intro = Robolectric.buildActivity(ActIntro.class, launcher).setup().get();
        // The cache file name is site_code followed by "_launchImg.png" in the cache directory; it
        // exists only after the first fetch.
        File cached = new File(ctx.getCacheDir(), ctx.getString(R.string.site_code) + "_launchImg.png");
        Host.waitFor(cached::exists);
        assertEquals(View.VISIBLE, intro.findViewById(R.id.introImage).getVisibility());
        assertTrue(server.requests.contains("/files/launch.png"));

        // Advances the main looper's clock by 2 s, which runs the splash's delayed hand-off to
        // ActMain.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(ActMain.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());

        NetworkImageView again = Robolectric.buildActivity(ActIntro.class, launcher).setup().get().findViewById(R.id.introImage);
        // On the second launch the image view's background becomes a BitmapDrawable.
        Host.waitFor(() -> again.getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void siteWithoutLaunchImageShowsLoadingUntilPageStarts() throws Exception {
        // With use_launch_img set to N, the splash shows a CustomProgressDialog instead of an
        // image.
        server.site.put("use_launch_img", "N");
        Robolectric.buildActivity(ActIntro.class).setup();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog loading = ShadowDialog.getLatestDialog();
        startMain();
        // onPageStarted is called by hand because Robolectric's WebView does not load pages; it is
        // what closes the loading dialog.
        shadowOf(ActMain.mainWb).getWebViewClient().onPageStarted(ActMain.mainWb, "https://www.doznut-shop.com/", null);
        assertFalse(loading.isShowing());
    }

    @Test
    public void startUpRegistersStoresAndLoadsSite() throws Exception {
        ActMain main = startMain();
        ClsSetting setting = new ClsSetting(ctx);
        // The stored device code is appended to the site domain as app_device_code.
        assertEquals("https://www.doznut-shop.com/?app_device_code=d1000", shadowOf(ActMain.mainWb).getLastLoadedUrl());
        assertEquals("d1000", setting.getDeviceCode());
        assertEquals("u20170105a1b2c3", setting.getUnitCode());
        assertEquals("EN", setting.getLanguage());
        assertTrue(setting.isUseLogin());
        assertEquals("https://www.doznut-shop.com", new ClsDn(ctx).getSiteDomain());
        assertEquals("[\"doznut-shop.co.kr\",\"m.doznut-shop.com\"]", setting.getPersonalDomainList());
        assertEquals("[\"share.doznut-sns.com\"]", setting.getShareMoveDomainList());
        assertNotNull(ctx.getSystemService(NotificationManager.class).getNotificationChannel(ctx.getString(R.string.notification_channel_id)));
        int status = main.getWindow().getStatusBarColor();   // #3a7 = #33aa77, darkened by the app
        // Worked example: #3a7 has green 0xaa = 170 and blue 0x77 = 119; the asserted 136 and 95
        // equal 0.8 of each (170 × 0.8 = 136, 119 × 0.8 = 95.2).
        assertEquals(136, Color.green(status));
        assertEquals(95, Color.blue(status));

        startMain();   // the same device keeps its code
        assertEquals("d1000", setting.getDeviceCode());
        // Only one device code was issued across two launches, so the second launch did not
        // register again.
        assertEquals(1, server.deviceCodes.size());
    }

    @Test
    public void offlineShowsNetworkDialogWithServerTexts() throws Exception {
        startMain();   // texts stored
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        // Kept so the device can be brought back online later in the test.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Worked rule: lastIndexOf(...) >= before holds only if an init_app_info request was added
        // at or after the old list size, that is, after going back online.
        int before = server.requests.size();
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Please check your network connection", ((TextView) dialog.findViewById(R.id.pushMsgTitle)).getText().toString());
        TextView retry = dialog.findViewById(R.id.networkStatusRestartBtn);
        assertEquals("OK", retry.getText().toString());
        retry.performClick();   // still offline: asked again
        Dialog again = ShadowDialog.getLatestDialog();
        // A new dialog instance is shown for each retry.
        assertNotSame(dialog, again);
        shadowOf(cm).setActiveNetworkInfo(online);
        again.findViewById(R.id.networkStatusRestartBtn).performClick();
        Host.waitFor(() -> server.requests.lastIndexOf("/android/init_app_info.cm") >= before);

        shadowOf(cm).setActiveNetworkInfo(null);
        ActMain closed = Robolectric.buildActivity(ActMain.class).setup().get();
        // The end button finishes the activity that shows the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.networkStatusEndBtn).performClick();
        assertTrue(closed.isFinishing());
    }

    @Test
    public void koreanFirstRunAsksNoticeFirstThenShowsKoreanTexts() throws Exception {
        Locale old = Locale.getDefault();
        // The default locale is global to the JVM and sets the first-run language, so it is
        // restored in finally to keep it from leaking into later tests.
        Locale.setDefault(Locale.KOREA);
        try {
            Robolectric.buildActivity(ActMain.class).setup();
            Dialog notice = ShadowDialog.getLatestDialog();
            assertTrue(notice instanceof NoticePermissionDialog);
            ShadowLooper.idleMainLooper();
            // Even after idling, nothing is sent to the server until the notice is confirmed.
            assertFalse(server.requests.contains("/android/init_app_info.cm"));
            notice.findViewById(R.id.notice_permission_confirm).performClick();
            assertTrue(new ClsSetting(ctx).getCheckNoticePermission());
            Host.waitFor(() -> ActMain.mainWb != null && shadowOf(ActMain.mainWb).getLastLoadedUrl() != null);
            assertEquals("KR", new ClsSetting(ctx).getLanguage());
            // The option menu fills in after the server's texts arrive, so the wait comes before
            // reading them.
            Host.waitFor(() -> ActMain.tabbar_option_menu.findViewById(R.id.option_text) != null);
            assertEquals("앱 설정", ((TextView) ActMain.tabbar_option_menu.findViewById(R.id.option_text)).getText().toString());
        } finally {
            Locale.setDefault(old);
        }
    }

    @Test
    public void inspectionShowsMaintenanceDialogInsteadOfSite() throws Exception {
        // Turns on the inspection flag in the site JSON the app reads at start-up.
        server.site.getJSONObject("inspection").put("on", true);
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof InspectionDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("서버 점검 중입니다.", ((TextView) dialog.findViewById(R.id.inspection_content)).getText().toString());
        assertEquals("2026-12-31 06:00", ((TextView) dialog.findViewById(R.id.inspection_end_date)).getText().toString());
        // The site domain is never requested, so the site is not loaded behind the dialog.
        assertFalse(server.requests.contains("/android/get_site_domain.cm"));
        dialog.findViewById(R.id.inspection_confirm).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void tabBarBuiltFromServerAndItsClicks() throws Exception {
        // Marks the fifth tab item as round.
        server.site.getJSONObject("tabbar").getJSONArray("items").getJSONObject(4).put("is_icon_round", true);
        ActMain main = startMain();
        // Waits for five tabs and two option-menu entries, all built from the server's tabbar
        // JSON.
        Host.waitFor(() -> tabs().getChildCount() == 5 && ActMain.tabbar_option_menu.findViewById(R.id.tabbar_option_menu_linear) != null
                && ((ViewGroup) ActMain.tabbar_option_menu.findViewById(R.id.tabbar_option_menu_linear)).getChildCount() == 2);
        assertTrue(((RoundedImageView) tabs().getChildAt(4).findViewById(R.id.tab_round_icon)).isOval());   // option items leave it be
        assertEquals(View.VISIBLE, ActMain.include_scroll.getVisibility());
        assertTrue(server.requests.contains("/files/tab_my.png"));
        RoundedImageView shop = tabs().getChildAt(1).findViewById(R.id.tab_round_icon);
        assertNotNull(shop.getDrawable());

        shop.performClick();
        // A plain tab loads its URL on the site domain.
        assertEquals("https://www.doznut-shop.com/shop", shadowOf(ActMain.mainWb).getLastLoadedUrl());
        tabs().getChildAt(3).findViewById(R.id.tab_round_icon).performClick();
        // This tab runs a javascript: call in the page instead of loading a URL.
        assertEquals("javascript:openAppAction('my', false)", shadowOf(ActMain.mainWb).getLastLoadedUrl());

        View more = tabs().getChildAt(4).findViewById(R.id.tab_round_icon);
        more.performClick();
        assertEquals(View.VISIBLE, ActMain.tabbar_option_menu.getVisibility());
        // Tapping the space outside the menu hides it.
        ActMain.option_menu_click_another_space.performClick();
        assertEquals(View.GONE, ActMain.tabbar_option_menu.getVisibility());
        more.performClick();
        ViewGroup options = ActMain.tabbar_option_menu.findViewById(R.id.tabbar_option_menu_linear);
        assertEquals("App settings", ((TextView) options.getChildAt(0).findViewById(R.id.option_text)).getText().toString());
        options.getChildAt(0).findViewById(R.id.tabbar_option_menu_item).performClick();
        // The first option opens ActSettingOreo; the second finishes the activity.
        assertEquals(ActSettingOreo.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        options.getChildAt(1).findViewById(R.id.tabbar_option_menu_item).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void myTabDimmedWhenSiteHasNoLogin() throws Exception {
        // With is_site_login false, the My tab (index 3) is disabled and dimmed to alpha 0.3 while
        // the other tabs stay enabled.
        server.site.put("is_site_login", false);
        startMain();
        Host.waitFor(() -> tabs().getChildCount() == 5);
        View my = tabs().getChildAt(3).findViewById(R.id.tab_round_icon);
        assertFalse(my.isEnabled());
        assertEquals(0.3f, my.getAlpha(), 0.01);
        assertTrue(tabs().getChildAt(0).findViewById(R.id.tab_round_icon).isEnabled());
    }

    @Test
    public void personalAndListedDomainRules() throws Exception {
        startMain();   // the site domain and the lists as the server gave them
        ClsDn dn = new ClsDn(ctx);
        // URLs on the site domain or a stored personal domain become paths, for http and https
        // alike, and an empty path becomes "/". Other URLs pass through unchanged: one that only
        // mentions the domain in its query, and one whose host merely starts with the domain.
        // Relative paths also pass through.
        assertEquals("/shop?x=1", dn.checkPersonalDomain("https://www.doznut-shop.com/shop?x=1"));
        assertEquals("/", dn.checkPersonalDomain("http://doznut-shop.co.kr"));
        assertEquals("/event", dn.checkPersonalDomain("https://m.doznut-shop.com/event"));
        assertEquals("https://other.com/?r=www.doznut-shop.com", dn.checkPersonalDomain("https://other.com/?r=www.doznut-shop.com"));
        assertEquals("https://www.doznut-shop.com.evil.com/", dn.checkPersonalDomain("https://www.doznut-shop.com.evil.com/"));
        assertEquals("/board", dn.checkPersonalDomain("/board"));
        assertTrue(dn.checkLocalMoveDomainList("https://pay.doznut-pg.com/pay?id=3"));
        // The share host is not on the local-move list but is on the share-move list; a tel: URL
        // is on neither.
        assertFalse(dn.checkLocalMoveDomainList("https://share.doznut-sns.com/"));
        assertTrue(dn.checkShareMoveDomainList("https://share.doznut-sns.com/p/1"));
        assertFalse(dn.checkShareMoveDomainList("tel:0101234"));
    }

    @Test
    public void brandColourFormsGiveTheSameColour() throws Exception {
        int[] seen = new int[3];
        String[] forms = {"#abc", "#aabbcc", "rgba(170,187,204,0.5)"};
        for (int i = 0; i < forms.length; i++) {
            server.site.put("brand_color", forms[i]);
            // Each start reads brand_color afresh, because the site JSON is edited before every
            // launch.
            seen[i] = startMain().getWindow().getStatusBarColor();
        }
        // Worked example: #abc expands to #aabbcc, so blue is 0xcc = 204, and 204 × 0.8 = 163.2
        // gives the asserted 163. The rgba form with the same channels gives the same colour; its
        // alpha of 0.5 does not change the result.
        assertEquals(163, Color.blue(seen[0]));
        assertEquals(seen[0], seen[1]);
        assertEquals(seen[0], seen[2]);
        server.site.put("use_brand_color_in_status_bar", "N");
        // With the brand colour turned off for the status bar, the colour differs.
        assertNotEquals(seen[0], startMain().getWindow().getStatusBarColor());
    }
}
