/*
 * Fills a list of album rows from DnAlbumListData items, each row showing a thumbnail loaded from
 * a local file, a title and a photo count. The constructor configures the process-wide Universal
 * Image Loader and the per-image display options before any row is drawn. getView reuses row views
 * through a holder kept in each view's tag. Tapping a row opens ActAlbumListSub with that album's
 * path under "listPath" and plays a slide-in transition.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvatix.doznut.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.HashMap;
import java.util.List;

/*****************************************************************************************************************************
* 기능
*     - 앨범 2단계 앨범 목록 처리용 클래스
****************************************************************************************************************************/

class DnAlbumListAdapter extends BaseAdapter {

    private ClsDn dn                            = null;
    private Activity albumListAdapterAct        = null;
    private LayoutInflater inflater             = null;
    /**
     * Holds the caller's list itself, not a copy.
     */
    private List<DnAlbumListData> listDatas     = null;
    private DisplayImageOptions options;



    //리스트 뷰 요소 구현
    private class viewHolder {
        /**
         * Cached child views, so findViewById runs once per inflated row instead of on every bind.
         */
        LinearLayout albumListBtn       = null;
        ImageView thumbNail             = null;
        TextView title                  = null;
        TextView albumListCnt           = null;
    }



    DnAlbumListAdapter(Activity _activity, List<DnAlbumListData> _datas) {
        if(dn == null)
        {
            dn		= new ClsDn(albumListAdapterAct);
        }
        if(albumListAdapterAct == null) {
            albumListAdapterAct = _activity;
        }
        if(inflater == null) {
            inflater = (LayoutInflater) albumListAdapterAct.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }
        if(listDatas == null) {
            listDatas = _datas;
        }

        // Thread priority is NORM_PRIORITY - 2 = 3. LIFO loads the most recently requested image
        // first, so rows just scrolled into view fill before rows already scrolled past.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(albumListAdapterAct)
                 .threadPriority(Thread.NORM_PRIORITY - 2) // 스레드 우선순위 지정.
                 .denyCacheImageMultipleSizesInMemory() // 캐시가 여러 크기로 조정된 이미지를 메모리에 전달 비활성화
                 .diskCacheFileNameGenerator(new Md5FileNameGenerator()) // 캐시 파일의 이름 생성
                 .tasksProcessingOrder(QueueProcessingType.LIFO) // 해당 메소드를 호출하면, 이미지 로더 로딩, 이미지들을 가져오는 순서를 정함. 제일 나중에 요청된 것부터 가져오는 것이 LIFO, 먼저 요청된 것부터라면, FIFO
                 .writeDebugLogs() // 디버그 로그 남기기
                 .build();
        // The singleton must be initialized before getView calls displayImage.
        ImageLoader.getInstance().init(config); // ImageLoader 초기화

        // Shows a placeholder while loading, caches in memory and on disk, and applies EXIF
        // orientation so rotated photos display upright.
        options = new DisplayImageOptions.Builder()
                 .showImageOnLoading(R.mipmap.album_loding_mg) //이미지 로딩 하는 동안 기본적으로 나타나게 하고 싶은 이미지 등록.
                 .cacheInMemory(true) //캐시 설정. 메모리와, 디스크에 캐시를 한다.
                 .cacheOnDisk(true)
                 .considerExifParams(true) // EXIF 파라미터 작업할 것인지 설정
                 .build();
    }

    @Override
    public int getCount() {
        return listDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return listDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // BaseAdapter reports a single view type, so any recycled row fits any position.
        return super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        viewHolder holder	= null;

        if(convertView == null) {
            // attachToRoot is false because the list view adds the row itself.
            convertView		= inflater.inflate(R.layout.act_album_list_item, parent, false);

            holder			= new viewHolder();

            holder.albumListBtn		= (LinearLayout) convertView.findViewById(R.id.album_list_btn);

            holder.thumbNail		= (ImageView) convertView.findViewById(R.id.album_list_img);
            holder.title			= (TextView) convertView.findViewById(R.id.album_list_subject);
            holder.albumListCnt		= (TextView) convertView.findViewById(R.id.album_list_cnt);

            convertView.setTag(holder);
        }
        else {
            holder = (viewHolder) convertView.getTag();
        }

        DnAlbumListData data			= listDatas.get(position);

        final String listPath			= data.getPath();
        final String fileImgPath        = "file://" +data.getFilePath();


        //TODO 썸네일 이미지 처리
        ImageLoader.getInstance().displayImage(fileImgPath, holder.thumbNail, options);

        // 리스트 제목.
        holder.title.setText(data.getTitle());
        // 앨범 안에 사진수
        holder.albumListCnt.setText(data.getListFileCnt().toString());
        // 해당 하는 앨범을 눌렀을 때 하부 앨범으로 이동하는 버튼
        holder.albumListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is replaced on each bind, so a recycled row opens the album it
                // currently shows, captured here through the final listPath.
                HashMap<String, String> subValues = new HashMap<String, String>();
                subValues.put("listPath", listPath);
                dn.moveActivityDatas(albumListAdapterAct, ActAlbumListSub.class, subValues);
                // overridePendingTransition applies only to a transition started just before it,
                // so it follows the move call.
                albumListAdapterAct.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_hold);
            }

        });



        return convertView;
    }
}
