/*
 * Bottom sheet that lists recorded clips, highlights the clip being played, and reports taps to an
 * OnItemClickListener. An empty or null records list shows the empty-tips text and hides the list.
 * A tap on a row forwards the row and its record. A tap on a row's child view also moves the
 * highlight through setPalyIndex, which updates both playIndex and the adapter's selectedIndex.
 * The adapter rebinds only the old and new rows when the selection changes, and loads each
 * thumbnail asynchronously, applying it only if the row still shows the same cover key.
 */
package com.bridarex.chair.widget.xpopup;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.blankj.utilcode.util.ScreenUtils;
import com.lxj.xpopup.core.BottomPopupView;
import com.bridarex.baselib.util.oss.OssUtils;
import com.bridarex.baselib.util.GlideImageLoader;
import com.bridarex.chair.R;
import com.bridarex.chair.bean.ChairPlaybackVideoBean;
import com.bridarex.chair.widget.videoline.EventType;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.List;

import app.chair.PlaybackTimeUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import listener.OnItemClickListener;

/**
 * 描述: 椅播放页面的播放列表
 */
public class ChairPlaybackPlayerListPopupView extends BottomPopupView {
    /**
     * Used to build the layout manager and the adapter's list.
     */
    public final Context context;
    /**
     * 录制视频数据表
     */
    public List<ChairPlaybackVideoBean.RecordsBean> records = new ArrayList<>();
    public OnItemClickListener playListener;
    /**
     * Created in onCreate if still null, and otherwise reused.
     */
    public PlaybackVideoAdapter adapter;
    /**
     * 播放列表索引
     */
    public int playIndex = 0;

    /**
     * Keeps an empty records list and a playIndex of 0.
     */
    public ChairPlaybackPlayerListPopupView(Context context) {
        super(context);
        this.context = context;
    }

    public ChairPlaybackPlayerListPopupView(Context context, List<ChairPlaybackVideoBean.RecordsBean> records, int playIndex, OnItemClickListener playListener) {
        super(context);
        this.context = context;
        this.records = records;
        this.playIndex = playIndex;
        // The listener may be null, and click handlers check for null before calling it.
        this.playListener = playListener;
    }

