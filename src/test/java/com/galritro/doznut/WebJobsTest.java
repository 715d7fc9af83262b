/*
 * Robolectric tests of the WebView's jobs in ActMain. Each test acts as the page through the
 * dozAndroidBridge interface, as the WebView through the WbClient and WebChromeClient callbacks,
 * as the user through clicks and key events, or as Android through shadowed services. start()
 * builds the activity and waits until registration and the tab bar are done. The helpers then read
 * the shared fields ctl, act, wb and tabs. The back key is a two-step exchange: the app loads ASK,
 * and the page's reply arrives as dialogClose, which answer() sends. drain waits for queued
 * AsyncTasks so server calls do not spill into the next test.
 */
package com.galritro.doznut;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;

import android.graphics.drawable.Drawable;
import android.location.*;
import android.net.*;
import android.net.http.*;
import android.os.*;
import android.os.Process;
import android.provider.MediaStore;
import android.view.*;
import android.view.inputmethod.InputMethodManager;
import android.webkit.*;
import android.widget.*;

import com.belvatix.doznut.R;
import com.makeramen.roundedimageview.RoundedDrawable;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import apiserver.ApiServer;
import mediastore.MediaStoreProvider;

/** The WebView's jobs (4-8, 14, 18, 20): driven as the page, the WebView, the user or Android would. */
@RunWith(RobolectricTestRunner.class)
public class WebJobsTest {
    /**
     * ASK is the javascript: URL the app loads on a back press to ask the page whether a member
     * dialog is open.
     */
    static final String SITE = "https://www.doznut-shop.com", ASK = "javascript:SITE_MEMBER.isDialogOpen()";
    ApiServer server;
    ActivityController<ActMain> ctl;
    ActMain act;
    WebView wb;
    ViewGroup tabs;
    /**
     * Receives getResult() from each JsResult built by jsResult(), in completion order.
     */
    final List<Boolean> answers = new ArrayList<>();

    private void start(Intent intent) throws Exception {
        server = Host.startServer();
        ctl = Robolectric.buildActivity(ActMain.class, intent).setup();
        act = ctl.get();
        wb = act.findViewById(R.id.mainWb);
        tabs = act.findViewById(R.id.scroll_addView);
        // The device code in the URL and five tabs show that registration and the tab bar are both
        // done.
        Host.waitFor(() -> url() != null && url().contains("app_device_code=d") && tabs.getChildCount() == 5);
    }

    /** Lets the app's background tasks (badge counts waiting for the server) end before the next test. */
    @After
    public void drain() throws Exception {
        boolean[] done = {false};
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so once this marker runs,
        // every task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
        Host.waitFor(() -> done[0]);
    }

