/*
 * Shows the user's collected items in a two-column grid and opens a preview dialog when one is
 * tapped. loadCollected reads the cached list from ConfigStore on a background thread, then posts
 * to the main thread either the list for the adapter or the empty-state text. The adapter is
 * created in initLoading, and results that arrive while it is still null only toggle the
 * empty-state text. The preview dialog's refresh callback runs loadCollected again, so changes
 * made from the preview show up in the grid.
 */
package com.aldatro.video.ui.other;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.CacheListMovie;
import com.aldatro.video.model.PhotoMovieListBean;
import com.aldatro.video.widget.RoundedCornersTransformation;
import com.aldatro.video.widget.popwindow.SamePreviewDialog;

import config.ConfigStore;

import java.util.List;

import log.Logger;

import util.MainHandler;
import util.StatusBarUtils;

@Route(path = "/ui/img/views/MyCollectActivity")
public class MyCollectActivity extends JFTBaseActivity {
    @BindView(R.id.rv_sames)
    RecyclerView rvSames;
    @BindView(R.id.tv_no_collected)
    TextView tvNoCollected;
    /**
     * Null until initLoading creates it, which is why both posted results check it.
     */
    private RecyclerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_collect);
        ButterKnife.bind(this);
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setTitleTextColor(R.color.white);
        setTopBarColor(R.color.black);
        ((TextView) findViewById(R.id.tv_left)).setTextColor(getResources().getColor(R.color.white));
        StatusBarUtils.setLightMode(false, this);
        setTitle("我的收藏");
    }

    @Override
    public void initData() {
        super.initData();
        loadCollected();
    }

    private void loadCollected(){
        MainHandler.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                CacheListMovie cacheListMovie = ConfigStore.getInstance().getObject("cacheListMovie", CacheListMovie.class);
                // A missing store entry, a null item list and an empty list are all treated as
                // nothing collected.
                if(cacheListMovie != null && cacheListMovie.items != null && cacheListMovie.items.size() > 0){
                    List<PhotoMovieListBean.PhotoMovieItem> cached = cacheListMovie.items;
                    MainHandler.getInstance().postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            tvNoCollected.setVisibility(View.GONE);
                            if(adapter != null) {
                                adapter.setData(cached);
                            }
                        }
                    });
                }else {
                    MainHandler.getInstance().postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            tvNoCollected.setVisibility(View.VISIBLE);
                            if(adapter != null) {
                                // Clearing keeps the previous items from staying on screen once
                                // the collection is empty.
                                adapter.clear();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void initLoading() {
        super.initLoading();
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        rvSames.setLayoutManager(layoutManager);
        // Keeps up to 100 scrolled-off rows cached so they come back without rebinding.
        rvSames.setItemViewCacheSize(100);

        adapter = new RecyclerAdapter<PhotoMovieListBean.PhotoMovieItem>(this, new int[]{R.layout.same_item_layout}) {
            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
                // Both bind overloads mark the holder not recyclable, so each bound row keeps its
                // own view instead of returning to the shared pool.
                holder.setIsRecyclable(false);
                super.onBindViewHolder(holder, position, payloads);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                holder.setIsRecyclable(false);
                super.onBindViewHolder(holder, position);
            }

            @Override
            protected void convert(ViewHolder holder, PhotoMovieListBean.PhotoMovieItem item) {
                // Concatenation turns any title value, null included, into a String for the text
                // view.
                holder.setText(R.id.tv_title, "" + item.title);
                // A missing thumbnail is derived from the preview address and written back into
                // the item, so later binds reuse it.
                if (TextUtils.isEmpty(item.thumbnail)) {
                    item.thumbnail = buildThumbnailUrl(item.preview);
                }

                Glide.with(MyCollectActivity.this)
                        .load(item.thumbnail)
                        .apply(new RequestOptions()
                                .transform(new RoundedCornersTransformation(10)))
                        .into((ImageView) holder.getView(R.id.riv_thumbnail));
                // The VIP badge appears only for type "11" items whose free value is zero or less;
                // e.g. free 0 shows it, free 1 hides it.
                if (TextUtils.equals(item.type, "11")) {
                    holder.setVisible(R.id.iv_vip, item.free <= 0);
                } else {
                    holder.setVisible(R.id.iv_vip, false);
                }
                holder.getItemView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPreview(item);
                    }
                });
            }
        };

        rvSames.setAdapter(adapter);
    }

    private void showPreview(PhotoMovieListBean.PhotoMovieItem item) {
        try {
            // The dialog receives the whole current list along with the tapped item.
            SamePreviewDialog samePreviewDialog = new SamePreviewDialog(adapter.getData(), item);
            if (getFragmentManager() != null) {
                samePreviewDialog.showDialog(getSupportFragmentManager(), "SamePreviewDialog2");
            }
            samePreviewDialog.setRefreshListener(new SamePreviewDialog.RefreshListener() {

                @Override
                public void refresh() {
                    // Reloads the collection from ConfigStore once the dialog reports a change.
                    loadCollected();
                }
            });

        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }

    // OSS video snapshot: frame at 1000 ms as a jpg
    private String buildThumbnailUrl(String src) {
        // For example, "a.mp4" yields "a.mp4?x-oss-process=video/snapshot,t_1000,f_jpg,m_fast".
        return src + "?x-oss-process=video/snapshot,t_" +
                1000 + ",f_" +
                "jpg" + ",m_fast";
    }
}
