/*
 * Robolectric tests that act as the page by calling appSocialLogin on the WebView's
 * dozAndroidBridge interface, then check how each social sign-in ends: a URL loaded into the
 * WebView, an activity started for a result, a toast, or nothing. start() sets the shared fields
 * server, main, wb and home in that order. Later tests reuse the same fields to check the key-hash
 * upload, and to check that crash and Volley error reports reach the server's errors list. The
 * Kakao and Naver test sign-ins are static, so signOut clears them after each test.
 */
package com.galritro.doznut;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.belvatix.doznut.R;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.kakao.auth.Session;
import com.nhn.android.naverlogin.OAuthLogin;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;
import volley.DnVolleySingleton;

@RunWith(RobolectricTestRunner.class)
public class SocialHashErrorTest {
    /**
     * Holds the site JSON the app reads and records what the app sends: request paths, error
     * reports and the key hash. Tests edit site before building an activity so the app reads the
     * changed values.
     */
    private ApiServer server;
    private ActMain main;
    private WebView wb;
    /**
     * First URL the WebView loaded after start(). Tests compare against it to show that a failed
     * or cancelled sign-in did not navigate.
     */
    private String home;

    /**
     * JUnit fixes no test order, so the Kakao session and Naver login set through their test hooks
     * are cleared here; otherwise a signed-in state could carry into a test that expects to be
     * signed out.
     */
    @After
    public void signOut() {
        Session.signInForTest(null);
        OAuthLogin.signInForTest(null);
    }

    /**
     * The server must be up before the activity is built, because the activity's start-up requests
     * go to it. home is read only after open() has seen a first URL, so it is never null.
     */
    private void start() throws Exception {
        server = Host.startServer();
        open();
        home = url();
    }

