/*
 * Launches the app as the launcher would, against a local server and a media store holding two
 * photos, then prints each screen's state as lines starting with [app]. It waits for ActIntro to
 * show its image or a dialog, lets two seconds of main-looper time pass, and builds ActMain from
 * the intent ActIntro started. Once the web view has a URL and the tab bar has tabs, or a dialog
 * is showing, it reports the URL, each tab icon, each option menu text and every open dialog's
 * texts.
 */
package com.galritro.doznut;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvatix.doznut.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import mediastore.MediaStoreProvider;

/** The start example (README: bash start.sh): Robolectric as the host starts the app as the launcher does and prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The server's return value is not kept; this run only prints and asserts nothing.
        Host.startServer();
        ProviderInfo media = new ProviderInfo();   // the host's media provider, with two photos in it
        media.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(media);
        File camera = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Camera");
        camera.mkdirs();
        for (int i = 1; i <= 2; i++) {
            File photo = new File(camera, "photo" + i + ".jpg");
            Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            try (FileOutputStream out = new FileOutputStream(photo)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // Taken times of 1000 and 2000 give the two photos a defined order in the media store.
            MediaStoreProvider.addImage(photo.getPath(), "Camera", photo.getName(), i * 1000L);
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity intro = Robolectric.buildActivity(ActIntro.class, launcher).setup().get();
        // Either outcome ends the wait: the launch image shown, or a dialog such as the loading
        // one.
        Host.waitFor(() -> intro.findViewById(R.id.introImage).getVisibility() == View.VISIBLE || !ShadowDialog.getShownDialogs().isEmpty());
        View img = intro.findViewById(R.id.introImage);
        say("screen: ActIntro, launch image " + (img.getVisibility() == View.VISIBLE ? "shown" : "hidden, loading dialog shown"));

        // Runs main-looper tasks posted with delays of up to two seconds before the next started
        // intent is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = shadowOf(intro).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(ActMain.class, next).setup().get();
        ViewGroup tabs = main.findViewById(R.id.scroll_addView);
        // The wait also ends on a showing dialog, so a failed start is printed instead of waiting
        // on.
        Host.waitFor(() -> (ActMain.mainWb != null && shadowOf(ActMain.mainWb).getLastLoadedUrl() != null && tabs.getChildCount() > 0)
                || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        say("screen: " + main.getClass().getSimpleName() + (main.isFinishing() ? " (finishing)" : ""));
        say("webview url: " + (ActMain.mainWb == null ? "-" : shadowOf(ActMain.mainWb).getLastLoadedUrl()));
        for (int i = 0; i < tabs.getChildCount(); i++) {
            ImageView icon = tabs.getChildAt(i).findViewById(R.id.tab_round_icon);
            // A tab whose icon view is disabled is reported as dimmed.
            say("tab " + i + ": icon " + (icon.getDrawable() != null ? "loaded" : "missing") + (icon.isEnabled() ? "" : ", dimmed"));
        }
        ViewGroup options = main.findViewById(R.id.tabbar_option_menu_linear);
        for (int i = 0; i < options.getChildCount(); i++) {
            say("option menu " + i + ": " + ((TextView) options.getChildAt(i).findViewById(R.id.option_text)).getText());
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) say("dialog: " + texts(d.getWindow().getDecorView()));
        }
    }

    private static String texts(View v) {
        // A TextView's text is taken with a | separator and its children are not visited; other
        // view groups are walked depth first, so a dialog's texts print in layout order.
        if (v instanceof TextView) return ((TextView) v).getText() + " | ";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private static void say(String s) {
        System.out.println("[app] " + s);
    }
}
