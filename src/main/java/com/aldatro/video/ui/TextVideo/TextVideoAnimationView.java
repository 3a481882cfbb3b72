/*
 * Shows a horizontal list of text animation choices and applies the tapped one to a single
 * VideoTextEntity. The constructor reads the entity's current animation type into selectedAnimType
 * and builds the item list from six fixed AnimType values. It then inflates the layout and wires
 * the adapter. The adapter highlights the row whose type equals selectedAnimType. A click on a new
 * local item goes through applyAnimItem, which writes the type and ids onto the entity, refreshes
 * every row and calls the finish listener. The OK button only detaches this view from the
 * container it was given.
 */
package com.aldatro.video.ui.TextVideo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.editor.TemplateEditor;

import app.network2.ImageLoader;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.PagTextAnimBean;
import com.aldatro.video.ui.edit.data.AnimType;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.widget.CirclePercentView;

import app.template.TemplateJsonComposition;

import java.util.ArrayList;
import java.util.List;

import log.Logger;

public class TextVideoAnimationView extends LinearLayout {
    /**
     * Log tag passed to Logger.error when applying a clicked item throws.
     */
    private final String tag = TextVideoAnimationView.class.getSimpleName();


    // 一个函数回调
    public interface OnAnimationFinishListener {
        /**
         * Called after a clicked animation has been written to the text entity and the list has
         * been redrawn.
         */
        void onAnimationFinished();
    }
    private OnAnimationFinishListener finishListener;
    private RecyclerAdapter<PagTextAnimBean.AnimItem> adapter;
    private RecyclerView rvAnims;
    private ImageView ivOk;
    private ViewGroup parentContainer;  // 父容器
    private TemplateJsonComposition helper;
    private TemplateEditor editor;
    private VideoTextEntity textEntity;
    private final List<PagTextAnimBean.AnimItem> animItems = new ArrayList<>();
    /**
     * Last clicked item, compared by reference so a second tap on the same item does nothing; it
     * starts as the item matching the entity's current animation.
     */
    private PagTextAnimBean.AnimItem selectedItem;
    /**
     * Type id of the highlighted row; -1 matches no item, so nothing is highlighted until the
     * entity has an animation or an item is applied.
     */
    private int selectedAnimType = -1;
    public TextVideoAnimationView(JFTBaseActivity context, ViewGroup parentContainer, TemplateJsonComposition helper, TemplateEditor editor, VideoTextEntity entity) {
        super(context);
        this.parentContainer = parentContainer;
        this.helper = helper;
        this.editor = editor;
        this.textEntity = entity;
        // Must run before loadAnimItems, which compares each type id against this value to pick
        // the initial selectedItem.
        if (entity.animation != null) {
            this.selectedAnimType = entity.animation.animationType;
        }
        // Fills animItems before the adapter is built over that same list in initView.
        loadAnimItems();
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.text_video_animation_layout,this);
        ivOk = this.findViewById(R.id.iv_ok);
        ivOk.setOnClickListener(v -> onOkClick());

        rvAnims = this.findViewById(R.id.rv_anims);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvAnims.setLayoutManager(layoutManager);

