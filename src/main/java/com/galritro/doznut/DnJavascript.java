/*
 * Exposes methods that the page in the main WebView calls from JavaScript through the
 * @JavascriptInterface bridge, and forwards each call to app helpers: photo picking, login state
 * and tab icon, icon badge count, keyboard, location and social login. Location is asynchronous:
 * getLocationData registers this object as the callback, and locationResult pushes the coordinates
 * back into the page.
 */
package com.galritro.doznut;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class DnJavascript implements LocationScriptResult {
    private Context mContext;
    private ClsDn dn = null;
    private ClsDnApi dnApi = null;
    private ClsPreferences preferences;
    private ActMain main = null;
    private ClsSetting setting = null;

    /**
     * main is taken from ActMain's static field, which must be set before the bridge is created.
     * openPostAlbum also casts the given context to ActMain.
     */
    DnJavascript(Context mCon) {

        mContext = mCon;

        if (dn == null) {
            dn = new ClsDn(mContext);
        }

        if (main == null) {
            main = (ActMain) ActMain.mainAct;
        }

        if (dnApi == null) {
            dnApi = new ClsDnApi(mContext);
        }

        if (setting == null) {
            setting = new ClsSetting(mContext);
        }

        if (preferences == null) {
            preferences = new ClsPreferences();
        }
    }

    @JavascriptInterface
    public void openPostAlbum() {
        dn.dnLog("d", "openPostAlbum");
        dn.showSelCameraAlbumDialog((ActMain) mContext, "post");
    }

    /**
     * A loginImg of "Y" leaves the tab icon alone. Any other value is treated as an image path:
     * one without "http" is prefixed with the API URL, and the image is then loaded into the tab
     * button registered as "my".
     */
    @JavascriptInterface
    public void checkLogin(String memberCode, String loginImg) {
        if (!loginImg.equals("Y") && setting.isUseLogin()) {
            if (!loginImg.contains("http")) {
                loginImg = dn.getApiUrl() + loginImg;
            }

            try {
                int button_idx = Include_Tabbar.include_Tabbar.tabTagList.getInt("my");
                new ClsDn.NetworkImageBitmapReturn(Include_Tabbar.include_Tabbar, "change", button_idx).execute(loginImg);
            } catch (JSONException e) {
                dn.dnLog("e", e.getMessage());
            }
        }

        // An empty member code, or the text "undefined", marks the user as logged out. Any other
        // code logs in through the API, but only when not already logged in.
        if (memberCode.equals("") || memberCode.equals("undefined")) {
            setting.setLoginStatus("N");
        } else {
            if (!setting.getLoginStatus()) {
                dnApi.setLogin(memberCode);
            }
        }
    }

    @JavascriptInterface
    public void updateIconBadge(int msgCnt, String type) {
        dn.updateIconBadge(type, mContext, msgCnt);
    }

    @JavascriptInterface
    public void hideKeyboard() {
        dn.hideKeyboard();
    }

    @JavascriptInterface
    public void showKeyboard() {
        dn.showKeyboard();
    }

    @JavascriptInterface
    public void dialogClose() {
        ((ActMain) ActMain.mainAct).actionKeyDown();
    }

    @JavascriptInterface
    public void getLocationData() {
        dn.setLocationInterface(this);
        dn.getLocation();
    }

    /**
     * Called once a position is available. The numbers are inserted as quoted strings, for example
     * '37.5'.
     */
    @Override
    public void locationResult(double lat, double lng) {
        ActMain.mainWb.loadUrl("javascript:MAP.setAndroidLocationData('" + lat + "', '" + lng + "')");
    }

    /**
     * dat is a JSON object whose "type" selects one of four login types. An unknown type leaves
     * socialFlag at -1, so nothing runs. A missing key makes getString throw a JSONException,
     * which is caught below.
     */
    @JavascriptInterface
    public void appSocialLogin(String dat) {
        try {
            JSONObject jsonData = new JSONObject(dat);
            dn.dnLog("e", jsonData.optString("type"));
            SocailLoginClass SLC = new SocailLoginClass(mContext, jsonData);
            String loginType = jsonData.getString("type");
            int socialFlag = -1;

            switch (loginType) {
                case "kakao":
                    socialFlag = 0;
                    break;
                case "naver":
                    socialFlag = 1;
                    break;
                case "google":
                    socialFlag = 2;
                    break;
                case "facebook":
                    socialFlag = 3;
                    break;
            }

            switch (socialFlag) {
                // 카카오 로그인
                case 0:
                    preferences.setPreferences(mContext, "kakao", "rest_api", jsonData.getString("rest_api"));
                    SLC.execute("kakao");
                    break;
                // 네이버 로그인
                case 1:
                    preferences.setPreferences(mContext, "naver", "client_id", jsonData.getString("client_id"));
                    preferences.setPreferences(mContext, "naver", "client_secret", jsonData.getString("client_secret"));
                    SLC.execute("naver");
                    break;
                // 구글 로그인
                case 2:
                    preferences.setPreferences(mContext, "google", "client_id", jsonData.getString("client_id"));
                    preferences.setPreferences(mContext, "google", "client_secret", jsonData.getString("client_secret"));
                    // The third type also stores a return URL and a merge flag ("Y" gives true) on
                    // the main activity.
                    main.backURL = jsonData.getString("back_url");
                    main.isMerge = jsonData.getString("isMerge").equals("Y");
                    SLC.execute("google");
                    break;
                // 페이스북 로그인
                case 3:
                    SLC.execute("facebook");
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Bridge methods run off the UI thread, so the toast is posted to it.
            main.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(mContext, new ClsLang(mContext).getLang("social_login_error"), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
