/*
 * Web view client for the main activity that reacts to page loads, load errors and link
 * navigation. Load errors and HTTP errors are packed into JSON objects and handed to
 * dnApi.setError, while certificate errors are put to the user in a dialog. When a page finishes,
 * a script is injected that hands two page values to a bridge, a background task refreshes the
 * icon badge, and location permission may be requested. Link clicks are routed by scheme or domain
 * to other apps, app screens, an overlay fragment or the web view itself. setDnDialog must be
 * called before any certificate error arrives, and setFcmToken enables the badge refresh.
 */
package com.galritro.doznut;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.belvatix.doznut.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the helpers built in the constructor plus two values that are injected later through
 * setters.
 */
class WbClient extends WebViewClient{

    private Context context;
    private ClsDn dn;
    private ClsDnApi dnApi;
    private ClsLang lang;
    private AppCompatActivity actMain;
    private DnDialog dnDialog;
    private ProgressBar progressBar;

    private FragmentManager fragmentManager;

    /**
     * True until the first onPageStarted call, so the progress bar stays hidden for the very first
     * load only.
     */
    private boolean isFirstStart;   //최초구동 여부

    /**
     * Stays null until setFcmToken is called; while it is null or empty, the badge refresh in
     * onPageFinished does nothing.
     */
    private String fcmToken;

    /**
     * The context must be an ActMain instance, because the cast throws ClassCastException for any
     * other type.
     */
    WbClient(Context _context, ProgressBar _progressBar){

        dn          = new ClsDn(_context);
        dnApi       = new ClsDnApi(_context);
        actMain     = (ActMain)_context;
        context     = _context;
        lang        = new ClsLang(_context);
        isFirstStart= true;
        progressBar = _progressBar;
        // Uses the framework (android.app) fragment manager of the activity, which the overlay
        // transactions in shouldOverrideUrlLoading rely on.
        fragmentManager = actMain.getFragmentManager();

    }

