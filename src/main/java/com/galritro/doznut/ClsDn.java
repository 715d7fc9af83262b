/*
 * Shared helper for the app's screens: each instance wraps a Context and a ClsSetting built from
 * it, and its methods reach resources, preferences, system services and the static ActMain views
 * through them. Some state is static and so shared by every instance: the one loading dialog, the
 * camera capture URI and the location callback, where the last value written wins. Location works
 * in two calls, setLocationInterface and then getLocation, with the result delivered to that
 * callback on the main thread. Picking the camera in showSelCameraAlbumDialog sets
 * mImageCaptureUri before the capture starts, so the code that handles the ActMain.CAMERA result
 * can find the file.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.belvatix.doznut.R;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/*****************************************************************************************************************************
 * 기능
 *     - 공통 라이브러리 클래스
 ****************************************************************************************************************************/
public class ClsDn {
    /**
     * Static, so it outlives the dialog that set it; it holds a file: URI in the cache folder,
     * while the camera app is handed a FileProvider content URI for the same file.
     */
    public static Uri mImageCaptureUri = null;                  // 카메라 촬영 이미지 경로
    private static CustomProgressDialog loadingDialog = null;   // 로딩 창 (하나만 사용)
    /**
     * Static: one callback for all instances, read when a fix arrives, so the latest one set
     * receives it, and nothing is delivered while it is null.
     */
    private static LocationScriptResult locationScriptResult = null;

    /**
     * Every instance method uses this Context; setting is created only for a non-null one, and
     * showPermissionDialog casts it to Activity.
     */
    private Context dnCon = null;
    public ClsSetting setting = null;

    public ClsDn(Context _context) {
        dnCon = _context;
        if (dnCon != null) {
            setting = new ClsSetting(dnCon);
        }
    }

    /**
     * Level "e" logs as error and "i" as info; any other level logs at debug. The "" + msg turns a
     * null message into the text "null".
     */
    public void dnLog(String level, String msg) {
        switch (level) {
            case "e": Log.e("doznut", "" + msg); break;
            case "i": Log.i("doznut", "" + msg); break;
            default:  Log.d("doznut", "" + msg); break;
        }
    }

    public String getApiUrl() {
        return dnCon.getString(R.string.api_url);
    }

