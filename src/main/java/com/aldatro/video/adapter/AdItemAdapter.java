/*
 * Base RecyclerView adapter that mixes a subclass's own rows with express ads in one list of
 * items. getItemViewType gives each ad object type 5 and everything else type 0. Type 5 rows get
 * an ad holder that is inflated and filled here, while type 0 rows are created and bound by the
 * subclass through the two abstract methods. Ads enter through addAds and leave when the user
 * closes them or picks a dislike reason. Every change to items is followed by a full
 * notifyDataSetChanged.
 */
package com.aldatro.video.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import display.DensityUtils;
import log.Logger;
import util.MainHandler;

@SuppressLint("NotifyDataSetChanged")
public abstract class AdItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = AdItemAdapter.class.getSimpleName();
    // 上下文
    private Context context;
    private List<Object> items = new ArrayList<>();
    private Map<AdViewHolder, TTAppDownloadListener> downloadListeners = new WeakHashMap<>();
    /**
     * Usable row width in pixels, equal to the screen width minus 40dp, fixed at construction.
     */
    protected int itemWidth;

    private static class AdViewHolder extends RecyclerView.ViewHolder {
        // 广告容器
        ViewGroup adContainer;
        View closeButton;

        public AdViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * 新模板
     */
    private static class ExpressAdViewHolder extends AdViewHolder {
        public ExpressAdViewHolder(View itemView) {
            super(itemView);
            adContainer = (ViewGroup) itemView.findViewById(R.id.fl_ad_content);
            closeButton = itemView.findViewById(R.id.iv_close);
        }
    }

    public AdItemAdapter(Context context) {
        this.context = context;
        // For example, a 1080 px screen at density 3 gives 1080 - 120 = 960.
        itemWidth = ScreenUtils.getScreenWidth(context) - DensityUtils.dpToPx(this.context, 40.0F);
    }

    /**
     * Receives the adapter position, which also counts ads, so implementations should read their
     * row from getData() at that position.
     */
    abstract void bindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    abstract RecyclerView.ViewHolder createItemViewHolder(@NonNull ViewGroup parent, int viewType);

    /**
     * 将广告View添加到页面中
     */
    private void bindExpressAd(AdViewHolder holder, TTNativeExpressAd ad) {
        // An ad that has no rendered view is left unbound, so the container keeps whatever it held
        // before.
        final View adView = ad.getExpressAdView();
        if (adView == null) {
            return;
        }
        ViewGroup.LayoutParams containerLp = holder.adContainer.getLayoutParams();
        containerLp.width = this.itemWidth / 2;
        // The ad box is half the row width in a 9:16 portrait shape. With itemWidth 960 it is 480
        // wide and 480 * 16 / 9 = 853 high after integer division.
        containerLp.height = containerLp.width * 16 / 9;
        holder.adContainer.setLayoutParams(containerLp);
        holder.adContainer.removeAllViews();
        // A view can have only one parent, so an ad view still attached to a previously bound
        // holder is detached before it is added here.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(containerLp.width, containerLp.height);
        lp.gravity = Gravity.CENTER;
        holder.adContainer.addView(adView, lp);
        // The context must be an Activity, or this cast fails.
        ad.setDislikeCallback((Activity) context, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onSelected(int position, String value, boolean enforce) {
                // Removes the ad by object rather than by position, so the right entry goes even
                // if rows have shifted since binding.
                items.remove(ad);
                notifyDataSetChanged();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onShow() {

            }
        });
    }

    private void removeItem(int position) {
        items.remove(position);
        notifyDataSetChanged();
    }

    private void onCloseClicked(int position, View view) {
        // The removal is posted to the main thread and uses the position captured when the row was
        // bound.
        MainHandler.getInstance().postOnMain(() -> removeItem(position));
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own backing list, so it reflects every later change.
     */
    public List<?> getData() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (items != null) {
            Object obj = items.get(position);
            if (obj instanceof TTNativeExpressAd)
                return 5;//expressAdViewType;
        } else
            return super.getItemViewType(position);

        return 0;
    }

    public void appendData(List<?> data) {
        items.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * 添加广告
     */
    public void addAds(List<TTNativeExpressAd> ads) {
        if (ads == null || ads.isEmpty()) {
            return;
        }
        // With 8 to 29 existing items, the ads are inserted at position 7 and appear after the
        // first seven rows. With 5 or 30 items, they are appended at the end.
        if (items.size() < 30 && items.size() > 7) {
            items.addAll(7, ads);
        } else {
            items.addAll(ads);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // Type 0 rows go to the subclass; any other type is treated as an ad.
        if (getItemViewType(position) == 0)
            bindItemViewHolder(holder, position);
        else {
            // Binding errors are logged rather than thrown, leaving the row as it was.
            try {
                if (holder instanceof ExpressAdViewHolder) {
                    TTNativeExpressAd ad = (TTNativeExpressAd) this.items.get(position);
                    AdViewHolder adViewHolder = (ExpressAdViewHolder) holder;
                    bindExpressAd(adViewHolder, ad);
                    adViewHolder.closeButton.setOnClickListener(view -> onCloseClicked(position, view));
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 5 matches the value getItemViewType returns for ads; any other type is created by
        // the subclass.
        if (viewType == 5) {
            // 新模板
            return new ExpressAdViewHolder(LayoutInflater.from(this.context).inflate(R.layout.listitem_ad_vertical_pic, parent, false));
        }
        return createItemViewHolder(parent, viewType);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<?> list) {
        // Replaces all items, ads included.
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }
}