    /**
     * HTTP errors are reported with the reason phrase of the response, such as "Not Found" for a
     * 404, under the type app_WebviewHttpError.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "app_WebviewHttpError");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                jsonObject.put("error_log", errorResponse.getReasonPhrase());

            }else {
                jsonObject.put("error_log", "onReceivedHttpError");
            }
            dnApi.setError(jsonObject);
        }catch (JSONException je){
            je.printStackTrace();
        }

    }


    /**
     * Maps the error code to its constant name for the log, steps back in history when it can, and
     * reports the combined text under the type app_WebviewReceivedError.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        String eMessage = "";

        // The superclass gets error code 0 and an empty URL in place of the real values.
        super.onReceivedError(view, 0, description, "");
        // A code that none of the cases match leaves eMessage empty, so the report starts with
        // "[]".
        switch (errorCode) {
            case ERROR_AUTHENTICATION:                  // 서버에서 사용자 인증 실패
                eMessage = "ERROR_AUTHENTICATION";
                break;
            case ERROR_BAD_URL:                         // 잘못된 URL
                eMessage = "ERROR_BAD_URL";
                break;
            case ERROR_CONNECT:                         // 서버로 연결 실패
                eMessage = "ERROR_CONNECT";
                break;
            case ERROR_FAILED_SSL_HANDSHAKE:            // SSL handshake 수행 실패
                eMessage = "ERROR_FAILED_SSL_HANDSHAKE";
                break;
            case ERROR_FILE:                            // 일반 파일 오류
                eMessage = "ERROR_FILE";
                break;
            case ERROR_FILE_NOT_FOUND:                  // 파일을 찾을 수 없습니다
                eMessage = "ERROR_FILE_NOT_FOUND";
                break;
            case ERROR_HOST_LOOKUP:                     // 서버 또는 프록시 호스트 이름 조회 실패
                eMessage = "ERROR_HOST_LOOKUP";
                break;
            case ERROR_IO:                              // 서버에서 읽거나 서버로 쓰기 실패
                eMessage = "ERROR_IO";
                break;
            case ERROR_PROXY_AUTHENTICATION:            // 프록시에서 사용자 인증 실패
                eMessage = "ERROR_PROXY_AUTHENTICATION";
                break;
            case ERROR_REDIRECT_LOOP:                   // 너무 많은 리디렉션
                eMessage = "ERROR_REDIRECT_LOOP";
                break;
            case ERROR_TIMEOUT:                         // 연결 시간 초과
                eMessage = "ERROR_TIMEOUT";
                break;
            case ERROR_TOO_MANY_REQUESTS:               // 페이지 로드중 너무 많은 요청 발생
                eMessage = "ERROR_TOO_MANY_REQUESTS";
                break;
            case ERROR_UNKNOWN:                         // 일반 오류
                eMessage = "ERROR_UNKNOWN";
                break;
            case ERROR_UNSUPPORTED_AUTH_SCHEME:         // 지원되지 않는 인증 체계
                eMessage = "ERROR_UNSUPPORTED_AUTH_SCHEME";
                break;
            case ERROR_UNSUPPORTED_SCHEME:
                eMessage = "ERROR_UNSUPPORTED_SCHEME";
                break;
        }

        dn.dnLog("d", "Error : " + eMessage);

        // Goes back only when history exists and the failing URL does not contain "download.cm",
        // so a failed load of such a URL leaves the current page where it is.
        if (view.canGoBack() && !failingUrl.contains("download.cm")){
            view.goBack();
        }

        // For example, a timeout gives "[ERROR_TIMEOUT] description : <text> / failingUrl :
        // <url>".
        String errorLog = "[" + eMessage + "] description : " + description + " / failingUrl : " + failingUrl;

        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "app_WebviewReceivedError");
            jsonObject.put("error_log", errorLog);
            dnApi.setError(jsonObject);
        }catch (JSONException je){
            je.printStackTrace();
        }

    }

    /**
     * The load stays on hold until the user picks a button. Cancel calls handler.cancel and
     * confirm calls handler.proceed, and each button closes the dialog first.
     */
    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError e) {
        String message;
        dn.dnLog("e", "error : " + view.getUrl());
        // Each of the four known primary errors gets its own prompt, and any other value falls to
        // the generic prompt.
        switch (e.getPrimaryError()) {
            case SslError.SSL_EXPIRED:
                message = "이 사이트의 보안 인증서가 만료되었습니다. 계속 진행하시겠습니까?";
                break;

            case SslError.SSL_IDMISMATCH:
                message = "이 사이트의 보안 인증서는 호스트이름과 일치하지 않습니다. 계속 진행하시겠습니까?";
                break;

            case SslError.SSL_NOTYETVALID:
                message = "이 사이트의 보안 인증서는 아직 유효하지 않습니다. 계속 진행하시겠습니까?";
                break;

            case SslError.SSL_UNTRUSTED:
                message = "이 사이트의 보안 인증서는 신뢰할 수 없습니다. 계속 진행하시겠습니까?";
                break;

            default:
                message = "보안 인증서에 오류가 있습니다. 계속 진행하시겠습니까?";
        }

        // 사용자 확인 후에만 진행
        dnDialog.setTitle(actMain.getString(R.string.app_name));
        dnDialog.setBody(message);
        dnDialog.setConfirmBtn(lang.getLang("confirm"));
        dnDialog.setCancelBtn(lang.getLang("cancel"));
        dnDialog.btnCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dnDialog.closeDialog();
                handler.cancel();
            }
        });
        dnDialog.btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dnDialog.closeDialog();
                handler.proceed();
            }
        });
        dnDialog.showDialog();

    }

    /**
     * Shows the progress bar on every page start after the first and calls dn.hideLoading each
     * time.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        if (!isFirstStart){
            progressBar.setVisibility(View.VISIBLE);
        }
        isFirstStart = false;
        dn.hideLoading();

        dn.dnLog("e", "시작 : " + getCurrentTimeStamp());
    }

    /**
     * Hides the progress bar, then starts the page script, the badge task and the permission
     * check, in that order.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        dn.dnLog("e", url);
        progressBar.setVisibility(View.GONE);

        dn.dnLog("e", "끝 : " + getCurrentTimeStamp());

        // The script reads the elements with ids ios_site_member_code and imagepath. If either is
        // missing, getElementById returns null, the script throws inside the page and checkLogin
        // is not called. The bridge object must be registered under the name dozAndroidBridge.
        String addSiteCode = "var element = document.getElementById('ios_site_member_code').value;" +
                "var imagepath = document.getElementById('imagepath').value; dozAndroidBridge.checkLogin(element,imagepath)";
        view.loadUrl("javascript:" + addSiteCode);

        //아이콘배지 카운트 업데이트
        AsyncTask<Void, Void, Void> updateIconBadge = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                if (fcmToken != null && !"".equals(fcmToken)){
                    dn.updateIconBadge("alarm", context ,dnApi.getPushCnt(fcmToken));
                }

                return null;
            }
        };
        updateIconBadge.execute();

        //위치 권한확인
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // True when the URL contains "https" and either location permission is missing, or
            // when fine location is missing on any URL. For example, with coarse granted and fine
            // denied, the condition holds for every page.
            if((url.contains("https") && (actMain.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || actMain.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) ||
                    (actMain.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)){
                // Requests both permissions with request code 10 unless the rationale flag is set
                // for both. For example, if the user has never been asked, both flags are false
                // and the request goes out.
                if(!actMain.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION) || !actMain.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)){
                    ActivityCompat.requestPermissions(ActMain.mainAct, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 10);
                }
            }
        }

    }

    /**
     * Returning true keeps the web view from loading the URL itself. Only the branch that calls
     * super lets it load normally.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {


        // The ispmobile scheme is handed to whichever app handles it. If no app is found, the
        // stack trace is printed and the URL is still consumed.
        if (url.startsWith("ispmobile://")){
            //ISP 인증서 처리
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                actMain.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }else if(url.startsWith("market://")){
            //구글플레이 이동
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                actMain.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }else if(url.startsWith("setting://")){
            //설정화면 이동
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                dn.moveActivity(actMain,ActSettingOreo.class);
            }else{
                dn.moveActivity(actMain,ActSetting.class);
            }
            actMain.overridePendingTransition(R.anim.anim_slide_in_bottom,R.anim.anim_hold);
            return true;
        }else if(url.startsWith("finish://")){
            //앱종료
            actMain.finish();
            return true;
        }else if (url.startsWith("tel:")){
            // 전화걸기

            Intent intent = new Intent(Intent.ACTION_DIAL,
                    Uri.parse(url));
            actMain.startActivity(intent);

            return true;
        }else if(url.startsWith("sms:") || url.startsWith("mailto:")) {
            // 문자보내기, 메일보내기
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            actMain.startActivity(intent);

            return true;
        }else if(url.startsWith("intent:")) {

            try {

                // Parses the intent URI and opens its data URI with a plain VIEW intent. If no app
                // handles it, the store details page for the intent's package is opened instead.
                // Any exception, including a parse failure, is printed and the URL is consumed.
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                Uri uri = Uri.parse(intent.getDataString());
                try {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                    actMain.startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    viewIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
                    actMain.startActivity(viewIntent);
                }

                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }

        } else if (url.contains("talk.naver.com")) { // 네이버톡톡
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            actMain.startActivity(intent );

            return true;
        } else {

            // The string returned by checkPersonalDomain and the two list checks decide the route
            // for all other URLs.
            String sitePath   = dn.checkPersonalDomain(url);
            Boolean isLocalMoveDomain   = dn.checkLocalMoveDomainList(url);
            Boolean isShareMoveDomain = dn.checkShareMoveDomainList(url);


            // A site path starting with "/" is loaded in place. So is a URL on the local-move
            // list, unless it is also on the share-move list.
            if (sitePath.startsWith("/") || (isLocalMoveDomain && !isShareMoveDomain)) {
                return super.shouldOverrideUrlLoading(view, url);
            } else {

                // Share-move URLs go to an external viewer.
                if (isShareMoveDomain) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    actMain.startActivity(intent);

                } else if ((!url.contains("vguardend://") && sitePath.startsWith("http://")) || sitePath.startsWith("https://")) {

                    // 웹 레이어 생성 및 해당 URL로 이동
                    try {
                        // Adds a FragmentWeb carrying the URL under the "Url" key on top of
                        // R.id.mainLayout, tagged "URL_FRAG". A failed transaction is printed and
                        // the URL is still consumed.
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        FragmentWeb frag = new FragmentWeb();
                        Bundle args = new Bundle(1);
                        args.putString("Url",url);
                        frag.setArguments(args);
                        ft.setCustomAnimations(R.animator.frag_anim_slide_in_left, R.animator.frag_anim_hold);
                        ft.add(R.id.mainLayout, frag, "URL_FRAG");
                        ft.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
        return true;
    }

    /**
     * Formats the current local time as hours, minutes, seconds and milliseconds, such as
     * 14:05:09.042, and returns null if formatting throws.
     */
    private String getCurrentTimeStamp()
    {
        try
        {
            return new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stores the token that the badge task in onPageFinished uses for the push count.
     */
    public void setFcmToken(String _fcmToken){
        fcmToken = _fcmToken;
    }

    /**
     * Supplies the dialog that onReceivedSslError configures and shows. It must be set before the
     * first certificate error arrives.
     */
    public void setDnDialog(DnDialog _dnDialog){
        dnDialog = _dnDialog;
    }

}
