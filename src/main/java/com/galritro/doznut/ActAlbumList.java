/*
 * Lists the device's image folders so the user can pick one to upload from. onCreate loads the
 * layout and helpers, then initSetting runs setLang, setAlbumList and setEvent in that order.
 * setAlbumList calls getAlbumList, which reads bucket names from MediaStore and runs a second
 * query for each new bucket to get its folder path, a file path and an image count, packing each
 * result into a JSONObject. Those objects become DnAlbumListData rows that are shown through
 * DnAlbumListAdapter.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belvatix.doznut.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 업로드할 앨범 이미지 리스트
 */
@SuppressWarnings("FieldCanBeLocal")
public class ActAlbumList extends Activity {

    /**
     * Set to the current instance in onCreate so other classes can reach this screen; nothing in
     * this class clears it.
     */
    public static Activity albumListAct = null; //public
    private ClsLang lang = null;

    private ClsBackPressClose backPressClose = null;
    private LinearLayout albumListCameraRollNavigationBar = null;
    private ImageView albumListCameraRollClose = null;
    private Context albumListCon = null;
    private List<DnAlbumListData> albumList = new ArrayList<>();
    private ListView listView = null;
    private DnAlbumListAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // A restored instance is closed at once instead of being rebuilt, so the folder list is
        // never restored from saved state.
        if (savedInstanceState != null) { finish(); return; }

        setContentView(R.layout.act_album_list);   //카메라 롤 레이아웃 설정

        // These null guards create each helper only once per instance.
        if(albumListCon == null) albumListCon = this;
        if(lang == null) lang = new ClsLang(albumListCon);
        if(backPressClose == null) backPressClose = new ClsBackPressClose(this);

        albumListAct = ActAlbumList.this;

