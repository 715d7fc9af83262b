/*
 * Wraps the app's server endpoints. Each public method builds a POST to a path under ApiUrl, fills
 * parameters from the site_code string resource, ClsSetting values and device data, and queues it
 * on the shared Volley queue from DnVolleySingleton. Replies are written back into settings,
 * preferences, the icon badge or the main activity. initAppInfo starts a chain: on a SUCCESS reply
 * it stores app settings and builds the tab bar, then calls checkPushLogSwitch, main.checkFCM and
 * setSiteDomain, and setSiteDomain moves the main activity to step 2. getPushCnt and imgDownload
 * block their caller for up to 20 seconds, the launch-image methods keep a PNG per site code in
 * the cache folder, and two AsyncTasks upload images as multipart posts.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.collection.LruCache;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.RequestFuture;
import com.belvatix.doznut.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import volley.DnVolleyRequest;
import volley.DnVolleySingleton;
import volley.DoVolleyErrorListener;

public class ClsDnApi {
    /**
     * Shared by every request and helper built in the constructor. setSiteDomain's error path and
     * actionStartImage cast it to Activity, so those paths need the constructor to receive an
     * Activity, or they throw ClassCastException.
     */
    private Context dnApiCon = null;

    private ClsDn dn = null;
    private ClsSetting setting = null;
    private ClsLang lang = null;
    private ClsImageUtil imageUtil = null;
    /**
     * Base for every endpoint URL; each method appends its own path, such as
     * "/android/set_fcm_id.cm". It is filled once in the constructor from dn.getApiUrl().
     */
    private String ApiUrl = "";

    /**
     * Read once from the static ActMain.mainAct at construction, so a later change to that static
     * is not seen by this instance. It is used for initMainStep, checkFCM, the tab bar and toasts.
     */
    private ActMain main;

    /**
     * Builds the helpers in order, because ClsDn must exist before ApiUrl can be read from it.
     * Every helper receives the same context.
     */
    public ClsDnApi(Context con) {
      if(null == dnApiCon)
    	  dnApiCon = con; 
      if(null == dn)
    	  dn = new ClsDn(dnApiCon); 
      if(null == imageUtil)
          imageUtil = new ClsImageUtil(dnApiCon); 
      if(null == setting)
          setting = new ClsSetting(dnApiCon);
      if(null == lang) {
          lang = new ClsLang(dnApiCon);
      }

      if("".contentEquals(ApiUrl)) {
          ApiUrl = dn.getApiUrl();
      }

      main = (ActMain)ActMain.mainAct;

    }

    /**
     * Called only from initAppInfo's success path, so it runs after the unit code has been stored.
     * site_code is sent only when the resource has text; unit_code and s_code are always sent.
     */
    private void setSiteDomain(){
        dn.dnLog("d", "start");

        dn.dnLog("d", "doamin ==========================");

        String url = ApiUrl + "/android/get_site_domain.cm";
        String sCode = dn.createSecurityCode();
        String siteCode = dnApiCon.getString(R.string.site_code);
        String unitCode = setting.getUnitCode();

        HashMap params = new HashMap();
        if(!TextUtils.isEmpty(siteCode) || !siteCode.equals("")) {
            params.put("site_code", siteCode);
        }
        params.put("unit_code", unitCode);
        params.put("s_code", sCode);

        // Each reply key is handled on its own. A missing or null key leaves the earlier stored
        // value untouched, and initMainStep(2) runs only when site_domain is present.
        DnVolleyRequest req = new DnVolleyRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject jo) {

                try {
                    dn.dnLog("e", jo.toString());

                    if (jo.length() > 0 && !jo.isNull("site_domain")) {
                        ClsPreferences p = new ClsPreferences();
                        // Saved under preference file "appData", key "siteDomain", before the main
                        // activity is moved to step 2, so step 2 can already read it.
                        p.setPreferences(dnApiCon, "appData", "siteDomain", jo.getString("site_domain"));

                        main.initMainStep(2);
                    }

                    //개인화 모드 도메인 리스트
                    if (jo.length() > 0 && !jo.isNull("domain_list")) {
                        // The array is stored as its JSON text, for example ["a.com","b.com"]. If
                        // the key holds something other than an array, getJSONArray throws
                        // JSONException, and the lists after this one are not stored.
                        JSONArray jsonArr = jo.getJSONArray("domain_list");
                        dn.dnLog("d", jsonArr.toString());
                        setting.setPersonalDomainList(jsonArr.toString());
                    }

                    // 내부 이동 도메인 리스트
                    if (jo.length() > 0 && !jo.isNull("local_move_domain_list")) {
                        JSONArray jsonArr = jo.getJSONArray("local_move_domain_list");
                        dn.dnLog("d", jsonArr.toString());
                        setting.setLocalMoveDomainList(jsonArr.toString());
                    }

                    // 공유 이동 도메인 리스트
                    if (jo.length() > 0 && !jo.isNull("share_move_domain_list")) {
                        JSONArray jsonArr = jo.getJSONArray("share_move_domain_list");
                        dn.dnLog("d", jsonArr.toString());
                        setting.setShareMoveDomainList(jsonArr.toString());
                    }

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new DoVolleyErrorListener(this){
            @Override
            public void onErrorResponse(VolleyError error) {
                // Attaches the request URL to the error as a suppressed Throwable before handing
                // it to the base listener, so the failing endpoint travels with the error.
                Throwable aThrowable = new Throwable(url);
                error.addSuppressed(aThrowable);
                super.onErrorResponse(error);
                dn.dnLog("d", error.toString());
                ClsLang lang = new ClsLang(dnApiCon);
                // After the network-error toast the context is finished as an Activity, so a
                // failed site-domain lookup closes the screen that started the chain.
                dn.showToast(dnApiCon, lang.getLang("network_error"));
                ((Activity)dnApiCon).finish();
            }
        });
        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(req);
    }

    /**
     * Sends the read mark and returns at once. The returned value comes from
     * dn.checkPersonalDomain on data's "pushUrl" and does not wait for the request. data must hold
     * "alarmIdx" and "pushUrl"; a missing key passes null.
     */
    public String pushRead(HashMap<String, String> data){
        String url = ApiUrl + "/android/set_fcm_push_read.cm";

        HashMap<String, String> params = new HashMap();
        params.put("site_code", dnApiCon.getString(R.string.site_code));
        params.put("unit_code", setting.getUnitCode());
        params.put("device_code", setting.getDeviceCode());
        params.put("push_idx", data.get("alarmIdx"));

        DnVolleyRequest req = new DnVolleyRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject jo) {

                try {
                    // The badge is updated from the server's count, not from a local decrement. A
                    // reply without push_cnt throws JSONException, which is caught, and the badge
                    // is left unchanged.
                    dn.updateIconBadge("alarm", dnApiCon, jo.getInt("push_cnt"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new DoVolleyErrorListener(this){
            @Override
            public void onErrorResponse(VolleyError error) {
                Throwable aThrowable = new Throwable(url);
                error.addSuppressed(aThrowable);
                super.onErrorResponse(error);
                dn.dnLog("d", error.toString());
            }
        });
        // The request is only queued here; its reply arrives later on Volley's delivery thread,
        // after this method has returned.
        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(req);

        // push url 에서 연결된 도메인 이외의 도메인은 예외 처리 함
        return dn.checkPersonalDomain(data.get("pushUrl"));
    }

    /**
     * Reports an error record. obj must carry "type", "error_log" and "use_commnet" as keys.
     */
    public void setError(JSONObject obj){
        String url = ApiUrl + "/android/set_error.cm";

        HashMap params = new HashMap();

        // All puts share one try. The device and package fields come first, so they are still sent
        // when a key is missing from obj; the put that throws and every put after it are skipped,
        // and the request goes out with what was filled.
        try {
            params.put("site_code", dnApiCon.getString(R.string.site_code));
            params.put("app_name", dnApiCon.getString(R.string.app_name));
            params.put("package_name", dn.getPackageInfo().packageName);
            params.put("app_version_code", dn.getPackageInfo().versionCode + "");
            params.put("android_version", dn.getDeviceInfo().get("version"));
            params.put("phone_model", dn.getDeviceInfo().get("model"));
            params.put("manufacturer", dn.getDeviceInfo().get("manufacturer"));
            params.put("product", dn.getDeviceInfo().get("product"));
            // Client-side time in minute precision, in the "yyyy-MM-dd HH:mm" pattern.
            params.put("use_crash_date", dn.getDate("yyyy-MM-dd HH:mm"));
            params.put("type", obj.getString("type"));
            params.put("error_log", obj.getString("error_log"));
            params.put("use_commnet", obj.getString("use_commnet"));
        }catch(Exception e){
            e.printStackTrace();
        }

        DnVolleyRequest req = new DnVolleyRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject jo) {
                dn.dnLog("e", jo.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dn.dnLog("d", error.toString());
            }
        });
        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(req);

    }

    /**
     * Registers the messaging token together with the stored unique ID as device_serial. The reply
     * is only logged; nothing is stored from it.
     */
    public void setFcmId(final String fcmId){
        String url = ApiUrl + "/android/set_fcm_id.cm";
        HashMap params = new HashMap();
        params.put("site_code", dnApiCon.getString(R.string.site_code));
        params.put("fcm_id", fcmId);
        params.put("device_serial", setting.getUniqueID());

        DnVolleyRequest req = new DnVolleyRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject jo) {

                try {

                    dn.dnLog("i", jo.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new DoVolleyErrorListener(this){
            @Override
            public void onErrorResponse(VolleyError error) {
                Throwable aThrowable = new Throwable(url);
                error.addSuppressed(aThrowable);
                super.onErrorResponse(error);
                dn.dnLog("i", error.toString());
            }
        });
        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(req);
    }


    /**
     * Reports that a push with the given alarm_idx reached this device. The reply is logged only
     * when msg is SUCCESS; any other msg is ignored without error.
     */
    public void pushReceiveComplete(String alarmIdx){
        String url = ApiUrl + "/android/set_push_log.cm";

        HashMap<String, String> params = new HashMap();

        params.put("alarm_idx",alarmIdx);
        params.put("site_code", dnApiCon.getString(R.string.site_code));
        params.put("device_code", setting.getDeviceCode());


        DnVolleyRequest req = new DnVolleyRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject jo) {

                try {

                    if("SUCCESS".contentEquals(jo.getString("msg"))) {
                        dn.dnLog("i", jo.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new DoVolleyErrorListener(this){
            @Override
            public void onErrorResponse(VolleyError error) {
                Throwable aThrowable = new Throwable(url);
                error.addSuppressed(aThrowable);
                super.onErrorResponse(error);

                dn.dnLog("i", error.toString());
                Toast.makeText(main, "", Toast.LENGTH_SHORT).show();
            }
        });
        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(req);
    }

    /**
     * Sends device, app and language details together with the stored lang_version and
     * device_code, so the server can tell whether to return new language data or a new device
     * code. The language code is upper-cased, for example "ko" becomes "KO".
     */
    public void initAppInfo(final String uniqueID){
        String url = ApiUrl + "/android/init_app_info.cm";
        String sCode = dn.createSecurityCode();

        HashMap deviceInfoData = dn.getDeviceInfo();

        HashMap params = new HashMap();
        params.put("site_code", dnApiCon.getString(R.string.site_code));
        params.put("language", dn.getDeviceLanguage().toUpperCase());
        params.put("device_type", "android");
        params.put("device_serial", uniqueID);
        params.put("device_manufacturer", deviceInfoData.get("manufacturer"));
        params.put("device_model", deviceInfoData.get("model"));
        params.put("app_version", dn.getPackageInfo().versionCode + "");
        params.put("version_string", dn.getPackageInfo().versionName);
        params.put("system_version", deviceInfoData.get("version"));
        params.put("s_code", sCode);
        params.put("lang_version", setting.getLangVersion());
        params.put("device_code", setting.getDeviceCode());

        DnVolleyRequest req = new DnVolleyRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject jo) {

                try {

                    // Only a SUCCESS reply updates settings; INSPECTION shows the maintenance
                    // dialog, and any other msg does nothing. The keys read with getString and
                    // getBoolean here are required: if one is missing, JSONException skips every
                    // later step, including checkPushLogSwitch, checkFCM and setSiteDomain.
                    if("SUCCESS".contentEquals(jo.getString("msg"))) {
                        dn.dnLog("i", jo.toString());

                        /*
                        App_info Data
                        */
                        // 브랜드 컬러 setting
                        setting.setBrandColor(jo.getString("brand_color"));

                        // 상태바 브랜드컬러 사용 여부
                        setting.setUseBrandColorInStatusBar(jo.getString("use_brand_color_in_status_bar"));

                        // 언어 코드
                        setting.setUnitCode(jo.getString("unit_code"));

                        // 복사 방지 설정
                        setting.setCopyProtection(jo.getString("copy_protection"));

                        //단말 고유 번호
                        setting.setUniqueID(uniqueID);

                        // The server boolean is kept as "Y" or "N". The language check that
                        // follows uses contains, so a stored value that already includes the
                        // server code, such as "KO" against "ko", is not rewritten.
                        if(jo.getBoolean("isSitelogin"))
                            setting.setUseLogin("Y");
                        else
                            setting.setUseLogin("N");

                        //언어 정보
                        if (!setting.getLanguage().contains(jo.getString("language").toUpperCase()))
                            setting.setLanguage(jo.getString("language").toUpperCase());

                        // Device_code
                        if (!jo.isNull("device_code"))
                            setting.setDeviceCode(jo.getString("device_code"));

                        // 푸시 카운트
                        if (!jo.isNull("push_cnt"))
                            dn.updateIconBadge("alarm", dnApiCon, jo.getInt("push_cnt"));

                        //HashKey
                        if (!jo.isNull("native_hash_key")) {
                            // Stored through dn.setting, the field setHashKey later reads, rather
                            // than through this class's own setting field.
                            String nativeHashKey = jo.getString("native_hash_key");
                            dn.setting.setNativeHashKey(nativeHashKey);
                        }

                        /*
                        Tabbar Data
                         */
                        if(!jo.isNull("tabbar_data")){
                            // The tab bar is built only for a non-empty object, and it is handed
                            // main, so main must be set by then.
                            if (jo.getJSONObject("tabbar_data").length() != 0) {
                                // 탭바 세팅
                                Include_Tabbar tabbarInclude = new Include_Tabbar(main, jo.getJSONObject("tabbar_data"));
                                tabbarInclude.view();
                            }
                        }
                        /*
                        langData
                         */
                        if(!jo.isNull("lang_data") && !jo.isNull("lang_version")){
                            // Language data is applied only when both keys exist and the versions
                            // differ. For example, stored "3" and server "4" call setLang; equal
                            // strings skip it.
                            String serverLangVersion = jo.getString("lang_version");
                            if (!serverLangVersion.equals(setting.getLangVersion()))
                                lang.setLang(serverLangVersion, jo.getJSONObject("lang_data"));
                        }

                        // 푸시 로그 스위치 정보
                        checkPushLogSwitch();

                        // FCM 메세징 시작
                        main.checkFCM();

                        // site의 통합 도메인 정보 저장.
                        setSiteDomain();

                    }else if("INSPECTION".contentEquals(jo.getString("msg"))){

                        // end_date and content are required; if either is missing, JSONException
                        // is caught and no dialog appears. Being non-cancelable, the dialog cannot
                        // be dismissed with back or an outside touch.
                        InspectionDialog inspectionDg = new InspectionDialog(dnApiCon, jo.getString("end_date"), jo.getString("content"));
                        inspectionDg.setCancelable(false);
                        inspectionDg.getWindow().setGravity(Gravity.CENTER);
                        inspectionDg.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new DoVolleyErrorListener(this){
            @Override
            public void onErrorResponse(VolleyError error) {
                Throwable aThrowable = new Throwable(url);
                error.addSuppressed(aThrowable);
                super.onErrorResponse(error);
                dn.dnLog("i", error.toString());
            }
        });
        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(req);
    }

    /**
     * Fetches two server switches for push logging and stores each as "Y" or "N". It is called
     * from initAppInfo after the other settings are saved.
     */
    public void checkPushLogSwitch(){

        String url = ApiUrl + "/android/check_push_log_switch.cm";

        HashMap<String, String> params = new HashMap();
        params.put("site_code", dnApiCon.getString(R.string.site_code));


        DnVolleyRequest req = new DnVolleyRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject jo) {

                try {

                    if("SUCCESS".contentEquals(jo.getString("msg"))) {
                        dn.dnLog("i", jo.toString());

                        // all_push_log is read first. If it is missing, the exception also skips
                        // site_push_log, so both keep their previous values.
                        if(jo.getBoolean("all_push_log"))
                            setting.setAllPushLog("Y");
                        else
                            setting.setAllPushLog("N");

                        if(jo.getBoolean("site_push_log"))
                            setting.setSitePushLog("Y");
                        else
                            setting.setSitePushLog("N");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new DoVolleyErrorListener(this){
            @Override
            public void onErrorResponse(VolleyError error) {
                Throwable aThrowable = new Throwable(url);
                error.addSuppressed(aThrowable);
                super.onErrorResponse(error);
                dn.dnLog("i", error.toString());
            }
        });
        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(req);
    }

    /**
     * Blocks the calling thread until the reply or 20 seconds pass. The result stays 0 on
     * interruption, failure, timeout, a missing push_cnt or a non-numeric value.
     */
    public int getPushCnt(String fcmToken){
        String url = ApiUrl + "/android/get_fcm_push_cnt.cm";

        String sCode = dn.createSecurityCode();

        HashMap<String, String> params = new HashMap();
        params.put("site_code", dnApiCon.getString(R.string.site_code));
        params.put("unit_code", setting.getUnitCode());
        params.put("fcm_token", fcmToken);
        params.put("s_code", sCode);

        int pushCnt = 0;

        RequestFuture<JSONObject> future = RequestFuture.newFuture();

        // The future is passed as the success listener, so get receives the JSONObject Volley
        // delivers, while errors go to the DoVolleyErrorListener below.
        DnVolleyRequest req = new DnVolleyRequest(Request.Method.POST, url, params, future, new DoVolleyErrorListener(this){
            @Override
            public void onErrorResponse(VolleyError error) {
                Throwable aThrowable = new Throwable(url);
                error.addSuppressed(aThrowable);
                super.onErrorResponse(error);
                dn.dnLog("d", error.toString());
            }
        });
        // Giving the future the queued request lets a cancel on the future cancel the request too.
        future.setRequest(DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(req));

        try {
            JSONObject response = future.get(20, TimeUnit.SECONDS); // this will block

            if (response.length() > 0 && !response.isNull("push_cnt")) {
                // Reading through getString accepts both a JSON number and a numeric string, for
                // example 7 or "7" both give 7; "seven" throws NumberFormatException and is
                // caught.
                pushCnt = Integer.valueOf(response.getString("push_cnt"));
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        dn.dnLog("d", "pushCnt : " + pushCnt);

        return pushCnt;
    }

    /**
     * Asks the server for the launch image settings and then shows the image. isReCreateLaunchImg
     * "Y" forces a fresh download even when the URL is unchanged and the cached file exists.
     */
    public void getLaunchImg(final NetworkImageView imageView, final String isReCreateLaunchImg){
        String url = ApiUrl + "/android/get_launch_img.cm";

        HashMap params = new HashMap();
        params.put("site_code", dnApiCon.getString(R.string.site_code));
        params.put("unit_code", setting.getUnitCode());
        params.put("s_code", dn.createSecurityCode());

        DnVolleyRequest req = new DnVolleyRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject jo) {
                String imgUrl = "";
                String isUseLaunchImg = "N";
                String isImgChanged = "N";
                // The cache file name is the site code plus "_launchImg.png" in
                // dn.getCacheFolder(). The same path is used in actionStartImage and
                // launchImgDownload.
                File fileLaunch = new File(dn.getCacheFolder() + dnApiCon.getString(R.string.site_code) + "_launchImg.png");

                try {
                    if ("SUCCESS".contentEquals(jo.getString("msg"))) {
                       //런치 이미지 변경 여부 확인
                        if (!jo.isNull("launch_img_url")) {
                            imgUrl = jo.getString("launch_img_url");
                            String oldImgUrl = setting.getLaunchImgUrl();
                            dn.dnLog("d", "new : " + imgUrl);
                            dn.dnLog("d", "old : " + oldImgUrl);
                            // The new URL is saved as soon as it differs, before any download. If
                            // the download then fails, the next call sees no change, but a missing
                            // cache file still forces a download through exists().
                            if(!imgUrl.contentEquals(oldImgUrl)) {
                                setting.setLaunchImgUrl(imgUrl);
                                isImgChanged = "Y";
                            }
                        }

                        // 런치 이미지 사용 여부
                        if (!jo.isNull("use_launch_img")) {
                            isUseLaunchImg = jo.getString("use_launch_img");
                        }
                    }

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // isUseLaunchImg stays "N" when the reply lacks the key, is not SUCCESS or fails
                // to parse, so dn.showLoading runs instead of any image work.
                if("Y".contentEquals(isUseLaunchImg)) {
                    final String tempLaunchImgUrl = imgUrl;
                    // Download when any of three holds: the URL changed, a re-create was asked
                    // for, or the file is missing. Same URL, file present and "N" gives false, so
                    // the cached PNG is shown.
                    final boolean isImageDown = ("Y".contentEquals(isImgChanged) || "Y".contentEquals(isReCreateLaunchImg) || !fileLaunch.exists()) ? true : false;

                    // This request only checks that the URL answers. The bitmap it returns is not
                    // used, and on success actionStartImage loads or reads the image itself.
                    ImageRequest request = new ImageRequest(imgUrl,
                            new Response.Listener<Bitmap>() {
                                @Override
                                public void onResponse(Bitmap bitmap) {

                                    actionStartImage(imageView, tempLaunchImgUrl, isImageDown);

                                }
                            }, 0, 0, null, new DoVolleyErrorListener(ClsDnApi.this){
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            Throwable aThrowable = new Throwable(tempLaunchImgUrl);
                            error.addSuppressed(aThrowable);
                            super.onErrorResponse(error);
                            if(tempLaunchImgUrl.contains("http://")){
                                actionStartImage(imageView, tempLaunchImgUrl.replace("http://", "https://"), isImageDown);
                            }else if(tempLaunchImgUrl.contains("https://")){
                                actionStartImage(imageView, tempLaunchImgUrl.replace("https://", "http://"), isImageDown);
                            }else {
                                actionStartImage(imageView, tempLaunchImgUrl, isImageDown);
                            }
                        }

            });
                    DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(request);
                }else{

                    dn.showLoading();
                }
            }
        }, new DoVolleyErrorListener(this){
            @Override
            public void onErrorResponse(VolleyError error) {
                Throwable aThrowable = new Throwable(url);
                error.addSuppressed(aThrowable);
                super.onErrorResponse(error);
                dn.dnLog("d", error.toString());
            }
        });
        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(req);
    }

    /**
     * With isDown true it shows the image from the network and saves a copy to the cache file.
     * Otherwise it decodes the cached file and uses it as the view's background.
     */
    private void actionStartImage(final NetworkImageView imageView, String imgUrl, boolean isDown){
        if(isDown) {

            // A new ImageLoader and cache are built on each call, so nothing is shared between
            // launches.
            imageView.setImageUrl(imgUrl, new com.android.volley.toolbox.ImageLoader(DnVolleySingleton.getInstance(dnApiCon).getRequestQueue(), new com.android.volley.toolbox.ImageLoader.ImageCache() {
                // LruCache with the default sizeOf counts entries, so at most 10 bitmaps are held,
                // whatever their byte size.
                private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(10);

                public void putBitmap(String url, Bitmap bitmap) {
                    mCache.put(url, bitmap);
                }

                public Bitmap getBitmap(String url) {
                    return mCache.get(url);
                }
            }));
            imageView.setVisibility(View.VISIBLE);
            // The image is requested a second time, for the file, separately from what
            // NetworkImageView loads for display.
            launchImgDownload(imgUrl);
        }else{
            // The new thread only posts back to the UI thread, so the file decode in the Runnable
            // runs on the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ((Activity)dnApiCon).runOnUiThread(new Runnable() {

                        @Override
                        public void run()
                        {

                            Bitmap launchBitmap = BitmapFactory.decodeFile(dn.getCacheFolder() + dnApiCon.getString(R.string.site_code) + "_launchImg.png");

                            // decodeFile returns null for a missing or unreadable file. That case
                            // calls getLaunchImg with "Y", which forces a download and shows the
                            // image on the network path.
                            if(launchBitmap == null) {
                                getLaunchImg(imageView, "Y");
                            }else{
                                BitmapDrawable launchDrawable = new BitmapDrawable(dnApiCon.getResources(), launchBitmap);
                                // Before Jelly Bean only setBackgroundDrawable exists. Either way
                                // the cached image is set as the background, not as the view's
                                // image source.
                                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                    imageView.setBackgroundDrawable(launchDrawable);
                                } else {
                                    imageView.setBackground(launchDrawable);
                                }
                                imageView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Saves the fetched bitmap as the site's launch PNG, overwriting the earlier file. There is no
     * error listener, so a failed fetch leaves the old file as it was.
     */
    private void launchImgDownload(String imgUrl){
        ImageRequest req = new ImageRequest(imgUrl,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        final File fileCreate = new File(dn.getCacheFolder() + dnApiCon.getString(R.string.site_code) + "_launchImg.png");
                        try{
                            FileOutputStream out = new FileOutputStream(fileCreate);
                            // PNG is lossless, so the quality argument 100 does not change the
                            // output.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.close();

                            dn.mediaScan(fileCreate);
                        }catch(IOException e){
                            e.printStackTrace();
                        }
                    }
                }, 0, 0, null, null);
        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(req);
    }

    /**
     * Blocks the caller for up to 20 seconds and returns the decoded bitmap, or null on
     * interruption, failure or timeout. Width and height 0 ask for the image at full size.
     */
    public Bitmap imgDownload(String imgUrl) {
        dn.dnLog("e", imgUrl);
        Bitmap bitmap = null;

        RequestFuture<Bitmap> future = RequestFuture.newFuture();

        ImageRequest req = new ImageRequest(imgUrl, future, 0, 0, null, null);
        // Linking the future to the queued request lets a cancel on the future reach the request.
        future.setRequest(DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(req));

            try {
                bitmap = future.get(20, TimeUnit.SECONDS); // this will block
            } catch (InterruptedException e) {
                e.printStackTrace();
                dn.dnLog("e", "error1 : " + e.getMessage());
            } catch (ExecutionException e) {
                e.printStackTrace();
                dn.dnLog("e", "error2 : " + e.getMessage());
            } catch (NumberFormatException e) {
                e.printStackTrace();
                dn.dnLog("e", "error3 : " + e.getMessage());
            } catch (TimeoutException e) {
                e.printStackTrace();
                dn.dnLog("e", "error4 : " + e.getMessage());
            }
        dn.dnLog("e", "push img - 7");



        return bitmap;
    }

    /**
     * Registers the member login with the stored device code. The login status becomes "Y" on any
     * reply, whatever its content; only a network error shows the error toast.
     */
    public void setLogin(final String memberCode){
        String url = ApiUrl + "/android/set_login2.cm";
        final String sCode = dn.createSecurityCode();
        final String deviceCode = setting.getDeviceCode();

        HashMap<String, String> params = new HashMap();
        params.put("site_code", dnApiCon.getString(R.string.site_code));
        params.put("unit_code", setting.getUnitCode());
        params.put("s_code", sCode);
        params.put("member_code", memberCode);
        params.put("device_code", deviceCode);

        DnVolleyRequest req = new DnVolleyRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject jo) {

                dn.dnLog("e", jo.toString());

                setting.setLoginStatus("Y");

            }
        }, new DoVolleyErrorListener(this){
            @Override
            public void onErrorResponse(VolleyError error) {
                Throwable aThrowable = new Throwable(url);
                error.addSuppressed(aThrowable);
                super.onErrorResponse(error);
                dn.dnLog("d", error.toString());
                ClsLang lang = new ClsLang(dnApiCon);
                dn.showToast(dnApiCon, lang.getLang("network_error"));
            }
        });
        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(req);
    }

    /**
     * Runs the profile upload off the UI thread. fileName is the local path of the source image.
     */
    public void setProfileImgeUpload(String fileName){
        new setProfileImgeUploadTask().execute(fileName);
    }

    /**
     * An empty list starts no task. The whole list travels as the first varargs element.
     */
    public void postImgeMultUpload(ArrayList<String> arrImageList){
        if(arrImageList.size() > 0)
            new postImgeMultUploadTask().execute(arrImageList);
    }

    /**
     * Uploads each image in its own multipart request, in list order, and passes each reply to the
     * main activity. The site and unit codes are read on the UI thread in onPreExecute before the
     * background work starts.
     */
    private class postImgeMultUploadTask extends AsyncTask< ArrayList<String>, Void, String> {

        String siteCode = "";
        String unitCode = "";
        String uploadPath = "";

        ActMain mainAct = null;
        ActAlbumListSub albumListSub = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            siteCode = dnApiCon.getString(R.string.site_code);
            unitCode = setting.getUnitCode();

            if(mainAct == null)
                mainAct = (ActMain)ActMain.mainAct;

            if(albumListSub == null)
                albumListSub = ActAlbumListSub.albumListSubAct;
        }

        @Override
        protected String doInBackground(ArrayList<String>... imagePathLists) {

            // One s_code is created per batch and sent with every image in it.
            String sCode =dn.createSecurityCode();
            String result = "";
            ArrayList<String> arrImgList = imagePathLists[0];

            if(arrImgList.size() > 0) {
                for (int i = 0; i < arrImgList.size(); i++) {
                    String imgpath = arrImgList.get(i);

                    // gif 파일은 복사본을 만들지 않고 원본을 올림
                    if(imgpath.contains(".gif")){
                        uploadPath = imgpath;
                    }else {
                        uploadPath = imageUtil.copyImg(imgpath, dn.getCacheFolder());
                    }
                    dn.dnLog("d", imgpath);

                    String upLoadServerUri = ApiUrl + "/android/post_img_upload.cm";
                    File sourceFile = new File(uploadPath);

                    // The boundary comes from the current time, so each request gets its own
                    // separator, such as "-------------" followed by the millisecond count.
                    final String boundary = "-------------" + System.currentTimeMillis();

                    MultipartEntityBuilder mpBuilder = MultipartEntityBuilder.create();
                    mpBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

                    mpBuilder.setCharset(Charset.forName("UTF-8"));


                    mpBuilder.setBoundary(boundary);

                    // 파일을 첨부합니다.
                    mpBuilder.addPart("post_images", new FileBody(sourceFile));

                    // 일반 텍스트를 전송합니다.
                    String isLast = i == arrImgList.size() - 1 ? "Y" : "N";
                    mpBuilder.addTextBody("is_last", isLast);
                    mpBuilder.addTextBody("temp", "Y");
                    mpBuilder.addTextBody("site_code", siteCode);
                    mpBuilder.addTextBody("unit_code", unitCode);
                    mpBuilder.addTextBody("s_code", sCode);
                    mpBuilder.addTextBody("target", "post");
                    mpBuilder.addTextBody("device_code", setting.getDeviceCode());

                    // A new client per image is shut down in finally, so its connections close
                    // even when the post throws.
                    HttpClient client = new DefaultHttpClient();
                    try {
                        HttpPost post = new HttpPost(upLoadServerUri);
                        HttpEntity mpEntity = mpBuilder.build();
                        post.setEntity(mpEntity);
                        HttpResponse response = client.execute(post);

                        HttpEntity resEntity = response.getEntity();
                        InputStream is = resEntity.getContent();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                        StringBuilder sb = new StringBuilder();

                        String line = null;

                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        is.close();
                        result = sb.toString();

                        // An empty reply is skipped. result keeps the text of the latest reply,
                        // and that text is what doInBackground returns.
                        if (!"".contentEquals(result)) {
                            dn.dnLog("d", result);
                            if (mainAct != null) {
                                final String imgDataJson = result;
                                // The handoff goes through runOnUiThread because
                                // PostImageUploadComplete is an activity method and doInBackground
                                // runs on a worker thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {

                                        mainAct.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dn.dnLog("d", "ok");

                                                mainAct.PostImageUploadComplete(imgDataJson);
                                            }
                                        });
                                    }
                                }).start();

                            }
                        }

                    } catch (MalformedURLException e) {
                        e.printStackTrace();

                    } catch (IOException e) {
                        // An IOException for one image is logged and the loop moves on, so the
                        // remaining images are still uploaded.
                        e.printStackTrace();
                    } finally {
                        client.getConnectionManager().shutdown();
                    }
                }
            }
            return result;
        }

        /**
         * Runs on the UI thread after all images, whatever their outcome, and closes any album
         * screens still registered in the static fields.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            ActAlbumList albumListAct = (ActAlbumList)ActAlbumList.albumListAct;
            ActAlbumListSub albumListSub = ActAlbumListSub.albumListSubAct;

            if(albumListAct != null)
                albumListAct.finish();

            if(albumListSub != null)
                albumListSub.finish();
        }



    }

    /**
     * Uploads one image as the member profile picture. Unlike the post upload, the image is always
     * copied into the cache folder first, gif included, and is sent under the "files" part with
     * target "member".
     */
    private class setProfileImgeUploadTask extends AsyncTask< String, Void, String> {

        @Override
        protected String doInBackground(String... fileName) {

            File sourceFile;
            String result = "";
            String siteCode = dnApiCon.getString(R.string.site_code);
            String unitCode = setting.getUnitCode();
            String sCode =dn.createSecurityCode();
            String imgpath = fileName[0];

            String upLoadServerUri = ApiUrl + "/android/set_profile_img_upload.cm";
            // A new ClsImageUtil is built here instead of using the shared imageUtil field.
            String copyImagePath = new ClsImageUtil(dnApiCon).copyImg(imgpath, dn.getCacheFolder());
            sourceFile = new File(copyImagePath);

            final String boundary = "-------------" + System.currentTimeMillis();

            MultipartEntityBuilder mpBuilder = MultipartEntityBuilder.create();
            mpBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            mpBuilder.setCharset(Charset.forName("UTF-8"));

            mpBuilder.setBoundary(boundary);

            // 파일을 첨부합니다.
            mpBuilder.addPart("files", new FileBody(sourceFile));

            // 일반 텍스트를 전송합니다.
            mpBuilder.addTextBody("temp", "Y");
            mpBuilder.addTextBody("site_code", siteCode);
            mpBuilder.addTextBody("unit_code", unitCode);
            mpBuilder.addTextBody("s_code", sCode);
            mpBuilder.addTextBody("target", "member");
            mpBuilder.addTextBody("device_code", setting.getDeviceCode());

            HttpClient client = new DefaultHttpClient();
            try {
                HttpPost post = new HttpPost(upLoadServerUri);
                HttpEntity mpEntity = mpBuilder.build();
                post.setEntity(mpEntity);
                HttpResponse response = client.execute(post);

                HttpEntity resEntity = response.getEntity();
                InputStream is = resEntity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();

                String line = null;

                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                result = sb.toString();

                // The copied file is scanned only after a reply has been read; an exception before
                // this point skips the scan.
                dn.mediaScan(sourceFile);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                client.getConnectionManager().shutdown();
            }
            // The reply text goes to onPostExecute, which does not read it, so the server's answer
            // is not used.
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            ActAlbumList albumListAct = (ActAlbumList)ActAlbumList.albumListAct;
            ActAlbumListSub albumListSub = ActAlbumListSub.albumListSubAct;

            if(albumListAct != null)
                albumListAct.finish();

            if(albumListSub != null)
                albumListSub.finish();
        }



    }

    /**
     * Sends the hash key only when it differs from the stored one, or when both are empty. Stored
     * "abc" with "abc" skips the request; "abc" with "xyz" sends it; stored "" with "" sends it.
     */
    public void setHashKey(String hashKey){
        String oldHashKey = dn.setting.getNativeHashKey();
        Boolean isOldHashKeyEmpty = ("".contentEquals(oldHashKey)) ? true : false;
        Boolean isChangedHashKey = oldHashKey.contentEquals(hashKey) ? isOldHashKeyEmpty : true;

        if(isChangedHashKey) {
            String url = ApiUrl + "/android/set_hash_key.cm";

            HashMap<String, String> params = new HashMap();
            params.put("site_code", dnApiCon.getString(R.string.site_code));
            params.put("hash_key", hashKey);

            DnVolleyRequest req = new DnVolleyRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
                public void onResponse(JSONObject jo) {
                    String newHashCode = "";

                    try {


                        if (!jo.isNull("hash_code")) {
                            newHashCode = jo.getString("hash_code");
                        }

                        // The stored key is replaced by the reply's hash_code, or by an empty
                        // string when the reply lacks it. An empty stored key makes the next call
                        // send again.
                        dn.setting.setNativeHashKey(newHashCode);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new DoVolleyErrorListener(this) {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Throwable aThrowable = new Throwable(url);
                    error.addSuppressed(aThrowable);
                    super.onErrorResponse(error);

                    dn.dnLog("i", error.toString());
                    Toast.makeText(main, "", Toast.LENGTH_SHORT).show();
                }
            });
            DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(req);
        }



    }
}
