/*
 * Runs the app's single WebView screen and its startup chain. onCreate checks connectivity, may
 * show a notice-permission dialog, then walks initMainStep: step 1 hands off to dnApi.initAppInfo,
 * step 2 registers a network receiver, creates the notification channel and tints the bars, and
 * step 3 configures the WebView and loads the site with the device code. The chrome client and
 * download listener carry page events into native dialogs, the file chooser and DownloadManager.
 * onActivityResult sends social-login, camera and chooser results back to the page. Static fields
 * share this activity, its WebView and some views with other classes.
 */
package com.galritro.doznut;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.belvatix.doznut.R;
import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.kakao.auth.KakaoSDK;
import com.kakao.auth.Session;
import com.kakao.util.helper.Utility;

import norvaro.FcmMethod;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;

public class ActMain extends AppCompatActivity {
    /**
     * Built in init with the progress bar and the shared dialog; checkFCM later passes it the push
     * token.
     */
    private WbClient wbClient;

    /**
     * Set to this activity in init and used as the Context for every helper; stays null if
     * onCreate returns early on a restored bundle.
     */
    private Context mainCon = null;
    private ClsDn dn = null;
    private ClsDnApi dnApi = null;
    private ClsLang lang = null;
    private ClsSetting setting = null;
    private ClsPreferences preferences = null;
    private ClsBackPressClose backPressClose = null;
    private DnDialog dnDialog = null;

    /**
     * Created and registered together in setBackgroundNetworkStatus, so a non-null value also
     * means it is registered; onDestroy relies on this to unregister.
     */
    private NetworkStatusCheck receiver = null;
    /**
     * Replaced from the launching intent's "pushData" extra in initWeb and onNewIntent, so it
     * becomes null when that extra is absent; pushAction checks for null.
     */
    private HashMap<String, String> pushData = new HashMap();
    /**
     * Empty until checkFCM succeeds; onPause skips the badge refresh while it is empty or null.
     */
    private String fcmToken = "";

    /**
     * Static, assigned in init; the chrome client asks for permission rationales through it, and
     * it outlives the instance until the next init.
     */
    public static AppCompatActivity mainAct = null;
    /**
     * Static and null until initWeb runs in step 3, which is why the lifecycle and key methods
     * check it before use.
     */
    public static WebView mainWb = null;
    /**
     * Created in init next to the Kakao setup; onActivityResult forwards request code 64206 to it.
     */
    public static CallbackManager callbackManager;
    private ProgressBar progressBar; // 프로그레스바
    public static View include_scroll;
    public static CardView tabbar_option_menu;
    public static FrameLayout option_menu_click_another_space;

    /* google */
    boolean isMerge;
    String backURL = "";
    /* file chooser */
    private final static int INPUT_FILE_REQUEST_CODE = 1;
    /**
     * Pending result callback from the WebView's file input; it is answered once and then set to
     * null, so a later result can't be delivered to an old request.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Single-Uri callback answered in the pre-Lollipop branch of onActivityResult and reset to
     * null there.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Holds "file:" plus the absolute path of the temp photo; onActivityResult strips the prefix
     * and checks the file's size to tell a camera capture from a picked file.
     */
    private String mCameraPhotoPath;
    private static final String TYPE_IMAGE = "*/*";
    /**
     * Request code whose result is resized from ClsDn.mImageCaptureUri and uploaded in
     * onActivityResult.
     */
    static final int CAMERA = 100;
    /**
     * Request code for the storage permissions asked from the image context menu;
     * onRequestPermissionsResult shows a toast when it is denied.
     */
    private static final int MY_PERMISSION_REQUEST_SAVE_PHOTO_STORAGE = 13;

    /**
     * Set through setOnKeyBackPressedListener; while non-null, onBackPressed hands the whole back
     * action to it.
     */
    private FragBackPressedListener mFragBackPressedListener;

