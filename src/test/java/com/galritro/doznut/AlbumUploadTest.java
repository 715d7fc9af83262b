/*
 * Robolectric tests that drive the photo flow against a local ApiServer and a registered
 * MediaStoreProvider. The page's bridge opens the camera or album choice, a camera result is
 * uploaded, album folders are listed, grid cells are checked and numbered, and uploads are
 * reported back to the page as a javascript: URL. Before each test, start builds the server,
 * ActMain and the media store, and tests then add photos through photo, which writes a
 * solid-colour JPEG and registers it. Images are judged by colour with tone rather than by exact
 * pixels, since JPEG shifts exact values.
 */
package com.galritro.doznut;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvatix.doznut.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import apiserver.ApiServer;
import mediastore.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class AlbumUploadTest {
    /**
     * Check box and number badge ids for the three columns of a grid row, indexed by n % 3 in
     * cell.
     */
    private static final int[] CHECK = {R.id.album_list_sub_item_check_left, R.id.album_list_sub_item_check_center, R.id.album_list_sub_item_check_right};
    private static final int[] NUMBER = {R.id.album_list_sub_upload_cnt_left, R.id.album_list_sub_upload_cnt_center, R.id.album_list_sub_upload_cnt_right};
    private ApiServer server;
    private ActMain main;
    private WebView wb;

    @Before
    public void start() throws Exception {
        server = Host.startServer();
        main = Robolectric.buildActivity(ActMain.class).setup().get();
        wb = main.findViewById(R.id.mainWb);
        // Waits until the web view has loaded a URL, so the page's bridge can be fetched from it.
        Host.waitFor(() -> shadowOf(wb).getLastLoadedUrl() != null);
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // Registers the test provider under the media store authority, so the app's media queries
        // reach it.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(info);
    }

    // a real JPEG in the app's pictures folder, added to the media store as the host's scanner would
    private String photo(String folder, int color, long taken) throws Exception {
        // Each folder sits under the app's external pictures directory; the file name carries the
        // taken time, so photos with distinct times never clash. The returned path ends in a
        // slash, the form ActAlbumListSub receives as listPath.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), folder);
        dir.mkdirs();
        File f = jpeg(new File(dir, "p" + taken + ".jpg"), color, 40, 30);
        MediaStoreProvider.addImage(f.getPath(), folder, f.getName(), taken);
        return dir.getPath() + "/";
    }

    private static File jpeg(File f, int color, int w, int h) throws Exception {
        // A single flat colour survives JPEG at quality 90 well enough for tone to recognise it.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 90, o); }
        return f;
    }

    private static char tone(Bitmap b) {
        // Each channel at the centre pixel divided by 128 gives 0 or 1, and exactly one set
        // channel names the colour: pure red (255,0,0) gives r=1, g=0, b=0, sum 1, so 'r'; white
        // sums to 3 and gives '?'.
        int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2), r = Color.red(p) / 128, g = Color.green(p) / 128;
        return r + g + Color.blue(p) / 128 != 1 ? '?' : r == 1 ? 'r' : g == 1 ? 'g' : 'b';
    }

    private char stored(int upload) {
        // Reads the server's saved copy under target/uploads by the name recorded in that upload's
        // stored field.
        return tone(BitmapFactory.decodeFile("target/uploads/" + server.uploads.get(upload).get("stored")));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the camera/album choice the page's openPostAlbum shows; picks the item
    private AlertDialog choose(int item) {
        // The dialog is taken before idling, then idled again after the click so the chosen item's
        // work runs before the test goes on.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        idle();
        ListView items = d.getListView();
        items.performItemClick(items.getChildAt(item), item, item);
        idle();
        return d;
    }

    private ActAlbumListSub openFolder(String path) {
        Intent i = new Intent(main, ActAlbumListSub.class).putExtra("listPath", path);
        ActAlbumListSub sub = Robolectric.buildActivity(ActAlbumListSub.class, i).setup().get();
        idle();
        return sub;
    }

    private static View cell(ActAlbumListSub sub, int n, int[] ids) {
        ListView grid = sub.findViewById(R.id.album_list_sub_list_grid);
        // Rows hold three photos, so photo n is in row n / 3, column n % 3: n = 4 is the centre of
        // the second row. getChildAt counts visible rows, so after scrolling, n refers to a
        // different photo.
        return grid.getChildAt(n / 3).findViewById(ids[n % 3]);
    }

    private static String number(ActAlbumListSub sub, int n) {
        View back = (View) cell(sub, n, NUMBER).getParent();
        // A hidden badge reads as "-", so unnumbered cells can be compared in one string.
        return back.getVisibility() == View.VISIBLE ? ((TextView) cell(sub, n, NUMBER)).getText().toString() : "-";
    }

    private static String text(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE ? ((TextView) a.findViewById(id)).getText().toString() : "-";
    }

    @Test
    public void pageChoosesAlbumOrCameraAndTheCameraPhotoIsUploaded() throws Exception {
        DnJavascript page = (DnJavascript) shadowOf(wb).getJavascriptInterface("dozAndroidBridge");
        page.openPostAlbum();
        // Picks the album first: the album list opens, and the two items read Camera and Album.
        AlertDialog d = choose(1);
        assertEquals("Camera", d.getListView().getItemAtPosition(0));
        assertEquals("Album", d.getListView().getItemAtPosition(1));
        assertEquals(ActAlbumList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        page.openPostAlbum();
        choose(0);
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // 100 is ActMain.CAMERA, the request code the camera choice uses.
        assertEquals(100, capture.requestCode);
        Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);   // a content uri the camera app may write
        assertEquals(main.getPackageName() + ".fileprovider", out.getAuthority());
        // the camera app writes there a wide photo, taken turned by 90 degrees
        File shot = jpeg(File.createTempFile("shot", ".jpg"), Color.RED, 3000, 1000);
        ExifInterface exif = new ExifInterface(shot.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        try (OutputStream o = main.getContentResolver().openOutputStream(out)) { o.write(Files.readAllBytes(shot.toPath())); }
        // Hands the result back as the camera app would; the photo was already written through the
        // content URI.
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());

        Host.waitFor(() -> shadowOf(wb).getLastLoadedUrl().contains("ANDROID_IMAGE_UPLOAD"));
        String js = shadowOf(wb).getLastLoadedUrl();
        assertTrue(js.startsWith("javascript:ANDROID_IMAGE_UPLOAD.androidAppPostImageUploadComplete({"));
        // The JSON answer is the text between the first ( and the last ) of the javascript: URL.
        JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        assertEquals("Y", answer.getString("is_last"));
        assertEquals("post", answer.getString("target"));
        Bitmap uploaded = BitmapFactory.decodeStream(new URL(answer.getString("url")).openStream());
        assertEquals(341, uploaded.getWidth());   // resized to 1024 wide, then turned upright
        assertEquals(1024, uploaded.getHeight());
        assertEquals(1, server.uploads.size());
    }

    @Test
    public void albumListShowsEachFolderOnceWithNewestPhotoAndCount() throws Exception {
        // Camera's newest photo (taken at 3000) is red and Travel's newest is green; these colours
        // and the counts 3 and 2 are what the rows must show.
        photo("Camera", Color.BLUE, 1000);
        photo("Camera", Color.RED, 3000);
        photo("Camera", Color.BLUE, 2000);
        String travel = photo("Travel", Color.GREEN, 1500);
        photo("Travel", Color.GREEN, 1600);
        ActAlbumList list = Robolectric.buildActivity(ActAlbumList.class).setup().get();
        idle();
        ListView folders = list.findViewById(R.id.album_list);
        assertEquals(2, folders.getChildCount());
        String[] expected = {"Camera 3 r", "Travel 2 g"};
        for (int i = 0; i < 2; i++) {
            View row = folders.getChildAt(i);
            ImageView thumb = row.findViewById(R.id.album_list_img);
            Host.waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable);   // the photo, not the placeholder shape
            assertEquals(expected[i], ((TextView) row.findViewById(R.id.album_list_subject)).getText() + " "
                    + ((TextView) row.findViewById(R.id.album_list_cnt)).getText() + " " + tone(((BitmapDrawable) thumb.getDrawable()).getBitmap()));
        }
        // Clicking the second row must open the sub grid with Travel's own folder path.
        folders.getChildAt(1).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(ActAlbumListSub.class.getName(), next.getComponent().getClassName());
        assertEquals(travel, next.getStringExtra("listPath"));
    }

    @Test
    public void selectionIsNumberedInCheckOrderAndStopsAtTwenty() throws Exception {
        String path = null;
        for (int i = 1; i <= 21; i++) path = photo("Camera", Color.BLUE, i * 1000);
        ActAlbumListSub sub = openFolder(path);
        // Before any check, the upload button is hidden, so it reads "-".
        assertEquals("-", text(sub, R.id.album_list_sub_upload_btn));
        cell(sub, 1, CHECK).performClick();
        cell(sub, 3, CHECK).performClick();
        cell(sub, 0, CHECK).performClick();
        assertEquals("1 2 3 - 3 Upload", number(sub, 1) + " " + number(sub, 3) + " " + number(sub, 0) + " " + number(sub, 2)
                + " " + text(sub, R.id.album_list_sub_upload_cnt) + " " + text(sub, R.id.album_list_sub_upload_btn));

        cell(sub, 1, CHECK).performClick();
        // Unchecking the first pick renumbers the rest down: 2 and 3 become 1 and 2.
        assertEquals("- 1 2 2", number(sub, 1) + " " + number(sub, 3) + " " + number(sub, 0) + " " + text(sub, R.id.album_list_sub_upload_cnt));

        // Seventeen more checks (cells 4 to 20) bring the count to 19, so cell 20 is numbered 19
        // and re-checking cell 1 takes place 20.
        for (int n = 4; n <= 20; n++) cell(sub, n, CHECK).performClick();
        assertEquals("19", number(sub, 20));
        cell(sub, 1, CHECK).performClick();
        assertEquals("20", number(sub, 1));
        cell(sub, 2, CHECK).performClick();
        assertEquals("20 photos at most can be selected.", ShadowToast.getTextOfLatestToast());
        assertEquals("- 20", number(sub, 2) + " " + text(sub, R.id.album_list_sub_upload_cnt));
        assertFalse(((android.widget.CheckBox) cell(sub, 2, CHECK)).isChecked());
        cell(sub, 1, CHECK).performClick();
        // Unchecking cell 1 drops the count to 19, so cell 2, refused at 20, now fits as 20.
        cell(sub, 2, CHECK).performClick();   // room again: the photo refused before takes the 20th place
        assertEquals("- 20 20", number(sub, 1) + " " + number(sub, 2) + " " + text(sub, R.id.album_list_sub_upload_cnt));
    }

    @Test
    public void uploadSendsPostPhotosToThePageAndJoinSendsOneProfileImage() throws Exception {
        photo("Camera", Color.RED, 1000);
        String path = photo("Camera", Color.BLUE, 2000);
        DnJavascript page = (DnJavascript) shadowOf(wb).getJavascriptInterface("dozAndroidBridge");
        page.openPostAlbum();
        choose(1);
        ActAlbumList list = Robolectric.buildActivity(ActAlbumList.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        ((ListView) list.findViewById(R.id.album_list)).getChildAt(0).performClick();
        ActAlbumListSub sub = Robolectric.buildActivity(ActAlbumListSub.class, shadowOf(list).getNextStartedActivity()).setup().get();
        idle();
        // The grid lists photos newest first, so the older red one is at index 1.
        cell(sub, 1, CHECK).performClick();   // the red one (older, second in the grid)
        cell(sub, 0, CHECK).performClick();
        sub.findViewById(R.id.album_list_sub_upload_btn).performClick();
        // Waits until both album screens have finished and the page has received the answer marked
        // as the last.
        Host.waitFor(() -> list.isFinishing() && sub.isFinishing() && shadowOf(wb).getLastLoadedUrl().contains("\"is_last\":\"Y\""));
        String sent = "";
        for (Map<String, String> u : server.uploads) sent += u.get("target") + u.get("is_last") + " ";
        assertEquals("postN postY ", sent);
        char a = stored(0), b = stored(1);
        // The server may store the two uploads in either order, so the pair is compared sorted.
        assertEquals("br", "" + (char) Math.min(a, b) + (char) Math.max(a, b));   // the two photos checked
        String js = shadowOf(wb).getLastLoadedUrl();
        JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        assertEquals("Y", answer.getString("is_last"));
        assertEquals(b, tone(BitmapFactory.decodeStream(new URL(answer.getString("url")).openStream())));

        // The join album type allows one photo and uploads it with target member.
        new ClsDn(main).showSelCameraAlbumDialog(main, "join");
        choose(1);
        ActAlbumListSub join = openFolder(path);
        cell(join, 1, CHECK).performClick();
        cell(join, 0, CHECK).performClick();
        // The red photo was checked first, so the second check is refused with the one-photo
        // toast.
        assertEquals("1 photos at most can be selected.", ShadowToast.getTextOfLatestToast());
        join.findViewById(R.id.album_list_sub_upload_btn).performClick();
        Host.waitFor(() -> join.isFinishing());
        assertEquals(3, server.uploads.size());
        assertEquals("member", server.uploads.get(2).get("target"));
        assertEquals('r', stored(2));
    }

    @Test
    public void aFolderWithAQuoteInItsNameIsListedAndOpened() throws Exception {
        // A folder name with an apostrophe must still be listed with its count and opened with its
        // single photo.
        photo("Kim's", Color.RED, 1000);
        ActAlbumList list = Robolectric.buildActivity(ActAlbumList.class).setup().get();
        idle();
        View row = ((ListView) list.findViewById(R.id.album_list)).getChildAt(0);
        assertEquals("Kim's 1", ((TextView) row.findViewById(R.id.album_list_subject)).getText() + " " + ((TextView) row.findViewById(R.id.album_list_cnt)).getText());
        row.performClick();
        ActAlbumListSub sub = Robolectric.buildActivity(ActAlbumListSub.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals(1, ((ListView) sub.findViewById(R.id.album_list_sub_list_grid)).getCount());
    }

    @Test
    public void gridPutsPhotosInRowsOfThreeWhenTheCountIsNotAMultipleOfThree() throws Exception {
        for (int count = 4; count <= 5; count++) {
            String path = null;
            // Photo 0, the oldest, is red; with newest first it lands in the last filled cell,
            // count - 1, of a partly filled second row.
            for (int i = 0; i < count; i++) path = photo("F" + count, i == 0 ? Color.RED : Color.BLUE, 1000 + i);
            ActAlbumListSub sub = openFolder(path);
            ListView grid = sub.findViewById(R.id.album_list_sub_list_grid);
            assertEquals(2, grid.getCount());
            int shown = 0;
            // Across six cells in two rows, exactly count must be visible, so the unused cells in
            // the last row stay hidden.
            for (int n = 0; n < 6; n++) if (((View) cell(sub, n, CHECK).getParent()).getVisibility() == View.VISIBLE) shown++;
            assertEquals(count, shown);
            ImageView oldest = (ImageView) cell(sub, count - 1, new int[]{R.id.album_list_sub_item_img_left, R.id.album_list_sub_item_img_center, R.id.album_list_sub_item_img_right});
            Host.waitFor(() -> oldest.getDrawable() instanceof BitmapDrawable && tone(((BitmapDrawable) oldest.getDrawable()).getBitmap()) == 'r');
        }
    }

    @Test
    public void numbersStayOnTheirPhotosWhenScrollingRecyclesRows() throws Exception {
        String path = null;
        for (int i = 1; i <= 30; i++) path = photo("Camera", Color.BLUE, i * 1000);
        ActAlbumListSub sub = openFolder(path);
        ListView grid = sub.findViewById(R.id.album_list_sub_list_grid);
        // One row height plus one pixel pushes the first row fully out of view, so its view is
        // recycled.
        int row = grid.getChildAt(0).getHeight() + 1;
        grid.scrollListBy(row);   // the first row's view leaves the top and comes back as the tenth row
        // After the scroll, cell 24 counts from the first visible row, so it is a different photo
        // than before the scroll.
        cell(sub, 24, CHECK).performClick();
        grid.scrollListBy(-row);   // and back as the first row
        cell(sub, 0, CHECK).performClick();
        grid.scrollListBy(row);
        cell(sub, 0, CHECK).performClick();   // the second row's photo: checked, unchecked, the rest renumbered
        cell(sub, 0, CHECK).performClick();
        // The photo checked through the recycled view keeps number 1, and the photo checked and
        // unchecked through that view shows none.
        assertEquals("1 -", number(sub, 24) + " " + number(sub, 0));
    }

    // a gallery picker's provider: it lends its photos for reading only
    public static class Picker extends MediaStoreProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Any mode but read-only is refused, so the resize must open the photo for reading
            // only.
            if (!"r".equals(mode)) throw new SecurityException("read only");
            return super.openFile(uri, mode);
        }
    }

    @Test
    public void aPhotoFromAReadOnlyPickerIsResizedBeforeN() throws Exception {
        ProviderInfo info = new ProviderInfo();
        info.authority = "picker";
        Robolectric.buildContentProvider(Picker.class).create(info);
        photo("Camera", Color.RED, 1000);
        int sdk = Build.VERSION.SDK_INT;   // (from N on, ExifInterface dups the descriptor, which this host can't)
        // SDK_INT is static, so it is put back in finally; otherwise later tests would run as M.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            assertEquals('r', tone(new ClsImageUtil(main).resizeImg(Uri.parse("content://picker/images/1"))));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
