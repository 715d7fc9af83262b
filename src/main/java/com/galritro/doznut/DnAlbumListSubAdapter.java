/*
 * Fills a photo picker grid in which each list row shows up to three thumbnails, and tracks which
 * photos the user checks and in what order. getView binds a row's data, loads each local image
 * through the shared image loader, and restores the check states kept per position. Each checkbox
 * change goes through checkedListener to setCheckList, which numbers the selected photos in the
 * order they were checked, caps the count and reports it to the album screen. Several maps keyed
 * by image file id link each photo to the count views that currently show it, and these links are
 * rebuilt as row views are recycled.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvatix.doznut.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class DnAlbumListSubAdapter extends BaseAdapter {

    /**
     * Holder of the row being bound. getView reassigns it on every call and setImgLayout reads it,
     * so it only refers to the right row during a getView call.
     */
    private viewHolder viewHolder;
    private List<DnAlbumListSubData> listSubDatas = null;
    /**
     * Check state per list position. Each position maps to its three image file ids, and each
     * starts as false. The entry is created the first time getView sees that position.
     */
    private HashMap<Integer, HashMap<String, Boolean>> isCheckListArray;
    /**
     * Maps an image file id to the count badge container of the row view now showing that photo.
     * getView drops and replaces the entries of a recycled view, so only photos that are currently
     * bound have a live mapping.
     */
    private HashMap<String, FrameLayout> uploadCntBackList;
    /**
     * Same mapping as uploadCntBackList, but to the TextView that shows the photo's selection
     * number.
     */
    private HashMap<String, TextView> uploadCntList;
    /**
     * Checked file ids in the order they were checked. The LinkedHashMap keeps insertion order,
     * which setCheckList uses to number the photos 1, 2, 3 and so on.
     */
    private LinkedHashMap<String, TextView> uploadCntLinkedList;
    /**
     * File id to file path for every photo getView has bound, so the path can be looked up when
     * the photo is checked.
     */
    private LinkedHashMap<String, String> uploadCntLinkedListImageArray;
    /**
     * File id to the number last given to that checked photo, kept as a string. getView uses it to
     * restore the badge text when the row is bound again.
     */
    private LinkedHashMap<String, String> uploadCnt;
    /**
     * Paths of the checked photos in selection order, keyed by file id. It is static and is
     * replaced with an empty map by each new adapter.
     */
    public static LinkedHashMap<String, String> uploadCntLinkedListImagePath = null;
    /**
     * getView adds a file URI here for each non-empty tile it binds, with one list per column.
     */
    public static ArrayList<String> leftImgArray = new ArrayList<>(), centerImgArray = new ArrayList<>(), rightImgArray = new ArrayList<>();
    private Activity albumListSubAdapterAct;
    private ActAlbumListSub albumListSubAct;
    private DisplayImageOptions options;
    private ClsDn dn = null;
    private ClsSetting setting = null;
    /**
     * Width and height in pixels of each square tile, and the limit on checked photos: 20, or 1 in
     * the "join" album type.
     */
    private int layoutSize, maxUploadCnt = 20;

    /**
     * ActAlbumListSub.albumListSubAct must already be set when this runs, because setCheckList
     * reports counts to it.
     */
    DnAlbumListSubAdapter(Activity albumListSubAdapterAct, List<DnAlbumListSubData> listSubDatas) {
        this.albumListSubAdapterAct = albumListSubAdapterAct;

        if (dn == null) {
            dn = new ClsDn(this.albumListSubAdapterAct);
        }
        if (setting == null) {
            setting = new ClsSetting(this.albumListSubAdapterAct);
        }

        if (this.listSubDatas == null) {
            this.listSubDatas = listSubDatas;
        }

        if ("join".contentEquals(setting.getAlbumType())) {
            maxUploadCnt = 1;
        }

        albumListSubAct = ActAlbumListSub.albumListSubAct;
        isCheckListArray = new HashMap<>();
        uploadCntBackList = new HashMap<>();
        uploadCntList = new HashMap<>();
        uploadCntLinkedList = new LinkedHashMap<>();
        uploadCntLinkedListImageArray = new LinkedHashMap<>();
        uploadCntLinkedListImagePath = new LinkedHashMap<>();
        uploadCnt = new LinkedHashMap<>();

        // The configuration is applied to the process-wide ImageLoader singleton, so it holds for
        // every later displayImage call in the app.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.albumListSubAdapterAct)
                // 캐싱 쓰레드 우선순위
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .threadPoolSize(9)
                // 명시적 크기 이미지만 메모리에 캐시
                .denyCacheImageMultipleSizesInMemory()
                // 캐시 파일 이름을 md5 로 지어줌
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                // 쓰레드 큐 처리 순서 : LIFO
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                // 디스크 캐시 크기 50MB
                .diskCacheSize(50 * 1024 * 1024)
                .build();

        ImageLoader.getInstance().init(config);
        //  이미지 로더 초기화

        layoutSize = getImgSize(3);
        //  이미지 레이아웃 크기 (화면 너비의 1/3)

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.album_loding_mg)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    /**
     * There is one list entry per row of three photos.
     */
    @Override
    public int getCount() {
        return listSubDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return listSubDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    /**
     * Keeps BaseAdapter's default of one view type, so every recycled view is the same three-tile
     * row layout.
     */
    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DnAlbumListSubData listSubData = listSubDatas.get(position);

        // A new row is inflated, its child views are cached in a holder, and its tiles are sized.
        // The holder is stored as the tag so that a recycled row skips the findViewById lookups.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) albumListSubAdapterAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            viewHolder = new viewHolder();
            convertView = mInflater.inflate(R.layout.act_album_list_sub_item, parent, false);

            viewHolder.albumListSubItemImgBackLeft = (RelativeLayout) convertView.findViewById(R.id.album_list_sub_item_img_back_left);
            viewHolder.albumListSubItemImgLeft = (ImageView) convertView.findViewById(R.id.album_list_sub_item_img_left);
            viewHolder.albumListSubItemCheckLeft = (CheckBox) convertView.findViewById(R.id.album_list_sub_item_check_left);
            viewHolder.albumListSubUploadCntBackLeft = (FrameLayout) convertView.findViewById(R.id.album_list_sub_upload_cnt_back_left);
            viewHolder.albumListSubUploadCntLeft = (TextView) convertView.findViewById(R.id.album_list_sub_upload_cnt_left);

            viewHolder.albumListSubItemImgBackCenter = (RelativeLayout) convertView.findViewById(R.id.album_list_sub_item_img_back_center);
            viewHolder.albumListSubItemImgCenter = (ImageView) convertView.findViewById(R.id.album_list_sub_item_img_center);
            viewHolder.albumListSubItemCheckCenter = (CheckBox) convertView.findViewById(R.id.album_list_sub_item_check_center);
            viewHolder.albumListSubUploadCntBackCenter = (FrameLayout) convertView.findViewById(R.id.album_list_sub_upload_cnt_back_center);
            viewHolder.albumListSubUploadCntCenter = (TextView) convertView.findViewById(R.id.album_list_sub_upload_cnt_center);

            viewHolder.albumListSubItemImgBackRight = (RelativeLayout) convertView.findViewById(R.id.album_list_sub_item_img_back_right);
            viewHolder.albumListSubItemImgRight = (ImageView) convertView.findViewById(R.id.album_list_sub_item_img_right);
            viewHolder.albumListSubItemCheckRight = (CheckBox) convertView.findViewById(R.id.album_list_sub_item_check_right);
            viewHolder.albumListSubUploadCntBackRight = (FrameLayout) convertView.findViewById(R.id.album_list_sub_upload_cnt_back_right);
            viewHolder.albumListSubUploadCntRight = (TextView) convertView.findViewById(R.id.album_list_sub_upload_cnt_right);

            // Must come after the holder fields are filled, because setImgLayout reads them
            // through the viewHolder field.
            setImgLayout(layoutSize);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (viewHolder) convertView.getTag();
        }

        // The first time a position is shown, all three of its photos start unchecked. Later calls
        // keep whatever setCheckList stored.
        if (!isCheckListArray.containsKey(position)) {
            HashMap<String, Boolean> obj = new HashMap<>();

            obj.put(listSubData.getLeftImageFileId(), false);
            obj.put(listSubData.getCenterImageFileId(), false);
            obj.put(listSubData.getRightImageFileId(), false);

            isCheckListArray.put(position, obj);
        }

        // Checking only the left id is enough because a row's three ids are always mapped
        // together. Example: a view that showed row 0 now binds row 12. Row 12's left id does not
        // point at this view, so every entry pointing at its three badges is removed before the
        // new ids are mapped.
        if (uploadCntBackList.get(listSubData.getLeftImageFileId()) != viewHolder.albumListSubUploadCntBackLeft) {
            // a recycled row view: the ids of the row it showed before no longer map to it
            uploadCntBackList.values().removeAll(Arrays.asList(viewHolder.albumListSubUploadCntBackLeft, viewHolder.albumListSubUploadCntBackCenter, viewHolder.albumListSubUploadCntBackRight));
            uploadCntBackList.put(listSubData.getLeftImageFileId(), viewHolder.albumListSubUploadCntBackLeft);
            uploadCntBackList.put(listSubData.getCenterImageFileId(), viewHolder.albumListSubUploadCntBackCenter);
            uploadCntBackList.put(listSubData.getRightImageFileId(), viewHolder.albumListSubUploadCntBackRight);
        }

        // The number TextViews are rebound the same way, so setCheckList writes numbers only into
        // views that currently show that photo.
        if (uploadCntList.get(listSubData.getLeftImageFileId()) != viewHolder.albumListSubUploadCntLeft) {
            uploadCntList.values().removeAll(Arrays.asList(viewHolder.albumListSubUploadCntLeft, viewHolder.albumListSubUploadCntCenter, viewHolder.albumListSubUploadCntRight));
            uploadCntList.put(listSubData.getLeftImageFileId(), viewHolder.albumListSubUploadCntLeft);
            uploadCntList.put(listSubData.getCenterImageFileId(), viewHolder.albumListSubUploadCntCenter);
            uploadCntList.put(listSubData.getRightImageFileId(), viewHolder.albumListSubUploadCntRight);
        }

        // Recorded on every bind, so a checked photo's path is still known in setCheckList after
        // its row has scrolled away.
        uploadCntLinkedListImageArray.put(listSubData.getLeftImageFileId(), listSubData.getLeftImageFilePath());
        uploadCntLinkedListImageArray.put(listSubData.getCenterImageFileId(), listSubData.getCenterImageFilePath());
        uploadCntLinkedListImageArray.put(listSubData.getRightImageFileId(), listSubData.getRightImageFilePath());

        // Left ImageBack Setting and Image Load
        String leftImgPath;
        String imagePath;
        Boolean isCheck;
        HashMap<String, Boolean> isCheckList = isCheckListArray.get(position);
        // One tag map is shared by the row's three checkboxes. Its "pos" is the same for all
        // three, and the listener finds the column from the view id rather than from this map.
        HashMap<String, Object> objectData = new HashMap<>();

        // Hidden first so a recycled view does not keep a previous row's photo when this row has
        // no left photo (null or empty path).
        viewHolder.albumListSubItemImgBackLeft.setVisibility(RelativeLayout.GONE);
        if (listSubData.getLeftImageFilePath() != null && !"".contentEquals(listSubData.getLeftImageFilePath())) {
            viewHolder.albumListSubItemImgBackLeft.setVisibility(RelativeLayout.VISIBLE);
            leftImgPath = listSubData.getLeftImageFilePath();
            imagePath = "file://" + leftImgPath;
            objectData.put("pos", position);
            objectData.put("albumListSubUploadCnt", viewHolder.albumListSubUploadCntLeft);
            ImageLoader.getInstance().displayImage(imagePath, viewHolder.albumListSubItemImgLeft, options);
            // The listener is attached before setChecked. If the recycled box's state differs,
            // setChecked fires setCheckList with the value already stored for this photo, which
            // reruns the numbering without changing the selection.
            viewHolder.albumListSubItemCheckLeft.setOnCheckedChangeListener(checkedListener);
            viewHolder.albumListSubItemCheckLeft.setTag(objectData);
            leftImgArray.add(imagePath);

            isCheck = isCheckList.get(listSubData.getLeftImageFileId());
            viewHolder.albumListSubItemCheckLeft.setChecked(isCheck);
            uploadCntBackList.get(listSubData.getLeftImageFileId()).setVisibility(isCheck ? View.VISIBLE : View.GONE);

            // The badge number comes from uploadCnt, so after scrolling back it still matches the
            // selection order, for example "2" for the second photo checked.
            if (isCheck) {
                viewHolder.albumListSubUploadCntLeft.setText(uploadCnt.get(listSubData.getLeftImageFileId()));
            }
        }

        // Center ImageBack Setting and Image Load
        String centerImgPath;
        // The center tile goes through the same steps as the left one.
        viewHolder.albumListSubItemImgBackCenter.setVisibility(RelativeLayout.GONE);
        if (listSubData.getCenterImageFilePath() != null && !"".contentEquals(listSubData.getCenterImageFilePath())) {
            viewHolder.albumListSubItemImgBackCenter.setVisibility(RelativeLayout.VISIBLE);
            centerImgPath = listSubData.getCenterImageFilePath();
            imagePath = "file://" + centerImgPath;
            objectData.put("pos", position);
            objectData.put("albumListSubUploadCnt", viewHolder.albumListSubUploadCntCenter);
            ImageLoader.getInstance().displayImage(imagePath, viewHolder.albumListSubItemImgCenter, options);
            viewHolder.albumListSubItemCheckCenter.setOnCheckedChangeListener(checkedListener);
            viewHolder.albumListSubItemCheckCenter.setTag(objectData);
            centerImgArray.add(imagePath);

            isCheck = isCheckList.get(listSubData.getCenterImageFileId());
            viewHolder.albumListSubItemCheckCenter.setChecked(isCheck);
            uploadCntBackList.get(listSubData.getCenterImageFileId()).setVisibility(isCheck ? View.VISIBLE : View.GONE);

            if (isCheck) {
                viewHolder.albumListSubUploadCntCenter.setText(uploadCnt.get(listSubData.getCenterImageFileId()));
            }
        }

        // Right ImageBack Setting and Image Load
        String rightImgPath;
        // The right tile goes through the same steps as the left one.
        viewHolder.albumListSubItemImgBackRight.setVisibility(RelativeLayout.GONE);
        if (listSubData.getRightImageFilePath() != null && !"".contentEquals(listSubData.getRightImageFilePath())) {
            viewHolder.albumListSubItemImgBackRight.setVisibility(RelativeLayout.VISIBLE);
            rightImgPath = listSubData.getRightImageFilePath();
            imagePath = "file://" + rightImgPath;
            objectData.put("pos", position);
            objectData.put("albumListSubUploadCnt", viewHolder.albumListSubUploadCntRight);
            ImageLoader.getInstance().displayImage(imagePath, viewHolder.albumListSubItemImgRight, options);
            viewHolder.albumListSubItemCheckRight.setOnCheckedChangeListener(checkedListener);
            viewHolder.albumListSubItemCheckRight.setTag(objectData);
            rightImgArray.add(imagePath);

            isCheck = isCheckList.get(listSubData.getRightImageFileId());
            viewHolder.albumListSubItemCheckRight.setChecked(isCheck);
            uploadCntBackList.get(listSubData.getRightImageFileId()).setVisibility(isCheck ? View.VISIBLE : View.GONE);

            if (isCheck) {
                viewHolder.albumListSubUploadCntRight.setText(uploadCnt.get(listSubData.getRightImageFileId()));
            }
        }

        return convertView;
    }

    /**
     * Sends each checkbox change to setCheckList with the file id of the box's column, chosen by
     * view id. The row comes from "pos" in the tag that getView set.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            HashMap<String, Object> objectData = (HashMap<String, Object>) compoundButton.getTag();
            int pos = Integer.valueOf(objectData.get("pos").toString());
            DnAlbumListSubData listSubData = listSubDatas.get(pos);

            switch (compoundButton.getId()) {
                case R.id.album_list_sub_item_check_left:
                    setCheckList(isChecked, listSubData.getLeftImageFileId(), pos, compoundButton);
                    break;
                case R.id.album_list_sub_item_check_center:
                    setCheckList(isChecked, listSubData.getCenterImageFileId(), pos, compoundButton);
                    break;
                case R.id.album_list_sub_item_check_right:
                    setCheckList(isChecked, listSubData.getRightImageFileId(), pos, compoundButton);
                    break;
            }
        }
    };

    /**
     * Stores the new state for the photo, updates the ordered selection, renumbers the badges,
     * enforces maxUploadCnt and passes the resulting count to the album screen.
     */
    private void setCheckList(Boolean isChecked, String imgFileId, Integer pos, CompoundButton compoundButton) {
        HashMap<String, Boolean> isCheckList = isCheckListArray.get(pos);
        isCheckList.put(imgFileId, isChecked);
        isCheckListArray.put(pos, isCheckList);

        // In "join" mode a check change leaves the badge visibility as it is.
        if (!"join".contentEquals(setting.getAlbumType())) {
            uploadCntBackList.get(imgFileId).setVisibility(isChecked ? View.VISIBLE : View.GONE);
        }

        // Comparing the size before and after shows whether a photo was unchecked: checking adds
        // nothing to uploadCnt at this point, while unchecking removes one entry.
        int beforeUploadCnt = uploadCnt.size();
        if (isChecked) {
            // Checking a photo that is already selected keeps its original place in the order.
            if (!uploadCntLinkedList.containsKey(imgFileId)) {
                uploadCntLinkedList.put(imgFileId, uploadCntList.get(imgFileId));
                uploadCntLinkedListImagePath.put(imgFileId, uploadCntLinkedListImageArray.get(imgFileId));
            }
        } else {
            uploadCntLinkedList.remove(imgFileId);
            uploadCnt.remove(imgFileId);
            uploadCntLinkedListImagePath.remove(imgFileId);
        }
        int afterUploadCnt = uploadCnt.size();

        int cnt = 1;
        int linkedMapSize = uploadCntLinkedList.size();

        // 선택 순서대로 번호를 다시 매김
        for (Map.Entry<String, TextView> entry : uploadCntLinkedList.entrySet()) {
            TextView cntView = uploadCntList.get(entry.getKey());   // the row view showing that photo now, if any
            if (cntView != null && (!uploadCnt.containsKey(entry.getKey()) || beforeUploadCnt > afterUploadCnt)) {
                cntView.setText(String.valueOf(cnt));
            }
            uploadCnt.put(entry.getKey(), String.valueOf(cnt));
            cnt++;
        }

        // Example with a limit of 20: the 21st check has already been numbered 21 by the loop and
        // is undone here. setChecked(false) fires the listener again, which runs the unchecking
        // path and removes the entry, so the containsKey check below may find it already gone.
        if (linkedMapSize > maxUploadCnt) {
            compoundButton.setChecked(false);
            uploadCntBackList.get(imgFileId).setVisibility(View.GONE);
            isCheckList.put(imgFileId, false);
            if (uploadCntLinkedList.containsKey(imgFileId)) {
                uploadCntLinkedList.remove(imgFileId);
                uploadCnt.remove(imgFileId);
                uploadCntLinkedListImagePath.remove(imgFileId);
            }
            ClsLang lang = new ClsLang(albumListSubAdapterAct);
            dn.showToast(albumListSubAdapterAct, String.valueOf(maxUploadCnt) + lang.getLang("max_upload_cnt"));
            // The count passed on never exceeds maxUploadCnt.
            linkedMapSize = maxUploadCnt;
        }

        albumListSubAct.updateUploadCnt(linkedMapSize);
    }

    /**
     * Example: a width of 1080 with gridSize 3 gives 360. Integer division drops the remainder, so
     * 1081 also gives 360.
     */
    private int getImgSize(int gridSize) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager mWindowManager = albumListSubAdapterAct.getWindowManager();
        mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels / gridSize;
    }

    /**
     * Makes all three tile containers of the holder in the field square, layoutWidth pixels on
     * each side.
     */
    private void setImgLayout(int layoutWidth) {
        ViewGroup.LayoutParams layoutParams_left = viewHolder.albumListSubItemImgBackLeft.getLayoutParams();
        ViewGroup.LayoutParams layoutParams_center = viewHolder.albumListSubItemImgBackCenter.getLayoutParams();
        ViewGroup.LayoutParams layoutParams_right = viewHolder.albumListSubItemImgBackRight.getLayoutParams();

        layoutParams_left.width = layoutWidth;
        layoutParams_left.height = layoutWidth;

        layoutParams_center.width = layoutWidth;
        layoutParams_center.height = layoutWidth;

        layoutParams_right.width = layoutWidth;
        layoutParams_right.height = layoutWidth;

        viewHolder.albumListSubItemImgBackLeft.setLayoutParams(layoutParams_left);
        viewHolder.albumListSubItemImgBackCenter.setLayoutParams(layoutParams_center);
        viewHolder.albumListSubItemImgBackRight.setLayoutParams(layoutParams_right);
    }

    /**
     * Cached child views of one three-tile row. Each tile has a container, an image, a checkbox,
     * and a number badge with its container.
     */
    private class viewHolder {
        RelativeLayout albumListSubItemImgBackLeft = null, albumListSubItemImgBackCenter = null, albumListSubItemImgBackRight = null;
        ImageView albumListSubItemImgLeft = null, albumListSubItemImgCenter = null, albumListSubItemImgRight = null;
        CheckBox albumListSubItemCheckLeft = null, albumListSubItemCheckCenter = null, albumListSubItemCheckRight = null;
        FrameLayout albumListSubUploadCntBackLeft = null, albumListSubUploadCntBackCenter = null, albumListSubUploadCntBackRight = null;
        TextView albumListSubUploadCntLeft = null, albumListSubUploadCntCenter = null, albumListSubUploadCntRight = null;
    }
}
