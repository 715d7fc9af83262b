/*
 * Shows the images of one folder, chosen by the "listPath" intent extra, as a grid of three-image
 * rows, and uploads the images the user picks. onCreate builds the helpers, then initSetting runs
 * setLang, setAlbumListSub and setEvent. setAlbumListSub turns the flat JSONArray from
 * getAlbumList into DnAlbumListSubData rows with left, center and right slots. Selection state
 * lives in static collections of DnAlbumListSubAdapter: the upload button reads
 * uploadCntLinkedListImagePath, and the three image arrays are cleared on a fling and in finish.
 * updateUploadCnt shows or hides the count badge and the upload button.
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
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvatix.doznut.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 화면 상단 지정된 앨범명
 */
@SuppressWarnings("FieldCanBeLocal")
public class ActAlbumListSub extends Activity{
    /**
     * Set in onCreate; it gives other classes a way to call updateUploadCnt on the running screen.
     */
    public static ActAlbumListSub albumListSubAct = null; //public
    /**
     * Because this field is static, finish and onDestroy unbind whichever grid setAlbumListSub
     * assigned most recently.
     */
    private static ListView listGridView = null;

    private ClsLang lang = null;
    private ClsBackPressClose backPressClose = null;
    private RelativeLayout albumListSubNavigationBar = null;
    private TextView albumListSubUploadCnt = null;
    private FrameLayout albumListSubUploadCntBack = null;
    private TextView albumListSubUploadBnt = null;
    private ImageView albumListSubBack = null;
    private Context albumListSubCon = null;
    private List<DnAlbumListSubData> rowList = new ArrayList<>();
    private DnAlbumListSubAdapter adapter = null;
    private LinearLayout photoProgress = null;

    private ClsDn clsDn = null;
    private ClsDnApi dnApi = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance is closed at once instead of being rebuilt from saved state.
        if (savedInstanceState != null) { finish(); return; }
        setContentView(R.layout.act_album_list_sub);   //화면 레이아웃 설정

        if(albumListSubCon == null) albumListSubCon = this;                     //전체 화면
        albumListSubAct = ActAlbumListSub.this;               //화면

        if(photoProgress == null) photoProgress =  findViewById(R.id.photo_progress);

        if(lang == null) lang = new ClsLang(albumListSubCon);                     //다국어 번역 관리
        if(clsDn == null) clsDn = new ClsDn(albumListSubCon);
        if(dnApi == null) dnApi = new ClsDnApi(albumListSubCon);
        if(backPressClose == null) backPressClose = new ClsBackPressClose(this);

