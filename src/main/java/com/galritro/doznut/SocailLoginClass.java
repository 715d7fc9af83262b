/*
 * Runs one social sign-in flow, chosen by a provider key passed to execute, and hands the
 * resulting token to the shared web view by loading the site's /oauth URL. The constructor reads
 * the merge flag, the return URL and the login-button setting from the JSON parameter.
 * doInBackground maps the key to one provider method, and each method posts its SDK call to the
 * main thread. The Kakao, Naver and Facebook callbacks end in mainWb.loadUrl; Kakao first trades
 * its refresh token for an access token at Kakao's token endpoint through Volley. The Google
 * branch only launches the sign-in activity, so its result is delivered to the main activity
 * rather than to this class.
 */
package com.galritro.doznut;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belvatix.doznut.R;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.kakao.auth.AuthType;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.util.exception.KakaoException;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import volley.DnVolleyRequest;
import volley.DnVolleySingleton;

import static com.galritro.doznut.ActMain.callbackManager;
import static com.galritro.doznut.ActMain.mainAct;
import static com.galritro.doznut.ActMain.mainWb;

/**
 * Takes the provider key as the first execute argument and has no progress or result type, because
 * every flow finishes later in SDK callbacks.
 */
class SocailLoginClass extends AsyncTask<String,Void,Void> {
    private ClsDn dn;
    private ClsPreferences preferences;
    private ClsSetting setting;
    private ClsLang lang;


    private Context mContext;
    private OAuthLogin mOAuthLoginModule;
    /**
     * True only when "isMerge" is exactly "Y"; it is passed to getUrlstate for every provider.
     */
    private boolean isMerge;
    private String back_url;
    /**
     * Lets only the first onSessionOpened after a kakaoLogin call run the token exchange.
     */
    private boolean isKakaofirst;