    /**
     * Receives downloads started by the page and queues them with the system DownloadManager into
     * the public Downloads folder. The file name comes from Content-Disposition: a header of
     * attachment; filename="a%20b.pdf" URL-decodes to attachment; filename="a b.pdf", and the two
     * replaces leave a b.pdf.
     */
    private DownloadListener downloadListener = new DownloadListener() {
        @SuppressLint("WrongConstant")
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            try {
                String fileName = URLDecoder.decode(contentDisposition, "UTF-8");
                fileName = fileName.replace("attachment; filename=", "");
                fileName = fileName.replace("\"", "");

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimetype);
                // DownloadManager fetches the file outside the WebView, so the page's cookies and
                // user agent are copied over to keep the server seeing the same session.
                request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
                request.addRequestHeader("User-Agent", userAgent);
                request.setDescription("Downloading file...");
                request.setTitle(fileName);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);
                Toast.makeText(getApplicationContext(), lang.getLang("toast_download"), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                // Any failure above, such as storage being unavailable, ends here; a toast and a
                // request with code 110 appear only when write permission is denied, and the
                // download itself isn't queued again.
                if(ContextCompat.checkSelfPermission(ActMain.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED){
                    // Both branches show the same toast and make the same request, so the
                    // rationale check doesn't change what happens.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(ActMain.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        String toast_msg = "첨부파일 다운로드를 위해\n동의가 필요합니다.";
                        Toast.makeText(getBaseContext(), toast_msg, Toast.LENGTH_LONG).show();
                        ActivityCompat.requestPermissions(ActMain.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 110);
                    } else {
                        String toast_msg = "첨부파일 다운로드를 위해\n동의가 필요합니다.";
                        Toast.makeText(getBaseContext(), toast_msg, Toast.LENGTH_LONG).show();
                        ActivityCompat.requestPermissions(ActMain.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 110);
                    }
                }
            }
        }
    };

    /**
     * Chrome client built on WbChromeClient with this activity; it routes page alerts, confirms,
     * file inputs, geolocation and progress into native UI.
     */
    private WbChromeClient webChromeClient = new WbChromeClient(this) {

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
            // When the page closes its window, any custom (fullscreen) view is hidden too.
            onHideCustomView();
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consolemessage) {
            // This console error appears when onKeyDown runs SITE_MEMBER.isDialogOpen() on a page
            // that doesn't define SITE_MEMBER; the native back handling then takes over.
            if (consolemessage.message().contains("SITE_MEMBER is not defined")) {
                actionKeyDown();
            }

            return super.onConsoleMessage(consolemessage);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // WebView progress runs from 0 to 100, matching the bar's range.
            progressBar.setProgress(newProgress);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            super.onGeolocationPermissionsShowPrompt(origin, callback);

            // Grants location to every requesting origin for this request only; the false third
            // argument means the choice isn't kept.
            callback.invoke(origin, true, false);
        }

        // On Android M and later it first needs storage and camera permissions; if any is missing
        // it may show the permission dialog and returns false, so the input gets no files this
        // time. Otherwise it keeps the callback and opens a chooser that offers camera capture
        // next to content selection with multiple choice.
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            //권한 체크는 안드로이드 운영체제가 마쉬멜로 이후 버전에서만 적용된다
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //권한 체크 요청을 수정한다
                if (mainCon.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                        mainCon.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                        mainCon.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                ) {
                    // The condition is an OR of negations, so the dialog appears when at least one
                    // permission has no rationale flag; when all three have it, nothing is shown
                    // and false is still returned.
                    if (!mainAct.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            || !mainAct.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
                            || !mainAct.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                    ) {
                        // Asks for all three permissions together with request code 11.
                        dn.showPermissionDialog("permission_storage", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 11, lang);
                    }

                    return false;
                }
            }

            dn.dnLog("d", "For Android 5.0+");

            // An earlier callback that was never answered is closed with null before the new one
            // replaces it.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }

            mFilePathCallback = filePathCallback;

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // The camera option is added only when some app can handle image capture.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    dn.dnLog("d", photoFile.getAbsolutePath());
                    takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                } catch (IOException ex) {
                    dn.dnLog("d", ex.getMessage());
                    // Error occurred while creating the File
                    dn.dnLog("d", " Unable to Image File ");
                    ex.printStackTrace();
                }

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // For example /storage/x/JPEG_a.jpg is kept as file:/storage/x/JPEG_a.jpg;
                    // onActivityResult turns "file:/" back into "/" to reopen the same file.
                    mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();

                    // The camera gets a FileProvider content Uri whose authority is the package
                    // name plus ".fileprovider", which must match the provider the app declares.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(mainCon, getPackageName() + ".fileprovider", photoFile));
                } else {
                    // If the temp file couldn't be made, the camera is left out and the chooser
                    // offers only content selection.
                    takePictureIntent = null;
                }
            }

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType(TYPE_IMAGE);
            // With multiple selection the picked items may come back in ClipData, which
            // onActivityResult reads item by item.
            contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            // Puts the camera intent beside the apps that answer ACTION_GET_CONTENT in one
            // chooser.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

            // True tells the WebView the callback will be answered later, from onActivityResult.
            return true;
        }

        // Creates an empty .jpg in the app's external Pictures folder named "JPEG_" plus a
        // yyyyMMdd_HHmmss timestamp, an underscore and the random part added by createTempFile.
        private File createImageFile() throws IOException {
            @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            return File.createTempFile(imageFileName,".jpg",storageDir);
        }

        /**
         * webview alert 창 대응
         */
        @Override
        public boolean onJsAlert(WebView webView, String url, String message, final JsResult result) {
            // The one shared dnDialog is set up again for each alert with only a confirm button;
            // returning true leaves the JS alert waiting until result.confirm() runs on tap.
            dnDialog.setTitle(getString(R.string.app_name));
            dnDialog.setBody(message);
            dnDialog.hideCancleBtn();
            dnDialog.setConfirmBtn((lang.getLang("confirm")));
            dnDialog.btnConfirm.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dnDialog.closeDialog();

                    result.confirm();
                }
            });

            dnDialog.showDialog();

            return true;
        }

        /**
         * webview confirm 창 대응
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // Confirm resolves the JS confirm() as true and cancel as false; both buttons close
            // the shared dialog first.
            dnDialog.setTitle(getString(R.string.app_name));
            dnDialog.setBody(message);
            dnDialog.setConfirmBtn((lang.getLang("confirm")));
            dnDialog.setCancelBtn((lang.getLang("cancel")));

            dnDialog.btnCancle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dnDialog.closeDialog();

                    result.cancel();
                }
            });

            dnDialog.btnConfirm.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dnDialog.closeDialog();

                    result.confirm();
                }
            });

            dnDialog.showDialog();

            return true;
        }
    };

    /**
     * A non-null bundle means the system is recreating the activity; it is closed instead of
     * rebuilt, so the startup chain runs only on a fresh launch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            finish();

            return;
        }

        setContentView(R.layout.act_main);

        // init always returns true, so the network check always follows.
        if (init()) {
            checkNetwork();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        /**
         * onResume에서 webview 동작 수행을 위해
         * Reflection을 이용하여 onResume 실행
         */
        try {
            if (mainWb != null) {
                // Looks up WebView's no-argument onResume by name and invokes it on the shared
                // WebView; any failure is only logged.
                Class.forName("android.webkit.WebView")
                        .getMethod("onResume", (Class[]) null)
                        .invoke(mainWb, (Object[]) null);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        // 웹 리로드
        if (mainWb != null) {
            // Calls the page's appPageReload function on every resume once the WebView exists; a
            // page without that function just logs a console error.
            mainWb.loadUrl("javascript:appPageReload()");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        /**
         * onPause에서 webview 동작을 정지 수행을 위해
         * Reflection을 이용하여 onPause 실행
         */
        if (mainWb != null) {
            // Same reflective call as in onResume, for onPause.
            try {
                Class.forName("android.webkit.WebView")
                        .getMethod("onPause", (Class[])null)
                        .invoke(mainWb, (Object[])null);
            } catch(Exception e){
                e.printStackTrace();
            }
        }

        // 알림 카운트
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if (fcmToken != null && !"".equals(fcmToken)) {
                    dn.updateIconBadge("alarm", mainCon, dnApi.getPushCnt(fcmToken));
                }

                return null;
            }
        }.execute();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // dnApi can be null here when onCreate finished early on a restored bundle and init never
        // ran.
        if (dnApi == null) {
            dnApi = new ClsDnApi(mainCon);
        }

        dnApi.checkPushLogSwitch();
    }

    @Override
    protected void onDestroy() {
        // Session cookies are dropped when the activity ends, so the next launch starts without
        // them.
        CookieManager.getInstance().removeSessionCookie();

        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        if (mainWb != null) {
            // Destroys the shared WebView; mainWb still points at it until initWeb assigns a new
            // one.
            mainWb.destroy();
        }

        super.onDestroy();
    }

    /**
     * Creates each helper only when it is missing, binds the shared views, builds the WebView
     * client and sets up the Kakao SDK and the Facebook callback manager. The result is always
     * true.
     */
    private boolean init() {
        mainCon = this;
        mainAct = this;
        if (dn == null) {
            dn = new ClsDn(mainCon);
        }

        if (dnApi == null) {
            dnApi = new ClsDnApi(mainCon);
        }

        if (lang == null) {
            lang = new ClsLang(mainCon);
        }

        if (setting == null) {
            setting = new ClsSetting(mainCon);
        }

        if (preferences == null) {
            preferences = new ClsPreferences();
        }

        if (backPressClose == null) {
            backPressClose = new ClsBackPressClose(this);
        }

        if (dnDialog == null) {
            dnDialog = new DnDialog(mainCon);
        }

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // These static views are kept for other classes to show or hide; actionKeyDown hides the
        // option menu and its overlay.
        include_scroll = findViewById(R.id.include_scroll);
        tabbar_option_menu = (CardView) findViewById(R.id.tabbar_option_menu);
        option_menu_click_another_space = (FrameLayout) findViewById(R.id.option_menu_click_another_space);

        wbClient = new WbClient(mainCon, progressBar);
        wbClient.setDnDialog(dnDialog);

        // A failure in either SDK setup is only logged, so the app still starts without that
        // login.
        try {
            //카카오톡
            KakaoSDK.init(new KakaoSDKAdapter());
            callbackManager = CallbackManager.Factory.create();
        } catch(Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Starts the app when connected; otherwise the dialog's retry button calls back into this
     * method, so it can repeat until a connection exists or the user quits.
     */
    private void checkNetwork() {
        if (dn.getNetworkConnectionStatus() == true) {
            dn.dnLog("i", "Network Check Result : Network OK");

            appStart();
        } else {
            showNetworkCheckDialog();
        }
    }

    /**
     * The notice dialog appears only when it hasn't been accepted yet, the device language is
     * Korean and the local move-domain list is empty; either path ends in initMainStep(1), since
     * the dialog's dismiss listener calls it.
     */
    private void appStart() {
        // 공지 권한 창
        if(!setting.getCheckNoticePermission() && Locale.getDefault().getLanguage().equals("ko") && setting.getLocalMoveDomainList().equals("")) {
            showNoticePermissionDialog();
        } else {
            initMainStep(1);
        }
    }

    /**
     * Builds a non-cancelable dialog from the network_check layout; retry dismisses it and checks
     * again, and quit finishes the activity.
     */
    private void showNetworkCheckDialog() {
        final Dialog dialog = new Dialog(mainCon);

        LayoutInflater inflater = (LayoutInflater)mainCon.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout dlgLayout = new RelativeLayout(mainCon);

        // The throwaway RelativeLayout only supplies layout params for inflation; attachToRoot is
        // false, so the view is set on the dialog below.
        View mLayout = inflater.inflate(R.layout.network_check, dlgLayout, false);
        TextView pushMsgTitle = mLayout.findViewById(R.id.pushMsgTitle);
        TextView networkStatusRestartBtn = mLayout.findViewById(R.id.networkStatusRestartBtn);
        TextView networkStatusEndBtn = mLayout.findViewById(R.id.networkStatusEndBtn);

        // Each label falls back to a built-in Korean text when lang returns an empty string.
        pushMsgTitle.setText("".contentEquals(lang.getLang("network_status_check")) ? "네트워크 접속상태를 확인해주세요" : lang.getLang("network_status_check"));
        networkStatusRestartBtn.setText("".contentEquals(lang.getLang("confirm")) ? "확인" : lang.getLang("confirm"));
        networkStatusEndBtn.setText("".contentEquals(lang.getLang("finish")) ? "종료" : lang.getLang("finish"));

        networkStatusRestartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                checkNetwork();
            }
        });

        networkStatusEndBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(mLayout);
        dialog.show();
    }

    /**
     * The dialog can't be cancelled, and whatever choice closes it, its dismiss listener carries
     * startup on to step 1.
     */
    private void showNoticePermissionDialog() {
        NoticePermissionDialog dialog = new NoticePermissionDialog(mainCon);
        dialog.setCancelable(false);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.show();

        // Resized after show(), so the width set there replaces the dialog's default size.
        resizingDialog(dialog);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                initMainStep(1);
            }
        });
    }

    private void resizingDialog(NoticePermissionDialog dialog) {
        int dialogWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        Window window = dialog.getWindow(); // 다이얼로그 의 윈도우를 가져옵니다.

        WindowManager.LayoutParams layoutParams = window.getAttributes(); // 다이얼로그 의 파라미터를 가져옵니다

        layoutParams.copyFrom(dialog.getWindow().getAttributes()); // 다이얼로그크기를 설정파라미터로 설정합니다.
        // On a screen 1080 pixels wide this gives (int)(1080 × 0.85) = 918 pixels.
        layoutParams.width = (int) ( dialogWidth * 0.85f ); // 디바이스 너비의 85%로 다이얼로그를 설정합니다.
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT; // 높이는 알아서 설정합니다.
        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Runs one startup step. Step 1 hands off to dnApi.initAppInfo; step 2 ends in
     * setStatusBarColor, which calls step 3; step 3 builds and loads the WebView. Other step
     * values do nothing.
     */
    public void initMainStep(int step) {
        switch (step) {
            case 1:
                setKeyHash(mainCon); // hash key

                // checkLangCode always returns true, so app info is always requested; its real
                // work is clearing the saved language version when the device language changed.
                if (checkLangCode()) {
                    dnApi.initAppInfo(getUniqueID());
                }
                break;

            case 2:
                setBackgroundNetworkStatus(); // 네트워크 체크

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Create the NotificationChannel, but only on API 26+ because
                    // the NotificationChannel class is new and not in the support library
                    createNotificationChannel();
                }
                setStatusBarColor();
                break;

            case 3:
                initWeb();
                break;
        }
    }

    /**
     * Upper-cases the device language and maps three codes to the server's names: KO to KR, JA to
     * JS, TW to zh-TW; others stay as they are, so "en" becomes "EN". A mismatch with the stored
     * language deletes the stored language version.
     */
    private boolean checkLangCode() {
        String langCode = dn.getDeviceLanguage().toUpperCase();

        switch (langCode) {
            case "KO": langCode = "KR";    break;
            case "JA": langCode = "JS";    break;
            case "TW": langCode = "zh-TW"; break;
        }

        if (!langCode.equals(setting.getLanguage())) {
            setting.deleteLangVersion();
        }

        return true;
    }

    /**
     * Returns the stored ID, or a new random UUID when none is stored; this method itself doesn't
     * save the new one.
     */
    private String getUniqueID() {
        String uniqueID = setting.getUniqueID();
        if (uniqueID.equals("")) {
            uniqueID = UUID.randomUUID().toString();
        }

        return uniqueID;
    }

    /**
     * Listens for connectivity broadcasts; the receiver object is reused if it already exists.
     */
    private void setBackgroundNetworkStatus() {
        IntentFilter netFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        if (receiver == null) {
            receiver = new NetworkStatusCheck();
        }

        registerReceiver(receiver, netFilter);
    }

    /**
     * Creates a high-importance channel with green light and vibration; the pattern alternates off
     * and on times in milliseconds (100 off, 200 on, 100 off, 200 on), and VISIBILITY_PRIVATE
     * hides the content on the secure lock screen.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        String id = getString(R.string.notification_channel_id);
        CharSequence name = lang.getLang("notification_channel_name");
        String description = lang.getLang("notification_channel_setting");
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel mChannel = new NotificationChannel(id, name, importance);

        // Configure the notification channel.
        mChannel.setDescription(description);
        mChannel.enableLights(true);
        // Sets the notification light color for notifications posted to this
        // channel, if the device supports this feature.
        mChannel.setLightColor(Color.GREEN);
        mChannel.enableVibration(true);
        mChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        mNotificationManager.createNotificationChannel(mChannel);
    }

    /**
     * When the brand colour is enabled, it tints the progress bar and sets a darker status bar.
     * Colours come as rgba(r,g,b,a) or hex; "rgba(255,87,34,0.5)" gives red 255, green 87, blue 34
     * with alpha dropped, and the parts must have no spaces since Integer.parseInt rejects them.
     * Step 3 follows either way.
     */
    private void setStatusBarColor() {
        if ("Y".equals(setting.getUseBrandColorInStatusBar())) {
            String brandColor = setting.getBrandColor();
            dn.dnLog("i", "Brand Color ========> " + brandColor);

            int progressBarColor;

            if (brandColor.contains("rgba")) {
                int red = Integer.parseInt(brandColor.split(",")[0].replace("rgba(", ""));
                int green = Integer.parseInt(brandColor.split(",")[1]);
                int blue = Integer.parseInt(brandColor.split(",")[2]);
                progressBarColor = Color.rgb(red, green, blue);
            } else {
                if (brandColor.length() == 4) {
                    // Expands short hex by doubling each digit, so "#f0a" becomes "#ff00aa" before
                    // Color.parseColor.
                    brandColor = String.format("#%s%s%s%s%s%s", brandColor.charAt(1), brandColor.charAt(1), brandColor.charAt(2), brandColor.charAt(2), brandColor.charAt(3), brandColor.charAt(3));
                }

                progressBarColor = Color.parseColor(brandColor);
            }

            // The progress drawable must be a LayerDrawable whose layer with id progress_bar is a
            // ClipDrawable, or these casts throw.
            LayerDrawable progressDrawable = (LayerDrawable) progressBar.getProgressDrawable();
            ClipDrawable progressLayer = (ClipDrawable) progressDrawable.findDrawableByLayerId(R.id.progress_bar);
            progressLayer.setColorFilter(progressBarColor, PorterDuff.Mode.SRC_IN);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                // clear FLAG_TRANSLUCENT_STATUS flag:
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // modify colors by your needs:
                window.setStatusBarColor(darkenColor(progressBarColor));
            }
        }

        // The WebView is built whether or not the brand colour was applied.
        initMainStep(3);
    }

    /**
     * Scales the HSV value by 0.8; pure red (value 1.0) becomes value 0.8, about 0xCC0000, since
     * 0.8 × 255 = 204.
     */
    private int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f; // value component
        color = Color.HSVToColor(hsv);

        return color;
    }

    /**
     * Sets up the shared WebView (cache, cookies, JS bridge, zoom, user agent, download and chrome
     * clients), then loads either the deep link from the launching intent or the site's home page,
     * and finally handles any push data in that intent.
     */
    private void initWeb() {
        mainWb = (WebView) findViewById(R.id.mainWb);

        // WebView 캐시 삭제
        mainWb.clearCache(true);

        CookieManager.getInstance().setAcceptCookie(true);

        DnJavascript dnJavascript = new DnJavascript(mainCon);
        // Page scripts reach the native DnJavascript object under the global name
        // dozAndroidBridge.
        mainWb.addJavascriptInterface(dnJavascript, "dozAndroidBridge");
        mainWb.getSettings().setJavaScriptEnabled(true);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mainWb.getSettings().setOffscreenPreRaster(true);
        }

        mainWb.getSettings().setGeolocationEnabled(true);
        mainWb.getSettings().setLoadWithOverviewMode(true);
        mainWb.getSettings().setUseWideViewPort(true);
        mainWb.getSettings().setGeolocationDatabasePath(mainCon.getFilesDir().getPath());
        mainWb.getSettings().setDatabaseEnabled(true);
        mainWb.getSettings().setLoadsImagesAutomatically(true);
        // Cache is preferred over the network, but the cache was just cleared, so the first loads
        // of each launch come from the network.
        mainWb.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mainWb.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            mainWb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        mainWb.getSettings().setSupportZoom(true);
        mainWb.getSettings().setBuiltInZoomControls(true);

        // 팝업 기능 option 셋팅
        mainWb.getSettings().setSupportMultipleWindows(false);

        mainWb.getSettings().setSaveFormData(false);
        mainWb.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        mainWb.setHorizontalScrollBarEnabled(false);
        mainWb.setVerticalScrollBarEnabled(true);
        mainWb.setVerticalScrollbarOverlay(true);

        mainWb.getSettings().setDomStorageEnabled(true);
        mainWb.getSettings().setAllowContentAccess(true);
        mainWb.setWebViewClient(wbClient);

        /* user agent 에 앱 식별 문자열 추가. */
        String userAgent = mainWb.getSettings().getUserAgentString();
        // The marker is appended with no separator, so pages detect the app by a substring match
        // on the user agent.
        userAgent = userAgent+"DOZNUT_ANDROID_APP";
        mainWb.getSettings().setUserAgentString(userAgent);
        mainWb.setDownloadListener(downloadListener);

        //미디어 자동 play 설정
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mainWb.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        // Consuming long presses stops text selection and also the context menu registered below,
        // so image saving isn't offered under copy protection; FLAG_SECURE blocks screenshots and
        // screen recording.
        if (setting.getCopyProtection().equals("Y")) {
            mainWb.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    return true;
                }
            });

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Home URL in the form <site domain>/?app_device_code=<device code>.
        String outUrl = dn.getSiteDomain() + "/?app_device_code=" + setting.getDeviceCode();

        // Long presses on the WebView now reach onCreateContextMenu.
        registerForContextMenu(mainWb);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mainWb.getSettings().setDisplayZoomControls(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mainWb.getSettings().setTextZoom(100);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mainWb.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(mainWb,true);
        }

        mainWb.setWebChromeClient(webChromeClient);

        // Links with the app's own scheme load their path under the site domain; any other link
        // loads only when checkPersonalDomain maps it to something starting with "/", else the
        // home page opens. The data is then set to an empty Uri, so later checks see "" and skip
        // it.
        if (getIntent().getDataString() != null && !"".equals(getIntent().getDataString())) {
            String scheme = getString(R.string.deep_link_scheme);
            if (getIntent().getData().getScheme().equals(scheme)) {
                mainWb.loadUrl(dn.getSiteDomain() + getIntent().getData().getPath() + "/?app_device_code=" + setting.getDeviceCode());
            } else {mainWb.loadUrl(dn.checkPersonalDomain(getIntent().getDataString()).startsWith("/") ? getIntent().getDataString() : outUrl);}

            getIntent().setData(Uri.parse(""));
        } else {
            mainWb.loadUrl(outUrl);
        }

        // PUSH
        pushData = (HashMap)getIntent().getSerializableExtra("pushData");
        // pushData holds whatever map came in the launching intent, or null; pushAction acts only
        // when it has an "alarmIdx".
        pushAction();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    /**
     * Handles links and push taps that arrive while the activity already runs, with the same
     * scheme rule as initWeb; here a link that doesn't map to "/" is ignored instead of opening
     * the home page.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.getDataString() != null && !"".equals(intent.getDataString())) {
            String scheme = getString(R.string.deep_link_scheme);
            if (intent.getData().getScheme().equals(scheme)) {
                mainWb.loadUrl(dn.getSiteDomain() + intent.getData().getPath() + "/?app_device_code=" + setting.getDeviceCode());
            } else if (dn.checkPersonalDomain(intent.getDataString()).startsWith("/")) {mainWb.loadUrl(intent.getDataString());}

            getIntent().setData(Uri.parse(""));
        }

        pushData = (HashMap)intent.getSerializableExtra("pushData");
        pushAction();
    }

    /**
     * Takes a SHA digest of each signing certificate, Base64-encodes it without line breaks and
     * passes it to dnApi.setHashKey once per signature; nothing happens when package info is
     * unavailable.
     */
    private void setKeyHash(Context context) {
        PackageInfo packageInfo = Utility.getPackageInfo(context, PackageManager.GET_SIGNATURES);
        if (packageInfo == null) return;

        for (Signature signature : packageInfo.signatures) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());

                String keyHash = Base64.encodeToString(md.digest(), Base64.NO_WRAP);

                dnApi.setHashKey(keyHash);
            } catch (NoSuchAlgorithmException e) {
                Log.e("cocoa", "HashKeyError");
            }
        }
    }

    /**
     * 화면표시 Action 설정
     */
    @Override
    public void finish() {
        // Every finish, including those from onCreate and the network dialog, closes with the
        // slide-out-bottom animation.
        super.finish();

        overridePendingTransition(R.anim.anim_hold, R.anim.anim_slide_out_bottom);
    }

    /**
     * 메세지 클릭할 경우
     */
    private void pushAction() {
        if (pushData != null && pushData.get("alarmIdx") != null) {
            moveUrl(dnApi.pushRead(pushData));
        }
    }

    /**
     * Fetches the Firebase instance token asynchronously; the listener is tied to this activity.
     * FcmMethod decides whether dnApi receives the token, and the field takes FcmMethod's token
     * rather than the local variable, which wbClient gets too.
     */
    public void checkFCM() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(ActMain.this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String fcmToken = instanceIdResult.getToken();
                dn.dnLog("d", "FCM Token OK : " + fcmToken);

                FcmMethod fcmMethod = new FcmMethod(mainCon);

                if (fcmMethod.checkFcmToken(fcmToken)) {
                    dnApi.setFcmId(fcmToken);
                }

                ActMain.this.fcmToken = fcmMethod.fcmToken;
                wbClient.setFcmToken(ActMain.this.fcmToken);
            }
        });
    }

    /**
     * imageInfo is pasted into the JavaScript call as is, so it must already be a valid JS
     * expression such as a JSON object or a quoted string.
     */
    public void PostImageUploadComplete(String imageInfo) {
        mainWb.loadUrl("javascript:ANDROID_IMAGE_UPLOAD.androidAppPostImageUploadComplete("+imageInfo+")");
    }

    /**
     * 주소에 따른 경로 설정.
     */
    private void moveUrl(String url) {
        url = dn.checkPersonalDomain(url);

        if (url.startsWith("http://") || url.startsWith("https://")) {
            startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse(url)));
        } else {
            String outUrl  = "/";
            if (!"/".contentEquals(url)) {
                outUrl = dn.getSiteDomain() + url;

                if (dn.isEmpty(outUrl)) {
                    outUrl  = "/";
                }

                // The WebView is looked up from the layout if mainWb hasn't been set yet.
                if (mainWb == null) {
                    mainWb = (WebView) findViewById(R.id.mainWb);
                }

                mainWb.loadUrl(outUrl);
            }
        }
    }

    /**
     * Offers a save-image item only when the long press hit an image. On Android M and later both
     * storage permissions are needed; if either is missing they are requested with code 13 and no
     * menu appears, so the user long-presses again after granting.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        dn.dnLog("e", mainWb.getHitTestResult().getType() + " : " + mainWb.getHitTestResult().getExtra());
        if (mainWb.getHitTestResult().getType() == WebView.HitTestResult.IMAGE_TYPE) {
            Boolean permission = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (mainCon.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && mainCon.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                ) {
                    permission = true;
                } else {
                    if (mainAct.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        mainAct.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST_SAVE_PHOTO_STORAGE);
                }
            } else {
                permission = true;
            }

            if (permission) {
                menu.setHeaderTitle("사진저장");
                // One item, group 0 and id 1; onContextItemSelected doesn't check the id, so any
                // selected item saves the image.
                menu.add(0, 1, 0, "이미지저장");
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The hit-test result is read on the main thread before the background task, which then
        // only uses the captured object.
        final WebView.HitTestResult result = mainWb.getHitTestResult();

        // Downloads the image on a background thread into an app-named folder at the external
        // storage root, names it with a timestamp plus the URL's last four characters, and has
        // dn.mediaScan index it; errors are only logged.
        new AsyncTask<String, Integer, HttpResponse>() {
            @Override
            protected HttpResponse doInBackground(String... uri) {
                try {
                    URL imageUrl = new URL(result.getExtra());

                    HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                    conn.setConnectTimeout(50000);
                    conn.setUseCaches(true);
                    conn.setReadTimeout(50000);
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Content-Type", "image/png");
                    conn.connect();

                    // The extension is the URL's last four characters, so ".../a.png" gives ".png"
                    // but ".../a.jpeg" gives "jpeg".
                    String extension = result.getExtra().substring(result.getExtra().length() - 4, result.getExtra().length());

                    String savePath = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/";

                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        String imageName = dn.getDate("yyyyMMdd_HHmmss") + extension;
                        File file = new File(savePath, imageName);

                        File dir = new File(savePath);

                        // Creates the app folder on first save.
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }

                        FileOutputStream fos = new FileOutputStream(file);
                        InputStream is = conn.getInputStream();

                        // A gzip-encoded reply is unwrapped so the raw image bytes are written.
                        if ("gzip".equals(conn.getContentEncoding())) {
                            is = new GZIPInputStream(is);
                        }

                        byte[] buffer = new byte[2048];
                        float total = 0;
                        int len;

                        try {
                            while ((len = is.read(buffer)) > 0) {
                                fos.write(buffer, 0, len);
                                total += len;
                                publishProgress((int) total / conn.getContentLength() * 100);
                            }
                        } finally {
                            is.close();

                            fos.close();
                        }

                        // Tells the media scanner about the new file so gallery apps can list it.
                        dn.mediaScan(file);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Order matters: the Kakao session claims its own results first, then 999 goes to Google
     * sign-in and 64206 to the Facebook callback manager, each returning early. Everything else
     * goes to the camera upload and then to answering the WebView file chooser.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (Session.getCurrentSession().handleActivityResult(requestCode, resultCode, intent)) {
            return;
        }

        if (requestCode == 999) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            // On success, the server auth code is exchanged on a background thread for an access
            // token, using the client id and secret saved under "google" in preferences and an
            // empty redirect URI.
            if(result.isSuccess()) {
                new AsyncTask<String, String, String>() {
                    @Override
                    protected String doInBackground(String... strings) {
                        try {
                            if (result.getSignInAccount().getServerAuthCode() != null) {
                                GoogleAuthorizationCodeTokenRequest request = new GoogleAuthorizationCodeTokenRequest(
                                        new NetHttpTransport(),
                                        JacksonFactory.getDefaultInstance(),
                                        "https://www.googleapis.com/oauth2/v4/token",
                                        preferences.getPreferences(mainCon, "google", "client_id", ""),
                                        preferences.getPreferences(mainCon, "google", "client_secret", ""),
                                        result.getSignInAccount().getServerAuthCode(),
                                        ""
                                );

                                GoogleTokenResponse response = request.execute();
                                final String token = response.getAccessToken();

                                // The WebView must be used on the main thread, so the redirect to
                                // /oauth with the token is posted to the main looper.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String url = dn.getSiteDomain() + "/oauth?code=" + token + dn.getUrlstate(isMerge, "google", setting.getUsedLoginBtn(), backURL);
                                        mainWb.loadUrl(url);
                                    }
                                });
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // An I/O failure, such as a network error during the exchange, shows
                            // the social-login error toast on the UI thread; FileNotFoundException
                            // is caught first and only logged, as is anything else.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(mainCon, lang.getLang("social_login_error"), Toast.LENGTH_SHORT).show();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }.execute();
            } else {
                // A failed sign-in shows the error toast and logs the status code.
                Toast.makeText(mainCon, lang.getLang("social_login_error"), Toast.LENGTH_SHORT).show();
                dn.dnLog("e", "google status code : " + result.getStatus().getStatusCode());
            }
            return;
        } else if (requestCode == 64206) {
            callbackManager.onActivityResult(requestCode, resultCode, intent);
            return;
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }

        // For a camera result that wasn't cancelled, the image is resized, saved to the cache
        // folder and uploaded: as the profile image when the album type is "join", otherwise as a
        // one-item post upload; the bitmap is recycled afterwards.
        if(requestCode == CAMERA) {
            if (resultCode == RESULT_CANCELED) {
                return;
            }

            ClsImageUtil dnImageUtil = new ClsImageUtil(mainCon);
            Bitmap bitmap = dnImageUtil.resizeImg(ClsDn.mImageCaptureUri);

            if (bitmap != null) {
                String saveFilePath = dnImageUtil.saveBitmapToImg(bitmap, dn.getCacheFolder());

                if ("join".contentEquals(setting.getAlbumType())) {
                    dnApi.setProfileImgeUpload(saveFilePath);
                } else {
                    ArrayList<String> uris = new ArrayList();
                    uris.add(saveFilePath);
                    dnApi.postImgeMultUpload(uris);
                }

                ClsImageUtil.recycle(bitmap);
            }
        }

        // A camera result also reaches this block; with no pending chooser callback it goes to
        // super and returns.
        if (resultCode == RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dn.dnLog("d", " LOLLIPOP+ ");
                dn.dnLog("d", mCameraPhotoPath);

                if (mFilePathCallback == null) {
                    super.onActivityResult(requestCode, resultCode, intent);
                    return;
                }

                Uri[] results = null;

                // Reverses the "file:" prefix: "file:/storage/x/a.jpg" becomes "/storage/x/a.jpg".
                String filePath = mCameraPhotoPath == null ? "" : mCameraPhotoPath.replace("file:/", "/");
                File file = new File(filePath);

                // File.length() is 0 for a missing or empty file, so a non-zero size means the
                // camera wrote the photo; otherwise the picker's single data Uri or its ClipData
                // items are used.
                if (file.length() > 0)
                {
                    // If there is not data, then we may have taken a photo
                    results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                }
                else
                {
                    String dataString = intent.getDataString();

                    if (dataString != null) {
                        results = new Uri[] { Uri.parse(dataString) };
                    }
                    else
                    {
                        // 다중 선택 결과
                        results = new Uri[intent.getClipData().getItemCount()];
                        for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                            results[i] = intent.getClipData().getItemAt(i).getUri();
                        }
                    }
                }
                // Answers the page and clears the callback so it isn't answered twice.
                mFilePathCallback.onReceiveValue(results);
                mFilePathCallback = null;
            } else {
                dn.dnLog("d", " LOLLIPOP- ");

                if (mUploadMessage == null) {
                    super.onActivityResult(requestCode, resultCode, intent);
                    return;
                }

                // Pre-Lollipop: a null intent passes null, which the single-Uri callback gets as
                // no file chosen.
                Uri result = intent == null ? null : intent.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        } else {
            // For a cancelled or failed result, parseResult yields no files for the page, the
            // old-style callback gets null, and both are cleared so the next file input can open a
            // chooser.
            dn.dnLog("d", "NOT INPUT_FILE_REQUEST_CODE");

            if (mFilePathCallback != null)
                mFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));

            if (mUploadMessage != null)
                mUploadMessage.onReceiveValue(null);

            mFilePathCallback = null;
            mUploadMessage = null;

            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * On the back key, pages on the site domain are asked to close their own dialog through
     * SITE_MEMBER.isDialogOpen(); if the page has no SITE_MEMBER, the resulting console error
     * calls actionKeyDown through the chrome client. Other pages go straight to actionKeyDown. It
     * returns false for every key and never calls super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isSiteUrl = false;
        try {
            final ClsPreferences preferences = new ClsPreferences();
            // The site domain comes from preferences, defaulting to "No URL"; a null current URL
            // throws, which leaves isSiteUrl false.
            isSiteUrl = mainWb.getUrl().contains(preferences.getPreferences(mainCon, "appData", "siteDomain", "No URL"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isSiteUrl) {
                mainWb.loadUrl("javascript:SITE_MEMBER.isDialogOpen()");
            } else {
                actionKeyDown();
            }
        }

        return false;
    }

    public void setOnKeyBackPressedListener(FragBackPressedListener listener) {
        mFragBackPressedListener = listener;
    }

    /**
     * A registered fragment listener takes the back action; otherwise the default activity
     * handling runs.
     */
    @Override
    public void onBackPressed() {
        if (mFragBackPressedListener != null) {
            mFragBackPressedListener.onBackKey();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Runs on the WebView's UI queue, so it is also safe to call from the console callback. The
     * first match wins: an open "URL_FRAG" fragment gets back-pressed, a visible option menu and
     * its overlay are hidden, a WebView with history steps back unless it is on the site root, and
     * otherwise backPressClose handles the press.
     */
    public void actionKeyDown() {
        try {
            mainWb.post(new Runnable() {
                public void run() {
                    Fragment urlFragment = getFragmentManager().findFragmentByTag("URL_FRAG");

                    if (urlFragment != null) {
                        onBackPressed();
                    } else if (tabbar_option_menu.getVisibility() == View.VISIBLE) {
                        tabbar_option_menu.setVisibility(View.GONE);
                        option_menu_click_another_space.setVisibility(View.GONE);
                    } else {
                        if (mainWb != null && mainWb.canGoBack() && mainWb.getUrl() != null) {
                            // Dropping the URL's last character turns "<site domain>/" into "<site
                            // domain>", which the domain contains, so the root page goes to
                            // backPressClose; "<site domain>/board/1" gives ".../board/", which it
                            // doesn't, so the WebView goes back.
                            if (!dn.getSiteDomain().contains(mainWb.getUrl().substring(0, mainWb.getUrl().length()-1))) {
                                mainWb.goBack();
                            } else {
                                backPressClose.onBackPressedMain();
                            }
                        } else {
                            backPressClose.onBackPressedMain();
                        }
                    }
                }
            });
        } catch(Exception e) {
            // Reached only when posting fails, for example when mainWb is null; exceptions inside
            // the runnable aren't caught here.
            e.printStackTrace();

            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSION_REQUEST_SAVE_PHOTO_STORAGE) {
            // Only the save-photo request is handled, and the toast checks just the first
            // permission in the result.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                String toast_msg = "사진 저장기능을 사용하기 위해서는 외부저장소 접근 권한이 필요합니다.";
                dn.showToast(mainCon,toast_msg);
            }
        }
    }

    /**
     * Downloads srcUrl on a background thread into the public Downloads folder under a name not
     * yet taken there; errors are swallowed and the original name is returned.
     */
    private void downloadFileAsync(String srcUrl, final String orgFileName) {
        new AsyncTask<String, Void, String>() {
            String SDCard;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... strings) {
                try {
                    URL url = new URL(strings[0]);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoOutput(true);

                    urlConnection.connect();

                    urlConnection.getContentLength();
                    boolean isDown = true;

                    // Kept as a string path so the name loop and the output file use the same
                    // folder.
                    SDCard = "" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    String fileName = strings[1];
                    int cnt = 0;

                    // 같은 이름의 파일이 있으면 (n) 을 붙인다
                    do {
                        // Each taken name gets a counter before the extension: if "a.pdf" exists
                        // it tries "a(1).pdf", then "a(2).pdf", and so on. With an empty
                        // orgFileName the URL's last path segment is used the same way.
                        if (cnt > 0) {
                            if (strings[1].length() > 0) {
                                fileName = strings[1].substring(0, strings[1].lastIndexOf("."));
                                fileName = fileName + "(" + cnt + ")" + strings[1].replace(fileName, "");
                            } else {
                                String urlFileName = strings[0].substring(strings[0].lastIndexOf('/') + 1);
                                fileName = urlFileName.substring(0, urlFileName.lastIndexOf("."));
                                fileName = fileName + "(" + cnt + ")" + urlFileName.replace(fileName, "");
                            }
                        }

                        File file = new File(SDCard, fileName);
                        isDown = file.exists();
                        cnt++;
                    } while (isDown);

                    File file = new File(SDCard, fileName);
                    // The chosen name didn't exist when checked, so append mode starts a new file.
                    FileOutputStream fos = new FileOutputStream(file, true);
                    InputStream is = urlConnection.getInputStream();

                    byte[] buffer = new byte[1024];
                    int buffLength = 0;

                    while ((buffLength = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, buffLength);
                    }

                    fos.flush();
                    fos.close();
                    is.close();
                } catch (Exception e) {
                }

                return strings[1];
            }

            @Override
            protected void onPostExecute(String s) {
            }
        }.execute(srcUrl, orgFileName);

    }
}