        initSetting();
    }

    @Override
    public void finish() {
        super.finish();
        // anim_hold keeps the screen underneath still while this one slides out to the left.
        overridePendingTransition(R.anim.anim_hold, R.anim.anim_slide_out_left);

        // The grid's drawables are released before garbage collection is requested.
        unbindDrawables(listGridView);
        System.gc();

        // The adapter's static image arrays are emptied so the next opening starts with none; the
        // size checks only skip clearing lists that are already empty.
        if(DnAlbumListSubAdapter.leftImgArray.size() > 0) DnAlbumListSubAdapter.leftImgArray.clear();
        if(DnAlbumListSubAdapter.centerImgArray.size() > 0) DnAlbumListSubAdapter.centerImgArray.clear();
        if(DnAlbumListSubAdapter.rightImgArray.size() > 0) DnAlbumListSubAdapter.rightImgArray.clear();
    }

    /**
     * The unbinding is repeated here because the activity can be destroyed without going through
     * finish.
     */
    @Override  protected void onDestroy() {
        super.onDestroy();
        unbindDrawables(listGridView);
        System.gc();
    }

    /**
     * Walks the view tree recursively: it drops each ImageView's drawable and detaches every
     * background callback. A ViewGroup's children are handled before its own background resource
     * is reset to 0.
     */
    private void unbindDrawables(View view) {
        if (view == null) return;

        if (view instanceof ImageView) ((ImageView) view).setImageDrawable(null);
        if (view.getBackground() != null) view.getBackground().setCallback(null);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) unbindDrawables(((ViewGroup) view).getChildAt(i));
            view.setBackgroundResource(0);
        }
    }
    //앨범 리스트 이벤트 설정
    private void initSetting(){
        setLang();
        setAlbumListSub();
        setEvent();
    }

    //Resource.갤러리 리스트 앨범.xml 파일의 컴포넌트 이벤트 설정
    private void setEvent(){
        // The album type is read inside the click handler, so the value saved when the button is
        // pressed decides how the upload goes.
        final ClsSetting setting = new ClsSetting(albumListSubCon);
        if(albumListSubUploadCnt == null) albumListSubUploadCnt =  findViewById(R.id.album_list_sub_upload_cnt);
        if(albumListSubUploadCntBack == null) albumListSubUploadCntBack =  findViewById(R.id.album_list_sub_upload_cnt_back);

        if(albumListSubNavigationBar == null) albumListSubNavigationBar =  findViewById(R.id.album_list_sub_back_navigation_bar);
        if(albumListSubBack == null) albumListSubBack =  findViewById(R.id.album_list_sub_back_close);
        if(albumListSubUploadBnt == null) albumListSubUploadBnt =  findViewById(R.id.album_list_sub_upload_btn);

        albumListSubNavigationBar.setBackgroundResource(R.color.pointColor);

        albumListSubBack.getBackground().setColorFilter(new LightingColorFilter( Color.parseColor("#ffffff"), Color.parseColor("#ffffff") ) );    //닫기버튼 색상 하얀색으로

        //뒤로가기, 닫기버튼 이벤트
        albumListSubBack.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                finish();
            }
        });

        //업로드 버튼 기능 설정
        albumListSubUploadBnt.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // The progress view is shown before uploading starts; nothing in this class hides
                // it again.
                photoProgress.setVisibility(LinearLayout.VISIBLE);

                // The keys are copied into a list so they can be indexed. The loop runs from last
                // to first, so it visits them in reverse of the key set's iteration order: keys a,
                // b, c are handled as c, b, a.
                ArrayList keyAL = new ArrayList(DnAlbumListSubAdapter.uploadCntLinkedListImagePath.keySet());
                ArrayList<String> uploadImagePathArray = new ArrayList<>();

                for (int i = keyAL.size() - 1; i >= 0; i--) {
                    String imagePath = DnAlbumListSubAdapter.uploadCntLinkedListImagePath.get(keyAL.get(i));

                    File file = new File(imagePath);
                    // Each picked file is media-scanned before it is uploaded.
                    clsDn.mediaScan(file);

                    // With "join", each image is uploaded on its own as a profile image, and with
                    // "post", the paths are collected for one batch call after the loop; any other
                    // album type uploads nothing.
                    if("login".contentEquals(setting.getAlbumType())) {
                    }else if("join".contentEquals(setting.getAlbumType())) {
                        dnApi.setProfileImgeUpload(imagePath);
                    }else if("post".contentEquals(setting.getAlbumType())) {
                        uploadImagePathArray.add(imagePath);
                    }
                }

                if("post".contentEquals(setting.getAlbumType())) {
                    // The batch receives the paths in that reversed order.
                    dnApi.postImgeMultUpload(uploadImagePathArray);
                }
                // The cache folder is media-scanned after the uploads have been started.
                File dir = new File(clsDn.getCacheFolder());
                clsDn.mediaScan(dir);
            }
        });
    }

    //앨범 리스트 설정
    private void setAlbumListSub(){
        // The three counters hold the 1-based positions of the slots: left is 1, 4, 7…, center is
        // 2, 5, 8… and right is 3, 6, 9…; each counter moves ahead by three once its slot has been
        // filled.
        JSONArray files = getAlbumList(albumListSubCon);
        int fileCount = 1;
        int fileSubCount1 = 2;
        int fileSubCount2 = 3;

        String leftImgName = "";
        String leftImgPath= "";
        String leftImgId = "";

        String centerImgName= "";
        String centerImgPath = "";
        String centerImgId = "";

        String rightImgName = "";
        String rightImgPath = "";
        String rightImgId = "";

        for( int i =0; i < files.length(); i++){
            JSONObject fileJson;
            try {
                fileJson = files.getJSONObject(i);

                if(fileCount == i + 1){
                    leftImgName = fileJson.getString("imageName");
                    leftImgPath = fileJson.getString("imageFilePath");
                    leftImgId = fileJson.getString("imageFileId");
                }else if(fileSubCount1 == i + 1){
                    centerImgName = fileJson.getString("imageName");
                    centerImgPath = fileJson.getString("imageFilePath");
                    centerImgId = fileJson.getString("imageFileId");
                }else if(fileSubCount2 == i + 1){
                    rightImgName = fileJson.getString("imageName");
                    rightImgPath = fileJson.getString("imageFilePath");
                    rightImgId = fileJson.getString("imageFileId");
                }

                // A row is emitted after every third image or at the last one: 7 images give the
                // rows (1,2,3), (4,5,6) and (7), and the last row has empty center and right
                // slots.
                if(files.length() == i + 1 || fileSubCount2 == i + 1){
                    DnAlbumListSubData mData = new DnAlbumListSubData();

                    // A slot is filled only when its name, path and id are all non-empty; a slot
                    // with no image keeps the defaults of DnAlbumListSubData.
                    if(!"".contentEquals(leftImgName) &&
                            !"".contentEquals(leftImgPath) &&
                            !"".contentEquals(leftImgId)){
                        mData.setLeftImageFilePath(leftImgPath);
                        mData.setLeftImageFileId(leftImgId);
                    }
                    if(!"".contentEquals(centerImgName) &&
                            !"".contentEquals(centerImgPath) &&
                            !"".contentEquals(centerImgId)){
                        mData.setCenterImageFilePath(centerImgPath);
                        mData.setCenterImageFileId(centerImgId);
                    }
                    if(!"".contentEquals(rightImgName) &&
                            !"".contentEquals(rightImgPath) &&
                            !"".contentEquals(rightImgId)){
                        mData.setRightImageFilePath(rightImgPath);
                        mData.setRightImageFileId(rightImgId);
                    }

                    rowList.add(mData);

                    // The buffers are reset so that a partial last row does not carry over the
                    // previous row's images.
                    leftImgName = "";
                    leftImgPath= "";
                    leftImgId = "";

                    centerImgName= "";
                    centerImgPath = "";
                    centerImgId = "";

                    rightImgName = "";
                    rightImgPath = "";
                    rightImgId = "";
                }

                if(fileCount == i + 1){
                    fileCount +=3;
                }else if(fileSubCount1 == i + 1){
                    fileSubCount1 +=3;
                }else if(fileSubCount2 == i + 1){
                    fileSubCount2 +=3;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The adapter is created once and always holds the same rowList.
        if(adapter == null) adapter = new DnAlbumListSubAdapter(ActAlbumListSub.this, rowList);      	//리스트 정보 객체
        listGridView = findViewById(R.id.album_list_sub_list_grid);             //리스트뷰
        listGridView.setAdapter(adapter);                                       //리스트뷰 객체에 정보 객체 설정

        listGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @SuppressWarnings("deprecation")
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A fling empties the adapter's static image arrays.
                if (scrollState == SCROLL_STATE_FLING) {
                    if(DnAlbumListSubAdapter.leftImgArray.size() > 0) DnAlbumListSubAdapter.leftImgArray.clear();
                    if(DnAlbumListSubAdapter.centerImgArray.size() > 0) DnAlbumListSubAdapter.centerImgArray.clear();
                    if(DnAlbumListSubAdapter.rightImgArray.size() > 0) DnAlbumListSubAdapter.rightImgArray.clear();
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {  }
        });
    }

    /**
     * A count above zero shows the badge with that number and shows the upload button; zero or
     * less hides both and leaves the old text inside the hidden badge. The views used here are
     * looked up in setEvent, so this must not be called before setEvent has run.
     */
    public void updateUploadCnt(int cnt){
        if (cnt > 0) {
            albumListSubUploadCntBack.setVisibility(FrameLayout.VISIBLE);
            albumListSubUploadCnt.setText(String.valueOf(cnt));
            albumListSubUploadBnt.setVisibility(TextView.VISIBLE);
        }else {
            albumListSubUploadCntBack.setVisibility(FrameLayout.GONE);
            albumListSubUploadBnt.setVisibility(TextView.GONE);
        }
    }

    //이미지 정보 가져오기(이미지 이름, 경로, 아이디)
    private JSONArray getAlbumList(Context context){

        JSONArray imageArray= new JSONArray();

        // The folder path arrives as an intent extra; its apostrophes are doubled because it is
        // spliced into an SQL string literal.
        String listPath = getIntent().getStringExtra("listPath");
        // ' 문자처리
        if(listPath.contains("'")){
            listPath = listPath.replaceAll("'","''");
        }

        // An empty path skips the query and returns an empty array, which gives an empty grid.
        if(!"".contentEquals(listPath) ){
            String[] projection = new String[] {
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns._ID
            };
            Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // This uses the same folder expression as the folder list: DATA minus DISPLAY_NAME
            // must end with listPath, so "Camera/" matches ".../DCIM/Camera/x.jpg". Results are
            // ordered newest first by DATE_TAKEN.
            Cursor cur = context. getContentResolver().query(images, projection,
                    "replace("+MediaStore.Images.Media.DATA+", "+MediaStore.Images.Media.DISPLAY_NAME+", '') like '%" + listPath + "'" , null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();

                while(!cur.isAfterLast()){
                    // Images with a null or empty name, path or id are left out, so the slots
                    // filled later always have all three values.
                    if(cur.getString(0) != null &&
                            cur.getString(1) != null &&
                            cur.getString(2) != null &&
                            !"".contentEquals(cur.getString(0)) &&
                            !"".contentEquals(cur.getString(1)) &&
                            !"".contentEquals(cur.getString(2))
                    ) {
                        try {
                            JSONObject imageData = new JSONObject();

                            imageData.put("imageName", cur.getString(0));
                            imageData.put("imageFilePath", cur.getString(1));
                            imageData.put("imageFileId", cur.getString(2));

                            imageArray.put(imageData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    cur.moveToNext();
                }
            }
            if (cur != null) cur.close();
        }
        return imageArray;
    }

    /**
     * Each id name both finds its TextView and serves as the translation key passed to
     * ClsLang.getLang.
     */
    private void setLang(){
        //다국어 적용 컴포넌트 목록
        String[] compLang = new String[]{ "album_list_sub_back", "album_list_sub_upload_btn"};
        TextView[] compTemp = new TextView[compLang.length];
        for(int i = 0; i < compTemp.length; i++) {
            compTemp[i] = findViewById(getResources().getIdentifier(compLang[i], "id", albumListSubCon.getPackageName()));
            compTemp[i].setText(lang.getLang(compLang[i]));
        }
    }

}