    private void open() throws Exception {
        // setup() runs create, start and resume. keyHashSentWhenChangedOnly calls open() again to
        // relaunch with the same stored settings.
        main = Robolectric.buildActivity(ActMain.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        wb = main.findViewById(R.id.mainWb);
        Host.waitFor(() -> url() != null);
    }

    private String url() {
        // Robolectric's WebView records loaded URLs instead of rendering them; the value is null
        // until the first load.
        return shadowOf(wb).getLastLoadedUrl();
    }

    // the page's call: dozAndroidBridge.appSocialLogin(json)
    private void socialLogin(String type) throws Exception {
        // The page sends camelCase keys such as isMerge, yet the Naver test reads is_merge from
        // the state, so the app renames them. rest_api is the value that shows up as client_id in
        // Kakao's token exchange.
        JSONObject page = new JSONObject().put("type", type).put("isMerge", "Y").put("back_url", "/shop").put("used_login_btn", "Y")
                .put("rest_api", "kakao-rest").put("client_id", "cid").put("client_secret", "secret");
        ((DnJavascript) shadowOf(wb).getJavascriptInterface("dozAndroidBridge")).appSocialLogin(page.toString());
    }

    private String loginError() throws Exception {
        // The expected text comes from the same place as the toast: site JSON, then lang, then the
        // stored language, then data, then social_login_error. The assertion therefore follows
        // whichever language ClsSetting holds.
        String language = new ClsSetting(main).getLanguage();
        return server.site.getJSONObject("lang").getJSONObject(language).getJSONObject("data").getString("social_login_error");
    }

    /**
     * Returns the first report of the given type whose error_log contains logPart. found is not
     * cleared between polls, but the condition returns true as soon as one pass adds a match, so
     * get(0) is the first match of that pass.
     */
    private Map<String, String> report(String type, String logPart) throws Exception {
        List<Map<String, String>> found = new ArrayList<>();
        Host.waitFor(() -> {
            // The errors list is filled off the test thread, so it is read while holding the
            // server's monitor.
            synchronized (server) {
                for (Map<String, String> e : server.errors)
                    if (type.equals(e.get("type")) && e.get("error_log").contains(logPart)) found.add(e);
            }
            return !found.isEmpty();
        });
        return found.get(0);
    }

    private long sent(String path) {
        synchronized (server) {
            // Counts exact matches only, so a different path that merely contains this one is not
            // counted.
            return server.requests.stream().filter(path::equals).count();
        }
    }

    @Test
    public void naverSignInLoadsOauthWithState() throws Exception {
        start();
        // Naver's test hook reports a signed-in session with this token.
        OAuthLogin.signInForTest("nv/token");
        socialLogin("naver");
        Host.waitFor(() -> url().contains("/oauth"));
        // The token goes into code URL-encoded ("/" becomes %2F), and the request's options travel
        // as a JSON object in state.
        assertTrue(url().startsWith(server.site.getString("site_domain") + "/oauth?code=nv%2Ftoken&state="));
        JSONObject state = new JSONObject(Uri.parse(url()).getQueryParameter("state"));
        assertEquals("naver", state.getString("type"));
        assertEquals("Y", state.getString("is_merge"));
        assertEquals("Y", state.getString("used_login_btn"));
        assertEquals("/shop", state.getString("back_url"));
    }

    @Test
    public void kakaoSessionPostsTokenExchangeWhoseErrorShowsToast() throws Exception {
        start();
        List<String> posted = new ArrayList<>();
        // Records the form body of each request sent to Kakao's token endpoint. Volley's getBody
        // can throw AuthFailureError, so it is rethrown as an AssertionError to fail the test
        // visibly.
        DnVolleySingleton.getInstance(main).getRequestQueue().addRequestFinishedListener(r -> {
            try {
                if (r.getUrl().startsWith("https://kauth.kakao.com/oauth/token")) posted.add(new String(r.getBody()));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        socialLogin("kakao");   // signed out: fails; then signed in, tried again
        Host.waitFor(() -> ShadowToast.shownToastCount() == 1);
        Session.signInForTest("kakao-refresh");
        socialLogin("kakao");
        // The token exchange ends in an error, which gives the second toast.
        Host.waitFor(() -> !posted.isEmpty() && ShadowToast.shownToastCount() == 2);
        // Idles the main looper 20 times, 25 ms apart (about 500 ms), so a retried exchange would
        // have time to be posted before posted is counted.
        for (int i = 0; i < 20; i++, Thread.sleep(25)) shadowOf(Looper.getMainLooper()).idle();   // no second exchange follows
        assertEquals(1, posted.size());
        // The body is form-encoded: a refresh_token grant that carries the stored refresh token
        // and the page's rest_api as client_id.
        assertTrue(posted.get(0).contains("refresh_token=kakao-refresh"));
        assertTrue(posted.get(0).contains("client_id=kakao-rest"));
        assertTrue(posted.get(0).contains("grant_type=refresh_token"));
        assertEquals(loginError(), ShadowToast.getTextOfLatestToast());
        assertEquals(home, url());
    }

    @Test
    public void googleSignInHubFailureShowsToast() throws Exception {
        start();
        socialLogin("google");
        Host.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        // The request code the app uses when it starts Google's sign-in.
        assertEquals(999, signIn.requestCode);
        assertEquals(SignInHubActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // Google's own sign-in hub runs; the Google screen it starts is cancelled
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, signIn.intent).setup().get();
        // The hub starts its own screen for a result. Cancelling that screen makes the hub finish
        // with a result code and intent, which are then handed to main as Android would.
        shadowOf(hub).receiveResult(shadowOf(hub).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(hub.isFinishing());
        shadowOf(main).receiveResult(signIn.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        // Runs the work main posts from onActivityResult so the toast exists before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(loginError(), ShadowToast.getTextOfLatestToast());
        assertEquals(home, url());
    }

    @Test
    public void facebookLoginStartsFacebookActivityAndCancelKeepsPage() throws Exception {
        // the system's part: the providers the manifest declares are created with the app
        Context app = RuntimeEnvironment.getApplication();
        // Builds each provider listed for the package and calls create, so whatever initialisation
        // those providers do has run before the login starts.
        for (ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class)).create(p);
        }
        start();
        socialLogin("facebook");
        Host.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(64206, login.requestCode);
        assertEquals("com.facebook.FacebookActivity", login.intent.getComponent().getClassName());
        // A cancelled login gives no toast and no navigation, unlike the Google and Kakao
        // failures.
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
        assertEquals(home, url());
    }

    @Test
    public void signedOutKakaoShowsToastAndSignedOutNaverKeepsPage() throws Exception {
        start();
        socialLogin("naver");
        // Signed out, Naver does nothing visible; Kakao below shows the error toast instead.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home, url());
        assertNull(ShadowToast.getLatestToast());
        socialLogin("kakao");
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(loginError(), ShadowToast.getTextOfLatestToast());
        assertEquals(home, url());
    }

    @Test
    public void keyHashSentWhenChangedOnly() throws Exception {
        List<String> answered = new ArrayList<>();
        // Registered on the application-context queue before start(), so the first launch's upload
        // is seen once its response arrives.
        DnVolleySingleton.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue().addRequestFinishedListener(r -> answered.add(r.getUrl()));
        start();
        byte[] signature = main.getPackageManager().getPackageInfo(main.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
        // "SHA" is the JCA name for SHA-1; the digest of the first signing certificate is
        // Base64-encoded to give the hash the app should send.
        String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA").digest(signature));
        // Waits for the answered request, not just the sent one, so server.hashKey has been set
        // before it is read.
        Host.waitFor(() -> answered.contains(main.getString(R.string.api_url) + "/android/set_hash_key.cm"));
        assertEquals(hash, server.hashKey);
        assertEquals(1, sent("/android/set_hash_key.cm"));

        new ClsSetting(main).setNativeHashKey("an-old-hash"); // changed: sent, the server's hash_code stored
        open();
        // The second upload happened, and the stored hash is back to the real one from the
        // server's reply.
        Host.waitFor(() -> sent("/android/set_hash_key.cm") == 2 && hash.equals(new ClsSetting(main).getNativeHashKey()));

        open(); // unchanged: nothing sent
        assertEquals(2, sent("/android/set_hash_key.cm"));
    }

    @Test
    public void crashReportReachesServer() throws Exception {
        // No activity is built: the crash report goes straight from ACRA to the server.
        server = Host.startServer();
        // Passes the exception to ACRA's reporter, which the app configures to send it as an
        // app_finish report.
        ACRA.getErrorReporter().handleException(new IllegalStateException("crash under test"));
        Map<String, String> r = report("app_finish", "java.lang.IllegalStateException: crash under test");
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(app.getPackageName(), r.get("package_name"));
        assertEquals(app.getString(R.string.app_name), r.get("app_name"));
        assertEquals(app.getString(R.string.site_code), r.get("site_code"));
        assertEquals(android.os.Build.MODEL, r.get("phone_model"));
    }

    @Test
    public void volleyErrorReachesServer() throws Exception {
        server = Host.startServer();
        server.site.remove("site_domain"); // the site's domain is missing: the server answers an error
        // Built directly instead of through open(): with no domain, no URL loads, so open's wait
        // would never end.
        main = Robolectric.buildActivity(ActMain.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Map<String, String> r = report("app_volley", "/android/get_site_domain.cm");
        // error_log begins with the Volley error's class name.
        assertTrue(r.get("error_log").startsWith("com.android.volley."));
    }
}