    @Override
    public int getImplLayoutId() {
        return R.layout.chair_dialog_playback_video_list;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ImageView videoListClose = findViewById(R.id.video_list_close);
        TextView videoListEmptyTips = findViewById(R.id.video_list_empty_tips);
        RecyclerView videoList = findViewById(R.id.video_list);
        // Minimum height is 40% of ScreenUtils.getAppScreenHeight(), truncated to an int.
        videoList.setMinimumHeight((int) (ScreenUtils.getAppScreenHeight() * 0.4));
        if (records == null || records.size() == 0) {
            videoListEmptyTips.setVisibility(VISIBLE);
            videoList.setVisibility(GONE);
        } else {
            videoListEmptyTips.setVisibility(GONE);
            videoList.setVisibility(VISIBLE);
        }
        videoListClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        //播放列表 适配器
        if (adapter == null) {
            // The adapter gets the same records list object, so index positions in the handlers
            // below match the adapter rows.
            adapter = new PlaybackVideoAdapter(records);
        }
        //关闭条目变化时的刷新动画
        RecyclerView.ItemAnimator itemAnimator = videoList.getItemAnimator();
        // Turning off change animations stops the two rows rebound on each selection change from
        // animating.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        videoList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        videoList.setAdapter(adapter);
        // The adapter must exist before setPalyIndex, since that method calls the adapter
        // directly.
        videoList.scrollToPosition(playIndex);
        setPalyIndex(playIndex);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // A tap on the row itself reports the record but leaves the highlight unchanged.
                if (playListener != null && records.size() > 0) {
                    playListener.onItemClick(view, position, records.get(position));
                }
            }
        });
        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // The highlight moves before the listener is called, so the listener sees the new
                // playIndex.
                setPalyIndex(position);
                if (playListener != null && records.size() > 0) {
                    playListener.onItemClick(view, position, records.get(position));
                }
            }
        });
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
    }

    /**
     * 调整当前播放项索引
     *
     * @param palyIndex 播放列表索引
     */
    private void setPalyIndex(int palyIndex) {
        // Relies on adapter already being assigned by onCreate.
        adapter.setSelectedIndex(palyIndex);
        this.playIndex = palyIndex;
    }

    /**
     * Row colours depend on selectedIndex, which is compared with each row's layout position when
     * the row is bound.
     */
    public static class PlaybackVideoAdapter extends BaseQuickAdapter<ChairPlaybackVideoBean.RecordsBean, BaseViewHolder> {
        public final List<ChairPlaybackVideoBean.RecordsBean> beanList;
        /**
         * Starts at 0, so the first row is highlighted until setSelectedIndex is called.
         */
        public int selectedIndex;

        public PlaybackVideoAdapter(List<ChairPlaybackVideoBean.RecordsBean> beanList) {
            super(R.layout.chair_dialog_playback_video_list_item, beanList);
            this.beanList = beanList;
        }

        @Override
        public void convert(BaseViewHolder holder, ChairPlaybackVideoBean.RecordsBean recordBean) {
            // The layout position drives both the highlight test and the 1-based number shown in
            // the row.
            int index = holder.getLayoutPosition();
            holder.setGone(R.id.video_arrow, false);
            holder.itemView.setBackgroundColor(Color.parseColor("#131317"));
            if (index == selectedIndex) {
                holder.setTextColor(R.id.video_no, Color.parseColor("#00BCC6"));
                holder.setTextColor(R.id.video_name, Color.parseColor("#00BCC6"));
                holder.setTextColor(R.id.video_time, Color.parseColor("#00BCC6"));
            } else {
                holder.setTextColor(R.id.video_no, mContext.getResources().getColor(R.color.white));
                holder.setTextColor(R.id.video_name, mContext.getResources().getColor(R.color.white));
                holder.setTextColor(R.id.video_time, Color.parseColor("#A1A3A7"));
            }
            // 缩略图
            ImageView cover = holder.getView(R.id.video_cover);
            String coverKey = recordBean.getThumbnail();
            // The placeholder is shown first and the cover key is stored as a tag, so a recycled
            // row does not keep an old image.
            cover.setTag(R.id.video_cover, coverKey);
            cover.setImageResource(R.drawable.bg_big_chair_square);
            if (!TextUtils.isEmpty(coverKey)) {
                // The download callback loads the image only while the row's tag still equals this
                // key. Otherwise it just returns Unit.INSTANCE as the Kotlin lambda requires.
                OssUtils.downloadHeadCover(coverKey, thumbnail -> coverKey.equals(cover.getTag(R.id.video_cover)) ? loadCover(holder, thumbnail) : Unit.INSTANCE);
            }
            // 列表序号
            holder.setText(R.id.video_no, String.valueOf((index + 1)));
            // 视频所属事件名称
            holder.setText(R.id.video_name, EventType.convertType(recordBean.getTitle()).getEventTypeStr(mContext));
            // 片段时间
            String time = PlaybackTimeUtils.formatRecordRange(recordBean);
            holder.setText(R.id.video_time, time);
        }

        /**
         * 将缩略图加载到条目的封面上
         */
        public final Object loadCover(BaseViewHolder holder, String thumbnail) {
            // The ImageView is looked up from the holder when the download completes, not when the
            // row was bound.
            GlideImageLoader.loadImage(mContext, thumbnail, R.drawable.bg_big_chair_square, (ImageView) holder.getView(R.id.video_cover));
            return Unit.INSTANCE;
        }

        /**
         * 重设播放列表索引
         */
        public void setSelectedIndex(int selectedIndex) {
            // Rebinds the previous row only if it differs and is in range. The new row is rebound
            // whenever its index is below the list size, so calling again with the same index
            // refreshes just that row.
            int oldIndex = this.selectedIndex;
            this.selectedIndex = selectedIndex;
            if (null != beanList && oldIndex != selectedIndex && oldIndex >= 0 && beanList.size() > oldIndex)
                setData(oldIndex, beanList.get(oldIndex));
            if (null != beanList && beanList.size() > this.selectedIndex)
                setData(selectedIndex, beanList.get(this.selectedIndex));
        }
    }
}