    private void start() throws Exception { start(new Intent(Intent.ACTION_MAIN)); }
    private String url() { return shadowOf(wb).getLastLoadedUrl(); }
    private WbClient client() { return (WbClient) shadowOf(wb).getWebViewClient(); }
    private DnJavascript page() { return (DnJavascript) shadowOf(wb).getJavascriptInterface("dozAndroidBridge"); }
    private Intent started() { return shadowOf(act).getNextStartedActivity(); }
    private void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    /**
     * Sends only a key-down event, which is enough to start the app's back handling; idle() runs
     * what it posts.
     */
    private void back() { act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); idle(); }
    /**
     * Stands in for the page's reply to ASK: dialogClose is called through the bridge, then posted
     * UI work runs.
     */
    private void answer() { page().dialogClose(); idle(); }
    /**
     * The fragment the app adds to show outside links over the main WebView.
     */
    private Fragment layer() { return act.getFragmentManager().findFragmentByTag("URL_FRAG"); }
    private int menu() { return ActMain.tabbar_option_menu.getVisibility(); }
    private String toast() { return ShadowToast.getTextOfLatestToast(); }
    private JsResult jsResult() { return new JsResult(r -> answers.add(r.getResult())); }

    /**
     * Checks that the latest dialog is showing and that its body text matches, then returns it so
     * a button can be clicked.
     */
    private Dialog shown(String body) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(body, ((TextView) d.findViewById(R.id.txt_body)).getText().toString());
        return d;
    }

    @Test
    public void linkRouting() throws Exception {
        start();
        WbClient c = client();
        // The site, a personal domain and a payment host all stay in the WebView (false), and no
        // activity starts.
        assertFalse(c.shouldOverrideUrlLoading(wb, SITE + "/shop"));
        assertFalse(c.shouldOverrideUrlLoading(wb, "https://m.doznut-shop.com/event"));
        assertFalse(c.shouldOverrideUrlLoading(wb, "https://pay.doznut-pg.com/pay?o=1"));
        assertNull(started());
        // The share host is handed to an outside browser through ACTION_VIEW.
        assertTrue(c.shouldOverrideUrlLoading(wb, "https://share.doznut-sns.com/s/1"));
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://share.doznut-sns.com/s/1", browser.getDataString());
        assertTrue(c.shouldOverrideUrlLoading(wb, "setting://"));
        assertEquals(ActSettingOreo.class.getName(), started().getComponent().getClassName());

        // Any other host opens in the URL_FRAG layer's own WebView.
        assertTrue(c.shouldOverrideUrlLoading(wb, "https://blog.example.com/post/7"));
        idle();
        WebView fragWeb = layer().getView().findViewById(R.id.fragWeb);
        assertEquals("https://blog.example.com/post/7", shadowOf(fragWeb).getLastLoadedUrl());
        // With the layer open, back still asks the page first; the reply closes the layer and
        // leaves the activity running.
        back();
        assertEquals(ASK, url());
        answer();
        assertNull(layer());
        assertFalse(act.isFinishing());
        assertTrue(c.shouldOverrideUrlLoading(wb, "finish://"));
        assertTrue(act.isFinishing());
    }

    @Test
    public void backKey() throws Exception {
        start();
        // Two history entries, with the current entry on /shop, so a back press can go back one
        // page.
        shadowOf(wb).pushEntryToHistory(SITE + "/");
        shadowOf(wb).pushEntryToHistory(SITE + "/shop");
        tabs.getChildAt(4).findViewById(R.id.tab_round_icon).performClick();
        assertEquals(View.VISIBLE, menu());
        back();
        assertEquals(ASK, url());
        // The first reply only closes the open option menu; goBack is not called.
        answer();
        assertEquals(View.GONE, menu());
        assertEquals(0, shadowOf(wb).getGoBackInvocations());
        answer(); // the next press, as the page answers it (Robolectric's WebView keeps the javascript: url as its url)
        assertEquals(1, shadowOf(wb).getGoBackInvocations());
        assertEquals(SITE + "/", wb.getUrl());
        back();
        assertEquals(ASK, url());
        // At the first page the first reply shows the quit toast, and the second finishes the
        // activity.
        answer();
        assertEquals("Press back again to quit.", toast());
        assertFalse(act.isFinishing());
        answer();
        assertTrue(act.isFinishing());
    }

    @Test
    public void pageDialogsAndChrome() throws Exception {
        start();
        WebChromeClient chrome = shadowOf(wb).getWebChromeClient();
        // Page alerts and confirms are shown in the app's own dialog, and the callbacks return
        // true.
        assertTrue(chrome.onJsAlert(wb, SITE, "Saved.", jsResult()));
        shown("Saved.").findViewById(R.id.btn_confirm).performClick();
        JsResult no = jsResult();
        assertTrue(chrome.onJsConfirm(wb, SITE, "Delete?", no));
        Dialog d = shown("Delete?");
        assertEquals(View.VISIBLE, d.findViewById(R.id.btn_cancle).getVisibility());
        d.findViewById(R.id.btn_cancle).performClick();
        assertTrue(shadowOf(no).wasCancelled());
        chrome.onJsConfirm(wb, SITE, "Again?", jsResult());
        shown("Again?").findViewById(R.id.btn_confirm).performClick();
        assertEquals(Arrays.asList(true, true), answers);
        // Confirming the next dialog has dismissed the earlier one.
        assertFalse(d.isShowing());

        List<String> ssl = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            public void proceed() { ssl.add("proceed"); }
            public void cancel() { ssl.add("cancel"); }
        };
        SslError err = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("x", "y", new Date(), new Date()), SITE);
        // An SSL error asks the user: confirm calls proceed() and cancel calls cancel(), recorded
        // in that order.
        client().onReceivedSslError(wb, handler, err);
        shown("이 사이트의 보안 인증서는 신뢰할 수 없습니다. 계속 진행하시겠습니까?").findViewById(R.id.btn_confirm).performClick();
        client().onReceivedSslError(wb, handler, err);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancle).performClick();
        assertEquals(Arrays.asList("proceed", "cancel"), ssl);

        View video = new View(act);
        boolean[] hidden = {false};
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        // The video view is placed in a holder added to the decor view; hiding removes the holder
        // and runs the callback.
        ViewGroup holder = (ViewGroup) video.getParent();
        assertSame(act.getWindow().getDecorView(), holder.getParent());
        chrome.onHideCustomView();
        assertNull(holder.getParent());
        assertTrue(hidden[0]);

        Uri[][] picked = {null};
        Uri a = Uri.parse("content://media/external/images/1"), b = Uri.parse("content://media/external/images/2");
        shadowOf(act.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, CAMERA);
        // With no camera app, a plain picker starts, and its single result URI is passed to the
        // page's callback.
        assertTrue(chrome.onShowFileChooser(wb, uris -> picked[0] = uris, null));   // no camera app: a file picked
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(b));
        assertArrayEquals(new Uri[]{b}, picked[0]);
        Intent chooser = chooseFile(chrome, picked);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera intent's output URI uses the app's fileprovider authority.
        assertEquals(act.getPackageName() + ".fileprovider", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        Intent data = new Intent();
        data.setClipData(clip);
        // For a multiple selection the URIs are read from ClipData in order, giving a then b.
        shadowOf(act).receiveResult(chooser, Activity.RESULT_OK, data);
        assertArrayEquals(new Uri[]{a, b}, picked[0]);

        ProgressBar bar = act.findViewById(R.id.progressBar);
        // Progress-bar rule: shown on page start, set by onProgressChanged, hidden on page finish.
        client().onPageStarted(wb, SITE + "/", null);
        client().onPageFinished(wb, SITE + "/");
        assertEquals(View.GONE, bar.getVisibility());
        client().onPageStarted(wb, SITE + "/shop", null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        chrome.onProgressChanged(wb, 60);
        assertEquals(60, bar.getProgress());
        client().onPageFinished(wb, SITE + "/shop");
        assertEquals(View.GONE, bar.getVisibility());

        // Both WebView errors are reported to the server in call order, with a type for each kind;
        // the HTTP error's log is its reason phrase.
        client().onReceivedError(wb, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", SITE + "/x");
        client().onReceivedHttpError(wb, null, new WebResourceResponse("text/html", "UTF-8", 500, "Internal Server Error", null, null));
        Host.waitFor(() -> server.errors.size() == 2);
        assertEquals("app_WebviewReceivedError", server.errors.get(0).get("type"));
        assertTrue(server.errors.get(0).get("error_log").startsWith("[ERROR_HOST_LOOKUP] description : net::ERR_NAME_NOT_RESOLVED"));
        assertEquals("app_WebviewHttpError", server.errors.get(1).get("type"));
        assertEquals("Internal Server Error", server.errors.get(1).get("error_log"));
    }

    /** The page's input type=file, on a device with a camera app and the storage/camera permissions given. */
    private Intent chooseFile(WebChromeClient chrome, Uri[][] picked) {
        shadowOf(act.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, CAMERA);
        // A fake camera activity answering IMAGE_CAPTURE, so the chooser gets a camera intent that
        // resolves.
        ComponentName cam = new ComponentName("com.camera", "com.camera.Cam");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(act.getPackageManager()).addActivityIfNotPresent(cam);
        shadowOf(act.getPackageManager()).addIntentFilterForActivity(cam, capture);
        // Registers MediaStoreProvider under MediaStore.AUTHORITY so the app's media-store calls
        // resolve to it.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        assertTrue(chrome.onShowFileChooser(wb, uris -> picked[0] = uris, null));
        Intent chooser = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser;
    }

    @Test
    public void downloadsAndImageSave() throws Exception {
        start();
        // The file name in Content-Disposition is percent-encoded; the request's title and
        // destination file get the decoded name.
        shadowOf(wb).getDownloadListener().onDownloadStart(SITE + "/download.cm?idx=3", "UA",
                "attachment; filename=\"%EC%95%88%EB%82%B4.pdf\"", "application/pdf", 1234);
        DownloadManager dm = act.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request req = shadowOf(dm).getRequest(0);
        assertEquals(SITE + "/download.cm?idx=3", shadowOf(req).getUri().toString());
        assertEquals("안내.pdf", shadowOf(req).getTitle());
        assertEquals("안내.pdf", shadowOf(req).getDestination().getLastPathSegment());
        assertEquals("Downloading the file.", toast());

        shadowOf(act.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        String img = act.getString(R.string.api_url) + "/files/member.png";
        // A long press on an image gives the image hit type, so showContextMenu offers saving it.
        shadowOf(wb).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, img));
        assertTrue(wb.showContextMenu());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("이미지저장", ((MenuItem) menu.getAdapter().getItem(0)).getTitle());
        menu.performItemClick(null, 0, 0);
        byte[] png = Files.readAllBytes(new File(ApiServer.HOME, "files/member.png").toPath());
        File dir = new File(Environment.getExternalStorageDirectory(), "Doznut");
        // Waits until the saved file's length equals the source image's length, so the file is
        // read only after the copy is complete.
        Host.waitFor(() -> dir.listFiles() != null && dir.listFiles().length == 1 && dir.listFiles()[0].length() == png.length);
        File saved = dir.listFiles()[0];
        assertArrayEquals(png, Files.readAllBytes(saved.toPath()));
        assertTrue(saved.getName().endsWith(".png"));
        // A broadcast carrying the saved file's URI is sent.
        Host.waitFor(() -> shadowOf(act.getApplication()).getBroadcastIntents().stream().anyMatch(i -> Uri.fromFile(saved).equals(i.getData())));
    }

    @Test
    public void jsBridge() throws Exception {
        start();
        DnJavascript js = page();
        ClsSetting setting = new ClsSetting(act);
        ImageView my = tabs.getChildAt(3).findViewById(R.id.tab_round_icon);
        Drawable before = my.getDrawable();
        // The image path is resolved on the server, and the My tab's icon is replaced with that
        // member image.
        js.checkLogin("m100", "/files/member.png");
        Host.waitFor(() -> setting.getLoginStatus() && my.getDrawable() != before);
        // The pixel must match the server's image, showing the icon was really decoded from it.
        assertEquals(0xfffa7800, ((RoundedDrawable) my.getDrawable()).getSourceBitmap().getPixel(1, 1));
        assertEquals("m100", server.logins.get(setting.getDeviceCode()));
        js.checkLogin("m100", "Y");
        // Repeating the same id sends nothing new; "undefined" logs out.
        js.checkLogin("undefined", "Y");
        assertFalse(setting.getLoginStatus());
        js.checkLogin("m200", "Y");
        Host.waitFor(setting::getLoginStatus);
        assertEquals("m200", server.logins.get(setting.getDeviceCode()));
        // Worked count: one set_login2 request for m100 and one for m200 gives 2; the repeated
        // m100 call added none.
        assertEquals(2, server.requests.stream().filter(r -> r.endsWith("set_login2.cm")).count());

        // The badge count goes to the tab named alarm, index 2.
        js.updateIconBadge(7, "alarm");
        idle();
        View alarm = tabs.getChildAt(2);
        assertEquals(View.VISIBLE, alarm.findViewById(R.id.badge_view).getVisibility());
        assertEquals("7", ((TextView) alarm.findViewById(R.id.badge_cnt)).getText().toString());

        InputMethodManager imm = act.getSystemService(InputMethodManager.class);
        js.showKeyboard();
        assertTrue(shadowOf(imm).isSoftInputVisible());
        js.hideKeyboard();
        assertFalse(shadowOf(imm).isSoftInputVisible());

        shadowOf(act.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        ShadowLocationManager lm = shadowOf(act.getSystemService(LocationManager.class));
        Location known = new Location(LocationManager.NETWORK_PROVIDER);
        known.setLatitude(33.4996);
        known.setLongitude(126.5312);
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, known);
        String shown = url();
        // Called from a thread named like the WebView's bridge thread. The URL is unchanged after
        // join and changes only after idle(), so the result is posted to the main thread.
        Thread bridge = new Thread(js::getLocationData, "JavaBridge");
        bridge.start();
        bridge.join();
        assertEquals(shown, url());
        idle();
        assertEquals("javascript:MAP.setAndroidLocationData('33.4996', '126.5312')", url());
        // With no last known location, the answer comes from the next location update instead.
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        js.getLocationData();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.5665);
        here.setLongitude(126.978);
        lm.simulateLocation(here);
        idle();
        assertEquals("javascript:MAP.setAndroidLocationData('37.5665', '126.978')", url());
    }

    @Test
    public void deepLinks() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("doznut://open/shop/item")));
        // A deep link's path becomes a site path with a trailing slash and the device code.
        assertEquals(SITE + "/shop/item/?app_device_code=d1000", url());
        ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.doznut-shop.com/event?y=1")));
        assertEquals("https://m.doznut-shop.com/event?y=1", url());
        // Once running, a link to another site is ignored and the current page stays.
        ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://event.example.com/x?y=1")));   // another site: not loaded
        assertEquals("https://m.doznut-shop.com/event?y=1", url());
        ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("doznut://open/my")));
        assertEquals(SITE + "/my/?app_device_code=d1000", url());
        // As the launch intent, the same outside link loads the site's home instead.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://event.example.com/x?y=1")));   // the site's home instead
        assertEquals(SITE + "/?app_device_code=d1000", url());
    }

    /** Android's answers: our process in front or not, and no network. */
    private void offline(int importance) {
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(act.getPackageName(), Process.myPid(), null);
        p.importance = importance;
        shadowOf(act.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(p));
        shadowOf(act.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The connectivity broadcast reaches the app's NetworkStatusCheck receiver, which reads
        // the shadowed process importance and network set above.
        act.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Test
    public void connectivityLost() throws Exception {
        start();
        offline(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Please check your network connection", ((TextView) d.findViewById(R.id.pushMsgTitle)).getText().toString());
        d.findViewById(R.id.networkStatusRestartBtn).performClick();
        idle();
        Dialog again = ShadowDialog.getLatestDialog();
        // Retrying while still offline replaces the dialog with a new one.
        assertFalse(d.isShowing());
        assertTrue(again.isShowing());
        again.findViewById(R.id.networkStatusEndBtn).performClick();
        assertTrue(act.isFinishing());
    }

    @Test
    public void lifecycle() throws Exception {
        start();
        ClsSetting setting = new ClsSetting(act);
        Host.waitFor(setting::getSitePushLog);
        // Returning from pause reloads the page through its appPageReload function.
        ctl.pause().resume();
        assertEquals("javascript:appPageReload()", url());
        server.site.put("site_push_log", false);
        ctl.stop();
        // On stop the app reads site_push_log from the server again and stores the new value.
        Host.waitFor(() -> !setting.getSitePushLog());
        assertTrue(shadowOf(act.getApplication()).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof NetworkStatusCheck));
        ctl.destroy();
        assertTrue(shadowOf(wb).wasDestroyCalled());
        // The NetworkStatusCheck receiver stays registered until destroy, which also destroys the
        // WebView.
        assertFalse(shadowOf(act.getApplication()).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof NetworkStatusCheck));
    }

    @Test
    public void linkRules() throws Exception {
        start();
        WbClient c = client();
        String[][] outside = {{"https://talk.naver.com/ct/w1", Intent.ACTION_VIEW}, {"tel:0212345678", Intent.ACTION_DIAL},
                {"mailto:a@b.kr", Intent.ACTION_SENDTO}, {"market://details?id=x", Intent.ACTION_VIEW}, {"ispmobile://pay", Intent.ACTION_VIEW}};
        for (String[] o : outside) {
            assertTrue(c.shouldOverrideUrlLoading(wb, o[0]));
            Intent i = started();
            // The first argument is the failure message, naming the row that failed; each scheme
            // must open with its own action.
            assertEquals(o[0], o[1] + " " + o[0], i.getAction() + " " + i.getDataString());
        }
        assertTrue(c.shouldOverrideUrlLoading(wb, "intent://scan/#Intent;scheme=zxing;package=com.z;end"));
        // An intent: URL is parsed, and its scheme and host become the started intent's data.
        assertEquals("zxing://scan/", started().getDataString());
        assertTrue(c.shouldOverrideUrlLoading(wb, "vguardend://done"));
        idle();
        // This scheme is consumed with nothing started and no layer opened.
        assertNull(started());
        assertNull(layer());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            c.shouldOverrideUrlLoading(wb, "setting://");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertEquals(ActSetting.class.getName(), started().getComponent().getClassName());
        // Makes starting an unresolvable activity throw; these two links must still be consumed
        // (true) when nothing can handle them.
        shadowOf(act.getApplication()).checkActivities(true);   // no card payment app and no store
        assertTrue(c.shouldOverrideUrlLoading(wb, "ispmobile://pay"));
        assertTrue(c.shouldOverrideUrlLoading(wb, "market://details?id=x"));
    }

    @Test
    public void backKeyRules() throws Exception {
        start();
        tabs.getChildAt(4).findViewById(R.id.tab_round_icon).performClick();
        client().shouldOverrideUrlLoading(wb, "https://blog.example.com/");
        idle();
        // The reply closes the outside-link layer, but the option menu is still open.
        answer();
        assertNull(layer());
        assertEquals(View.VISIBLE, menu());
        back();
        assertEquals(ASK, url());
        // A console error saying SITE_MEMBER is undefined stands for the page's reply and closes
        // the menu.
        shadowOf(wb).getWebChromeClient().onConsoleMessage(new ConsoleMessage("Uncaught ReferenceError: SITE_MEMBER is not defined", SITE, 1, ConsoleMessage.MessageLevel.ERROR));
        idle();
        assertEquals(View.GONE, menu());

        shadowOf(wb).pushEntryToHistory(SITE + "/shop");
        shadowOf(wb).pushEntryToHistory(SITE + "/");
        answer();
        // The current history entry is the site root, so a reply shows the quit toast instead of
        // going back.
        assertEquals(0, shadowOf(wb).getGoBackInvocations());
        assertEquals(1, ShadowToast.shownToastCount());
        // Waiting 2.1 s lets the quit window lapse, so the next reply shows the toast again
        // instead of finishing; a third reply within the window finishes.
        Thread.sleep(2100);
        answer();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(act.isFinishing());
        answer();
        assertTrue(act.isFinishing());
    }
}