    SocailLoginClass(Context context, JSONObject param){

        mContext = context;
        dn = new ClsDn(mainAct);
        preferences = new ClsPreferences();
        setting = new ClsSetting(mainAct);
        lang = new ClsLang(mainAct);

        // If a key is missing, the JSONException skips the reads after it. For example, a missing
        // "back_url" leaves back_url null and the used login button unset, while isMerge is
        // already assigned.
        try {
            isMerge = param.getString("isMerge").equals("Y");
            back_url = param.getString("back_url");
            setting.setUsedLoginBtn(param.getString("used_login_btn"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    } // end init.


    private void kakaoLogin(){

        isKakaofirst = true; // 최초 로그인시 처리 여부

        SessionCallback sessionCallback = new SessionCallback();
        // Registered before open so the open result reaches it; the callback removes itself on
        // success and on failure.
        Session.getCurrentSession().addCallback(sessionCallback);

        // 로그인 호출
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            // Do something here on the main thread
            @Override
            public void run() {

                // doInBackground runs on a worker thread, so the session open is posted to the
                // main looper.
                Session.getCurrentSession().open(AuthType.KAKAO_TALK, mainAct);

            } // end run.

        }); // end new Handler(Looper.getMainLooper()).post

    } // end kakaoLogin.



    private void naverLogin(){

        mOAuthLoginModule = OAuthLogin.getInstance();
        // Client id and secret come from preferences under "naver" and are empty strings if they
        // were never stored.
        mOAuthLoginModule.init(mainAct,
                                preferences.getPreferences(mContext, "naver", "client_id", ""),
                                preferences.getPreferences(mContext, "naver", "client_secret", ""),
                                mContext.getResources().getString(R.string.app_name));

        mOAuthLoginModule.setMarketLinkWorking(true);


        // 오픈
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            // Do something here on the main thread
            @Override
            public void run() {

                mOAuthLoginModule.startOauthLoginActivity(mainAct, mOAuthLoginHandler);

            } // end run.

        }); // end new Handler(Looper.getMainLooper()).post

    } // end naverLogin.


    /**
     * Called by the Naver SDK when its login activity finishes; on failure nothing is loaded and
     * no message is shown.
     */
    private OAuthLoginHandler mOAuthLoginHandler = new OAuthLoginHandler() {

        @Override
        public void run(boolean success) {
            if (success) {

                try {
                    // The token goes into a query string, so it is URL-encoded; UTF-8 is always
                    // supported, so the catch below is not expected to run.
                    final String encodedAccessToken = URLEncoder.encode(mOAuthLoginModule.getAccessToken(mainAct), "UTF-8");

                    // 오픈
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        // Do something here on the main thread
                        @Override
                        public void run() {

                            // The URL is the site domain plus "/oauth?code=" plus the encoded
                            // token, followed by the getUrlstate suffix for "naver".
                            String url = dn.getSiteDomain() + "/oauth?code=" + encodedAccessToken + dn.getUrlstate(isMerge, "naver", setting.getUsedLoginBtn(), back_url);
                            mainWb.loadUrl(url);

                        } // end run.

                    }); // end new Handler(Looper.getMainLooper()).post

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }

        } // end run().
    }; // end mOAuthLoginHandler.


    private void facebookLogin(){

        // The login is started first; its result arrives through the shared callbackManager, where
        // the callback registered below receives it.
        LoginManager.getInstance().logInWithReadPermissions(mainAct, Arrays.asList("public_profile", "email"));

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                try {
                    // Builds the same URL shape as the Naver flow, with provider "facebook".
                    String url = dn.getSiteDomain() + "/oauth?code=" + loginResult.getAccessToken().getToken() + dn.getUrlstate(isMerge, "facebook", setting.getUsedLoginBtn(), back_url);
                    mainWb.loadUrl(url);
                } catch (Exception e){
                    e.printStackTrace();
                } // end try.

            } // end onSuccess.
            // A cancelled login leaves the current page unchanged.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
                e.printStackTrace();
            }
        }); // end LoginManager.getInstance().registerCallback.

    } // end facebookLogin().


    private void googleLogin(){


        dn.dnLog("e", "소셜로그인 (구글) 시작함 ");



        // Requests a server auth code for the client id stored under "google", with false so no
        // refresh-token code is forced, and also asks for the email.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(preferences.getPreferences(mContext, "google", "client_id", ""),false)
                .requestEmail()
                .build();




        // The client is built and the sign-in intent launched on the UI thread, because
        // doInBackground runs off it.
        mainAct.runOnUiThread(new Runnable() {

            public void run() {
                GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(mainAct)
                        .enableAutoManage(mainAct, onConnectionFailedListener)
                        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                        .build();


                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                // Request code 999 identifies this result when it returns to the main activity.
                mainAct.startActivityForResult(signInIntent, 999);

                // Releasing auto-management right after launch lets a later googleLogin call
                // enableAutoManage again on the same activity without clashing with the previous
                // client.
                mGoogleApiClient.stopAutoManage(mainAct);

            } // end run.

        });




    } // end googleLogin().

    /**
     * Connection failures are only logged; the user gets no message.
     */
    private GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            dn.dnLog("e","onConnectionFailed:" + connectionResult);
        }
    };


    @Override
    protected Void doInBackground(String... params) {

        // Requires at least one argument; execute() with none throws an index exception here.
        String socialLoginType = params[0];
        // An unrecognised key keeps -1, so the second switch falls to default and no login starts.
        int selSocial = -1;

        switch (socialLoginType){
            case "kakao":
                selSocial = 0;
             break;
            case "naver":
                selSocial = 1;
                break;
            case "facebook":
                selSocial = 2;
                break;
            case "google":
                selSocial = 3;
                break;
            default:
                break;
        }


        switch (selSocial) {
            case 0: // 카카오
                kakaoLogin();
                break;
            case 1: // 네이버
                naverLogin();
                break;
            case 2: // 페이스북
                facebookLogin();
                break;
            case 3: // 구글
                googleLogin();
                break;

            default:
                break;
        }



        // Returns at once; the login outcome comes through callbacks, not onPostExecute.
        return null;

    } // end doInBackground.



    /**
     * Receives the Kakao session open result and exchanges the session's refresh token for an
     * access token.
     */
    private class SessionCallback implements ISessionCallback {

        @Override
        public void onSessionOpened() {
            Session.getCurrentSession().removeCallback(this);

            if(isKakaofirst){

                isKakaofirst = false;

                HashMap<String, String> params = new HashMap<>();
                // A refresh_token grant, with the "rest_api" key from Kakao preferences sent as
                // client_id.
                params.put("grant_type", "refresh_token");
                params.put("client_id", preferences.getPreferences(mContext, "kakao", "rest_api", ""));
                params.put("refresh_token", Session.getCurrentSession().getRefreshToken());

                // only the parameter names are logged, the values hold credentials
                dn.dnLog("e", params.keySet().toString());

                DnVolleyRequest kakaoTokenRequest = new DnVolleyRequest(Request.Method.POST, "https://kauth.kakao.com/oauth/token", params,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                // only the field names are logged, the values hold tokens
                                dn.dnLog("e", "" + response.names());
                                try {
                                    // A response without "access_token" throws JSONException,
                                    // which is printed, and no page is loaded.
                                    String url = dn.getSiteDomain() + "/oauth?code=" + response.getString("access_token") + dn.getUrlstate(isMerge, "kakao", setting.getUsedLoginBtn(), back_url);
                                    //WebView
                                    mainWb.loadUrl(url);


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        },  new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {

                        e.printStackTrace();
                        dn.dnLog("e", e.getLocalizedMessage() + "");
                        dn.dnLog("e", e.getMessage() + "");
                        // A failed token request shows the localised social login error toast.
                        Toast.makeText(mainAct, lang.getLang("social_login_error"), Toast.LENGTH_SHORT).show();

                    }
                });

                // Volley delivers the listeners on the main thread, so loadUrl in onResponse runs
                // on the UI thread.
                DnVolleySingleton.getInstance(mainAct).getRequestQueue().add(kakaoTokenRequest);

            } // end if.

        } // end onSessionOpened.

        @Override
        public void onSessionOpenFailed(KakaoException e) {
            // Removed on failure as well, so a later kakaoLogin registers a fresh callback.
            Session.getCurrentSession().removeCallback(this);

            // Any exception raised while showing or logging the error is caught so the failure
            // path cannot crash.
            try {
                Toast.makeText(mainAct, lang.getLang("social_login_error"), Toast.LENGTH_SHORT).show();
                dn.dnLog("e", e.getErrorType().toString());
                dn.dnLog("e", e.getMessage());

            } catch (Exception ex){
                ex.printStackTrace();
            }
        }

    } // end SessionCallback


}