        initSetting();
    }

    @Override
    public void finish() {

        super.finish();
        // Because the exit animation is set here, every way of closing the screen, the close
        // button included, slides it out to the bottom.
        overridePendingTransition(0, R.anim.anim_slide_out_bottom);
    }

    //Resource.갤러리리스트.xml 파일의 전체 리스트 설정
    private void initSetting(){
        // setLang must run after setContentView, because it finds its TextViews by id in the
        // loaded layout.
        setLang();
        setAlbumList();
        setEvent();
    }

    //Resource.갤러리리스트.xml 파일의 일부 컴포넌트 이벤트 설정
    private void setEvent(){
        if(albumListCameraRollNavigationBar == null) albumListCameraRollNavigationBar =  findViewById(R.id.album_list_camera_roll_navigation_bar);
        if(albumListCameraRollClose == null) albumListCameraRollClose =  findViewById(R.id.album_list_camera_roll_close);

        albumListCameraRollNavigationBar.setBackgroundResource(R.color.pointColor);
        albumListCameraRollClose.getBackground().setColorFilter(new LightingColorFilter( Color.parseColor("#ffffff"), Color.parseColor("#ffffff") ) );    //닫기버튼 색상 하얀색으로

        //화면 닫기 버튼 기능 설정
        albumListCameraRollClose.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                finish();
            }
        });
    }

    //앨범 폴더 리스트 설정
    private void setAlbumList(){
        // getAlbumList always returns an array and never null, so this branch always runs; an
        // empty array gives an adapter over an empty list.
        JSONArray files = getAlbumList(albumListCon);
        if ( files != null) {
            for( int i =0; i < files.length(); i++){
                JSONObject fileJson;
                try {
                    fileJson = files.getJSONObject(i);

                    String cameraListName = fileJson.getString("imageListName");
                    String cameraListPath = fileJson.getString("imageListPath");
                    String cameraListFilePath = fileJson.getString("imageListFilePath");
                    // getAlbumList stores the count as a string, and getLong converts a numeric
                    // string to a number.
                    Long cameraListFileCnt = fileJson.getLong("imageListFileCnt");

                    DnAlbumListData mData = new DnAlbumListData();
                    mData.setTitle(cameraListName);
                    mData.setPath(cameraListPath);
                    mData.setFilePath(cameraListFilePath);
                    mData.setListFileCnt(cameraListFileCnt);

                    albumList.add(mData);

                } catch (JSONException e) {
                    // A malformed entry is logged and skipped, and the loop carries on with the
                    // next folder.
                    e.printStackTrace();
                }
            }
            if(listView == null) listView =  findViewById(R.id.album_list);
            if(adapter == null) adapter = new DnAlbumListAdapter(ActAlbumList.this, albumList);
            listView.setAdapter(adapter);
        }
    }

    //폴더 리스트 가져오기
    private JSONArray getAlbumList(Context context){
        // Only the bucket name is selected, but the query returns one row per image, so each
        // bucket name comes back once for every image in it.
        String[] projection = new String[] {
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
        };
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cur = context. getContentResolver().query(images, projection, null, null, null);
        JSONArray imageArray = new JSONArray();
        ArrayList<String> saveList = new ArrayList<String>();
        if (cur != null && cur.getCount() > 0) {
            cur.moveToFirst();

            while(!cur.isAfterLast()){
                // Rows with a null or empty bucket name are skipped.
                if(cur.getString(0) != null && !"".contentEquals(cur.getString(0))){
                    boolean isListAdd = true;
                    // A trailing slash is added so that the LIKE pattern below matches the end of
                    // a folder path: bucket "Camera" becomes "Camera/" and matches
                    // ".../DCIM/Camera/".
                    String imageListName = cur.getString(0) + "/";

                    // ' 문자처리
                    if(imageListName.contains("'")){
                        // Single quotes are doubled because the name is spliced into an SQL string
                        // literal: "Bob's/" becomes "Bob''s/".
                        imageListName = imageListName.replaceAll("'", "''");
                    }

                    // This is a case-insensitive search of the names already handled; a match
                    // clears isListAdd, so the sub query runs only once for each bucket.
                    for(int j = 0; j < saveList.size(); j++){
                        if(saveList.get(j).equalsIgnoreCase(imageListName)) {
                            saveList.add(imageListName);
                            isListAdd = false;
                            break;
                        }
                    }
                    if(isListAdd){
                        saveList.add(imageListName);
                        // This SQL expression strips DISPLAY_NAME from DATA, which leaves the
                        // containing folder with its trailing slash: ".../Camera/a.jpg" becomes
                        // ".../Camera/".
                        String folderPath = "replace("+MediaStore.Images.Media.DATA+", "+MediaStore.Images.Media.DISPLAY_NAME+", '')";
                        // The filter matches by folder suffix, so folders with the same bucket
                        // name under different parents are counted together. "limit 1" is added
                        // through the sort-order argument, so at most one row is returned.
                        Cursor subCur = context. getContentResolver().query(
                                images, new String[]{ folderPath, MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA, "count("+ MediaStore.Images.Media.DATA+")", "max("+ MediaStore.Images.Media.DATE_TAKEN+")" },
                                folderPath + " like '%" + imageListName + "'" , null, MediaStore.Images.Media.DATE_TAKEN + " DESC limit 1");

                        if (subCur != null && subCur.getCount() > 0) {
                            subCur.moveToFirst();
                            while(!subCur.isAfterLast()){

                                // All five string columns must be non-null and non-empty; the
                                // sixth column, max(DATE_TAKEN), is never read.
                                if(subCur.getString(0) != null &&
                                        subCur.getString(1) != null &&
                                        subCur.getString(2) != null &&
                                        subCur.getString(3) != null &&
                                        subCur.getString(4) != null &&
                                        !"".contentEquals(subCur.getString(0)) &&
                                        !"".contentEquals(subCur.getString(1)) &&
                                        !"".contentEquals(subCur.getString(2)) &&
                                        !"".contentEquals(subCur.getString(3)) &&
                                        !"".contentEquals(subCur.getString(4))
                                ) {
                                    try {
                                        JSONObject folderData = new JSONObject();

                                        // Index 0 is the folder path, 3 is a file path and 4 is
                                        // the count, which is stored as a string; imageLastID is
                                        // not read by setAlbumList.
                                        folderData.put("imageListPath", subCur.getString(0));
                                        folderData.put("imageLastID", subCur.getString(1));
                                        folderData.put("imageListName", subCur.getString(2));
                                        folderData.put("imageListFilePath", subCur.getString(3));
                                        folderData.put("imageListFileCnt", subCur.getString(4));

                                        imageArray.put(folderData);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                subCur.moveToNext();
                            }
                        }
                        // The sub cursor is closed for every bucket, whether or not it returned
                        // any rows.
                        if (subCur != null) subCur.close();
                    }
                }
                cur.moveToNext();
            }
            saveList.clear();
        }
        if (cur != null) cur.close();
        return imageArray;
    }

    /**
     * Each id name both finds its TextView through getIdentifier and serves as the key passed to
     * ClsLang.getLang; if a name has no matching view, findViewById returns null.
     */
    private void setLang(){
        //다국어 적용 컴포넌트 목록
        String[] compLang = new String[]{ "album_list_camera_roll"};
        TextView[] compTemp = new TextView[compLang.length];
        for(int i = 0; i < compTemp.length; i++) {
            compTemp[i] = findViewById(getResources().getIdentifier(compLang[i], "id", albumListCon.getPackageName()));
            compTemp[i].setText(lang.getLang(compLang[i]));
        }
    }

}