        adapter = new RecyclerAdapter<PagTextAnimBean.AnimItem>(context, animItems, new int[]{R.layout.item_text_anim_view}) {
            @Override
            @SuppressLint("NotifyDataSetChanged")
            protected void bindItem(ViewHolder holder, PagTextAnimBean.AnimItem animItem) {
                holder.setText(R.id.tv_name, animItem.title);
                ImageLoader.load(mContext, (ImageView) holder.getView(R.id.iv_img), animItem.previewUrl, R.drawable.img_default);
                CirclePercentView progressView = (CirclePercentView) holder.getView(R.id.progress_circular);
                progressView.setVisibility(animItem.showLoading ? VISIBLE : GONE);
                progressView.setPercentage(animItem.progress);
                View viewImgBg = holder.getView(R.id.iv_img_bg);
                // Highlight follows selectedAnimType rather than selectedItem, so it changes only
                // after applyAnimItem succeeds.
                if (selectedAnimType == animItem.animTypeIndex) {
                    viewImgBg.setVisibility(VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps every row the same size whether highlighted
                    // or not.
                    viewImgBg.setVisibility(INVISIBLE);
                }
                holder.getItemView().setTag(holder.getItemPosition());
                holder.getItemView().setOnClickListener(view -> onItemClick(animItem, view));
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Bound holders are kept out of the recycle pool, so each row keeps its own view;
                // the item view cache is also raised to 20 below.
                holder.setIsRecyclable(false);
                super.onBindViewHolder(holder, position);
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
                holder.setIsRecyclable(false);
                super.onBindViewHolder(holder, position, payloads);
            }

            private void onItemClick(PagTextAnimBean.AnimItem item, View view) {
                try {
                    if (item == selectedItem) {
                        return;
                    }
                    selectedItem = item;
                    // Every item built in loadAnimItems has an id such as "local_anim_id3" for
                    // type id 3, so all of them reach applyAnimItem; other ids only update
                    // selectedItem.
                    if (TextUtils.isEmpty(item.id) || !item.id.contains("local_anim_id")) {
                        return;
                    } else {
                        applyAnimItem(item);
                    }
                } catch (Exception e) {
                    // Failures are logged and swallowed so a bad item cannot crash the click
                    // handler.
                    Logger.error(tag, e);
                }
            }
        };
        rvAnims.setAdapter(adapter);
        rvAnims.setItemViewCacheSize(20);
    }

    /**
     * Builds one item per listed type, in list order, with the id prefix that onItemClick checks
     * for.
     */
    private void loadAnimItems() {
        List<AnimType> animTypes = new ArrayList<>();
        animTypes.add(AnimType.wordByWord);
        animTypes.add(AnimType.wordByWord2);
        animTypes.add(AnimType.wordByWord3);
        animTypes.add(AnimType.wordByWord4);
        animTypes.add(AnimType.karaoke);
        animTypes.add(AnimType.handPainting);
        for (AnimType animType: animTypes) {
            // AnimType.none never yields a list item.
            if (animType == AnimType.none) {
                continue;
            }
            PagTextAnimBean.AnimItem animItem = new PagTextAnimBean.AnimItem();
            animItem.previewUrl = animType.getRealGifUrl();
            animItem.title = animType.getRealName();
            animItem.id = "local_anim_id" + animType.getId();
            animItem.animTypeIndex = animType.getId();
            this.animItems.add(animItem);
            if (this.selectedAnimType == animType.getId()) {
                this.selectedItem = animItem;
            }
        }
    }

    /**
     * Writes the chosen animation onto the entity; with no entity it returns before changing the
     * highlight or calling the listener.
     */
    private void applyAnimItem(PagTextAnimBean.AnimItem animItem) {
        if (textEntity == null) {
            return;
        }
        if (textEntity.animation == null) {
            // An entity without animation settings gets a fresh VideoTextAnimation so the fields
            // below can be set.
            textEntity.animation = new VideoTextEntity.VideoTextAnimation();
        }
        // The reset runs first so the type and ids assigned next are the last values written.
        textEntity.animation.resetIncoming();
        textEntity.animation.animationType = animItem.animTypeIndex;
        textEntity.animation.remoteInId = animItem.id;
        // Loop id is set to an empty string, so only the incoming animation is set from the list.
        textEntity.animation.remoteLoopId = "";
        this.selectedAnimType = animItem.animTypeIndex;
        // Every row is rebound so the old highlight is hidden and the new one is shown.
        adapter.notifyDataSetChanged();
        if (finishListener != null) {
            finishListener.onAnimationFinished();
        }
    }

    public void onOkClick() {
        // Detaches the panel without touching the entity or calling the finish listener.
        this.parentContainer.removeView(this);
    }

    /**
     * Clicks applied before a listener is set still update the entity but notify no one.
     */
    public void setAnimationFinishCallback(OnAnimationFinishListener listener) {
        finishListener = listener;
    }
}