    // 사이트 코드와 날짜로 만든 보안 코드
    public String createSecurityCode() {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Hashes the site_code resource followed by today's date as yyyyMMdd in the device's
            // time zone, so the value changes at local midnight; each digest byte becomes two
            // lowercase hex digits, giving 32 characters. Any failure returns an empty string.
            byte[] digest = md.digest((dnCon.getString(R.string.site_code) + getDate("yyyyMMdd")).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public void showToast(Context ctx, String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    // 런처 아이콘 배지, 탭바 배지
    public void updateIconBadge(String type, Context ctx, int count) {
        // Launcher badge broadcast naming ActIntro as the component whose icon carries the count.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", ctx.getPackageName());
        intent.putExtra("badge_count_class_name", ActIntro.class.getName());
        ctx.sendBroadcast(intent);

        // The tab bar copy is updated only when its static instance exists; type is used only
        // there.
        if (Include_Tabbar.include_Tabbar != null) {
            Include_Tabbar.include_Tabbar.saveBadgecnt(type, count);
        }
    }

    // 사이트 도메인, 개인 도메인 목록의 주소는 사이트 경로로 바꾼다
    public String checkPersonalDomain(String url) {
        // Null gives an empty string; a URL that is not http or https, or has no host, comes back
        // unchanged.
        if (url == null) return "";
        String host = getHost(url);
        if (host == null) return url;

        // The host matches when it equals the stored site domain's host, ignoring case, or is in
        // the personal domain list; if the stored domain is empty or not http(s), getHost gives
        // null and equalsIgnoreCase(null) is false.
        boolean isSite = host.equalsIgnoreCase(getHost(getSiteDomain())) || inDomainList(host, setting.getPersonalDomainList());
        if (!isSite) return url;

        Uri uri = Uri.parse(url);
        // Rebuilds a site-relative address from the still-encoded parts: path /a/b with query x=1
        // and fragment top gives /a/b?x=1#top, and an empty path becomes /, so a bare domain maps
        // to /.
        String path = uri.getEncodedPath() == null || "".equals(uri.getEncodedPath()) ? "/" : uri.getEncodedPath();
        if (uri.getEncodedQuery() != null) path += "?" + uri.getEncodedQuery();
        if (uri.getEncodedFragment() != null) path += "#" + uri.getEncodedFragment();
        return path;
    }

    public Boolean checkLocalMoveDomainList(String url) {
        // Both list checks return false for a non-http(s) URL, since getHost then gives null.
        return inDomainList(getHost(url), setting.getLocalMoveDomainList());
    }

    public Boolean checkShareMoveDomainList(String url) {
        return inDomainList(getHost(url), setting.getShareMoveDomainList());
    }

    private String getHost(String url) {
        // Only absolute http and https URLs yield a host; relative paths and other schemes give
        // null, which callers treat as no match.
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) return null;
        return Uri.parse(url).getHost();
    }

    private boolean inDomainList(String host, String list) {
        // list is a JSON array string; null or blank means no domains.
        if (host == null || isEmpty(list)) return false;
        try {
            JSONArray arr = new JSONArray(list);
            for (int i = 0; i < arr.length(); i++) {
                // An entry may carry a scheme, port or path: the scheme is stripped, then
                // everything from the first slash or colon, so it compares as its bare host. The
                // match is exact apart from case, so a subdomain does not match its parent.
                String domain = arr.getString(i).replaceFirst("^https?://", "").replaceFirst("[/:].*$", "");
                if (host.equalsIgnoreCase(domain)) return true;
            }
        } catch (Exception e) {
            // Unparsable JSON is logged and counts as no match.
            dnLog("e", e.getMessage());
        }
        return false;
    }

    public PackageInfo getPackageInfo() {
        try {
            // On NameNotFoundException an empty PackageInfo comes back, so callers read default
            // fields (null versionName, zero versionCode) instead of catching.
            return dnCon.getPackageManager().getPackageInfo(dnCon.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return new PackageInfo();
        }
    }

    public HashMap<String, String> getDeviceInfo() {
        HashMap<String, String> info = new HashMap<>();
        info.put("version", Build.VERSION.RELEASE);
        info.put("model", Build.MODEL);
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("product", Build.PRODUCT);
        return info;
    }

    public String getDate(String format) {
        // Uses the current time with the default locale and time zone; an invalid pattern throws
        // IllegalArgumentException from SimpleDateFormat.
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date());
    }

    public String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public String getCacheFolder() {
        // The trailing slash lets callers append a file name directly.
        return dnCon.getCacheDir().getPath() + "/";
    }

    public void mediaScan(File file) {
        // Asks the media scanner to index the file so it appears in gallery apps.
        dnCon.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    public void showLoading() {
        // Closes any tracked dialog first, so the static field refers only to the newest one,
        // whichever instance made it.
        hideLoading();
        loadingDialog = new CustomProgressDialog(dnCon);
        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            // Loding_End runs only on a showing dialog, but the reference is cleared either way,
            // so the next showLoading starts fresh.
            loadingDialog.Loding_End();
        }
        loadingDialog = null;
    }

    public boolean getNetworkConnectionStatus() {
        ConnectivityManager cm = (ConnectivityManager) dnCon.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives false, as does one that exists but is not connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void showPermissionDialog(String langKey, final String[] permissions, final int requestCode, ClsLang lang) {
        // dnCon must be an Activity: confirm casts it to request the permissions, and the answer
        // reaches that Activity's onRequestPermissionsResult with requestCode. Cancel only closes
        // the dialog and requests nothing.
        final DnDialog dialog = new DnDialog(dnCon);
        dialog.setTitle(dnCon.getString(R.string.app_name));
        dialog.setBody(lang.getLang(langKey));
        dialog.setConfirmBtn(lang.getLang("confirm"));
        dialog.setCancelBtn(lang.getLang("cancel"));
        dialog.btnConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.closeDialog();
                ActivityCompat.requestPermissions((Activity) dnCon, permissions, requestCode);
            }
        });
        dialog.btnCancle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.closeDialog();
            }
        });
        dialog.showDialog();
    }

    public String getSiteDomain() {
        return new ClsPreferences().getPreferences(dnCon, "appData", "siteDomain", "");
    }

    // 소셜 로그인 후 /oauth?code=TOKEN 뒤에 붙는 state
    public String getUrlstate(boolean isMerge, String type, String usedLoginBtn, String backUrl) {
        try {
            // is_merge is stored as Y or N and a null backUrl as an empty string; the JSON is
            // URL-encoded as UTF-8 and prefixed with &state=, so it appends to a query that
            // already has parameters. An encoding failure gives an empty string, leaving the URL
            // without state.
            JSONObject state = new JSONObject();
            state.put("type", type);
            state.put("is_merge", isMerge ? "Y" : "N");
            state.put("used_login_btn", usedLoginBtn);
            state.put("back_url", backUrl == null ? "" : backUrl);
            return "&state=" + URLEncoder.encode(state.toString(), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public boolean isEmpty(String s) {
        // Null and whitespace-only strings both count as empty.
        return s == null || "".contentEquals(s.trim());
    }

    public void moveActivity(Activity act, Class<?> cls) {
        act.startActivity(new Intent(act, cls));
    }

    public void moveActivityDatas(Activity act, Class<?> cls, HashMap<String, String> datas) {
        Intent intent = new Intent(act, cls);
        // Every map entry becomes a String extra under its key.
        for (Map.Entry<String, String> e : datas.entrySet()) intent.putExtra(e.getKey(), e.getValue());
        act.startActivity(intent);
    }

    public void hideKeyboard() {
        // Both keyboard methods act on the static main web view and do nothing until ActMain has
        // set it.
        if (ActMain.mainWb == null) return;
        InputMethodManager imm = (InputMethodManager) dnCon.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(ActMain.mainWb.getWindowToken(), 0);
    }

    public void showKeyboard() {
        if (ActMain.mainWb == null) return;
        InputMethodManager imm = (InputMethodManager) dnCon.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(ActMain.mainWb, InputMethodManager.SHOW_IMPLICIT);
    }

    public void setLocationInterface(LocationScriptResult result) {
        locationScriptResult = result;
    }

    // 현재 위치를 locationScriptResult 로 돌려준다
    public void getLocation() {
        final LocationManager lm = (LocationManager) dnCon.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Tries the cached GPS fix first, then the network one; a cached fix is reported
            // without waiting for a new reading.
            Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                final Location last = location;
                // Posted to the main looper even when already on it, so the callback runs later on
                // the main thread, just as the live update below does.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (locationScriptResult != null) locationScriptResult.locationResult(last.getLatitude(), last.getLongitude());
                    }
                });
                return;
            }
            // With no cached fix, asks GPS for a single update delivered on the main looper; if no
            // fix arrives, the callback is never called.
            lm.requestSingleUpdate(LocationManager.GPS_PROVIDER, new LocationListener() {
                public void onLocationChanged(Location l) {
                    if (locationScriptResult != null) locationScriptResult.locationResult(l.getLatitude(), l.getLongitude());
                }
                public void onStatusChanged(String provider, int status, Bundle extras) { }
                public void onProviderEnabled(String provider) { }
                public void onProviderDisabled(String provider) { }
            }, Looper.getMainLooper());
        } catch (SecurityException e) {
            // Missing location permission ends here: it is logged and no callback is made.
            dnLog("e", e.getMessage());
        }
    }

    // 카메라 / 앨범 선택
    public void showSelCameraAlbumDialog(final Activity act, String albumType) {
        // The album type is saved before the dialog shows, whichever item is picked later.
        setting.setAlbumType(albumType);
        final ClsLang lang = new ClsLang(act);
        // The dialog is built on the UI thread, so this method can be called from other threads.
        act.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(act)
                        .setItems(new String[]{lang.getLang("camera"), lang.getLang("album")}, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    // The name carries the time to the second, so two captures
                                    // within one second share a file; the static URI keeps the
                                    // path for the code handling the ActMain.CAMERA result.
                                    mImageCaptureUri = Uri.fromFile(new File(getCacheFolder(), "capture_" + getDate("yyyyMMdd_HHmmss") + ".jpg"));
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // The camera app gets a content URI from the FileProvider at
                                    // package name + .fileprovider, pointing at the same cache
                                    // file, not the file: URI itself.
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(act, act.getPackageName() + ".fileprovider", new File(mImageCaptureUri.getPath())));
                                    act.startActivityForResult(intent, ActMain.CAMERA);
                                } else {
                                    // Any other item opens the album list, sliding up from the
                                    // bottom while the current screen holds still.
                                    moveActivity(act, ActAlbumList.class);
                                    act.overridePendingTransition(R.anim.anim_slide_in_bottom, R.anim.anim_hold);
                                }
                            }
                        }).show();
            }
        });
    }

    public void finshApp() {
        // Finishes the main activity and those below it in its task; does nothing if ActMain has
        // not set its static reference.
        if (ActMain.mainAct != null) {
            ActMain.mainAct.finishAffinity();
        }
    }

    // url 의 이미지를 받아 DoznutInterface 에 추가(add) 하거나 바꾼다(change)
    public static class NetworkImageBitmapReturn extends AsyncTask<String, Void, Bitmap> {
        /**
         * Where the result goes, what to do with it (add or change) and at which slot; fixed at
         * construction and used on the main thread in onPostExecute.
         */
        private DoznutInterface target;
        private String mode;
        private int index;

        public NetworkImageBitmapReturn(DoznutInterface target, String mode, int index) {
            this.target = target;
            this.mode = mode;
            this.index = index;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            try {
                // Only the first URL is fetched; connect and read each time out after 10 seconds.
                HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                try (InputStream is = conn.getInputStream()) {
                    // decodeStream gives null for data that is not an image, and any exception
                    // also gives null, so the target can receive a null bitmap.
                    return BitmapFactory.decodeStream(is);
                }
            } catch (Exception e) {
                Log.e("doznut", "image download : " + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the main thread; a mode other than add or change is ignored and the target
            // gets nothing.
            if ("add".contentEquals(mode)) {
                target.addImage(index, bitmap);
            } else if ("change".contentEquals(mode)) {
                target.changeImage(index, bitmap);
            }
        }
    }
}
