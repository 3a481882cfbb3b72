/*
 * Lets the user pick a clip transition from a horizontal preview list and set two seek-bar values.
 * These are stored together as one TransSetting object in the app prefs. initLoading builds the
 * list from the base and shape transitions, puts the random default entry first, wires up the seek
 * bars, and then restores any saved values and the matching selection. Each list tap or seek-bar
 * release calls saveTransSetting, which overwrites the stored object. The static applyTranslations
 * reads the stored object back and writes it onto a list of media clips, so a choice reaches the
 * clips only after it has been saved.
 */
package com.aldatro.video.ui.picselect;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.ui.template.model.ClipTransInfo;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import transition.TransitionLoader;

import java.util.Collections;
import java.util.List;
import java.util.Random;

import util.StatusBarUtils;

import config.ConfigStore;

@SuppressLint("NonConstantResourceId")
@Route(path = "/com/aldatro/video/ui/picselect/CustomTranslationActivity")
public class CustomTranslationActivity extends JFTBaseActivity {
    /**
     * Stored settings object. The field defaults, intensity 3 and duration 0.5, apply only when
     * nothing is stored yet, and they match the seek bars' starting progress.
     */
    public static class TransSetting {
        /**
         * Null means no transition is selected, and applyTranslations then leaves clips unchanged.
         */
        public ClipTransInfo transInfo;
        public float intensity = 3;
        public float duration = 0.5f;
    }

    /**
     * The first entry in the list. Its random type makes applyTranslations draw a base or shape
     * transition separately for each joint between clips.
     */
    public static ClipTransInfo defaultTrans = new ClipTransInfo(MediaAsset.ClipTranslationType.random, MediaAsset.ClipTranslationType.random, Collections.emptyList(), "", "");
    private RecyclerView previewList;
    private IndicatorSeekBar intensitySeekBar;
    private IndicatorSeekBar durationSeekBar;
    private List<ClipTransInfo> transList;
    /**
     * Position in transList that is highlighted, or -1 for none. Tapping the highlighted item
     * again clears the selection.
     */
    private int selectedIndex = -1;

    @Override
    public void initLoading() {
        super.initLoading();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        previewList.setLayoutManager(linearLayoutManager);

        transList = TransitionLoader.loadTransitions(this, TransitionLoader.TransitionType.base);
        transList.addAll(TransitionLoader.loadTransitions(this, TransitionLoader.TransitionType.shape));
        // The default entry is inserted at the front, so index 0 in this activity is always the
        // random entry.
        transList.add(0, defaultTrans);

        previewList.setAdapter(new RecyclerAdapter<ClipTransInfo>(this, transList, new int[]{R.layout.item_default_trans_view}) {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            protected void convert(ViewHolder holder, ClipTransInfo item) {
                loadImage((ImageView) holder.getView(R.id.iv_img), item.getPreviewUrl());
                // The background marker is shown only on the selected row.
                holder.setVisible(R.id.iv_img_bg, selectedIndex == holder.getItemPosition());
                holder.setText(R.id.tv_title, item.getName());
                holder.getConvertView().setOnClickListener(v -> {
                    if (selectedIndex == holder.getItemPosition()) {
                        selectedIndex = -1;
                    } else {
                        selectedIndex = holder.getItemPosition();
                    }
                    // Every tap saves straight away. A deselection is saved too, and it stores a
                    // null transition.
                    saveTransSetting();
                    // A full refresh is used because both the old and the new selected rows must
                    // redraw their marker.
                    notifyDataSetChanged();
                });
            }
        });
        // Seconds: a picture lasts 1 to 10 s, a transition 0.1 to 2 s (half of it on each clip it joins).
        intensitySeekBar.setMin(1);
        intensitySeekBar.setMax(10);
        intensitySeekBar.setIndicatorTextFormat("${PROGRESS}s");
        // The starting value matches TransSetting's default and is replaced further down if a
        // setting is stored.
        intensitySeekBar.setProgress(3.0f);
        intensitySeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                // Saving only when the thumb is released writes once per drag instead of on every
                // step.
                saveTransSetting();
            }

            @Override
            public void onSeeking(SeekParams seekParams) {

            }
        });
        durationSeekBar.setMin(0.1f);
        durationSeekBar.setMax(2);
        durationSeekBar.setIndicatorTextFormat("${PROGRESS}s");
        durationSeekBar.setProgress(0.5f);
        durationSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                saveTransSetting();
            }

            @Override
            public void onSeeking(SeekParams seekParams) {

            }
        });


        // When nothing is stored, the default values stay and no row is highlighted.
        TransSetting transSetting = loadTransSetting();
        if (transSetting == null) {
            return;
        }
        intensitySeekBar.setProgress(transSetting.intensity);
        durationSeekBar.setProgress(transSetting.duration);
        if (transSetting.transInfo == null) {
            return;
        }
        // The first entry with the same translationType as the stored transition is selected; a
        // stored random choice matches defaultTrans at index 0. If no entry matches, nothing is
        // highlighted.
        for (int i = 0; i < transList.size(); i++) {
            if (transList.get(i).translationType == transSetting.transInfo.translationType) {
                selectedIndex = i;
                break;
            }
        }
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setTitleColor(R.color.white);
        StatusBarUtils.setLightMode(false,this);
        setTitle("转场设置");
        previewList = findViewById(R.id.rv_previews);
        intensitySeekBar = findViewById(R.id.bubbleSeekBar);
        durationSeekBar = findViewById(R.id.transBubbleSeekBar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_translation);
        ButterKnife.bind(this);
    }

    public static void applyTranslations(List<MediaAsset> mediaAssets) {
        // Zero or one clip has no joint between clips, so nothing is written. mediaAssets must not
        // be null.
        if (mediaAssets.size() <= 1) {
            return;
        }
        TransSetting transSetting = loadTransSetting();
        // If there is no stored setting, no selected transition, or a duration of zero or less,
        // every clip is left untouched.
        if (transSetting == null || transSetting.transInfo == null || transSetting.duration <= 0) {
            return;
        }
        // The pool used when the random entry is chosen: the base and shape transitions, without
        // defaultTrans.
        List<ClipTransInfo> randomBlackList = TransitionLoader.loadTransitions(JFTBaseApplication.instance, TransitionLoader.TransitionType.base);
        randomBlackList.addAll(TransitionLoader.loadTransitions(JFTBaseApplication.instance, TransitionLoader.TransitionType.shape));
        // Each pass handles the joint between clip i and clip i+1, so n clips give n-1 joints. For
        // example, 3 clips get tails on clips 0 and 1 and headers on clips 1 and 2.
        for (int i = 0; i < mediaAssets.size() - 1; i++) {
            MediaAsset m = mediaAssets.get(i);
            MediaAsset nextAsset = mediaAssets.get(i + 1);
            if (m.videoTranslationPair == null) {
                m.videoTranslationPair = new MediaAsset.ClipTranslationPair();
            }
            ClipTransInfo trans = transSetting.transInfo;
            if (transSetting.transInfo.translationType != MediaAsset.ClipTranslationType.random) {
                m.videoTranslationPair.tail = transSetting.transInfo.translationType;
            } else {
                // Each joint draws its own transition from the pool, so neighbouring joints can
                // differ.
                Random random = new Random();
                trans = randomBlackList.get(random.nextInt(randomBlackList.size()));
                m.videoTranslationPair.tail = trans.translationType;
            }
            // For a fixed choice, trans is still the stored transInfo, so its id is used; for
            // random, trans is the drawn entry.
            m.videoTranslationPair.tailId = trans.getId();
            // Half of the chosen duration goes on this clip's tail, capped at half the clip's own
            // length. For example, a 2 s transition on a 1.5 s clip gives min(1.0, 0.75) = 0.75 s.
            m.videoTranslationPair.tailDuration = Math.min(transSetting.duration / 2.0f, m.range.duration / 2.0);
            // Only the next clip's header is written here; its tail is set on the next pass.
            if (nextAsset.videoTranslationPair == null) {
                nextAsset.videoTranslationPair = new MediaAsset.ClipTranslationPair();
            }
            // 当前片段的出场转场同时作为下一片段的入场转场
            nextAsset.videoTranslationPair.header = m.videoTranslationPair.tail;
            nextAsset.videoTranslationPair.headerId = m.videoTranslationPair.tailId;
            nextAsset.videoTranslationPair.headerDuration = m.videoTranslationPair.tailDuration;
        }
    }

    public void saveTransSetting() {
        ConfigStore configStore = JFTBaseApplication.instance.getPrefs();
        // Starts from the stored object if there is one, then overwrites all three fields from the
        // current screen.
        TransSetting transSetting = configStore.getObject(TransSetting.class);
        if (transSetting == null) {
            transSetting = new TransSetting();
        }
        transSetting.intensity = intensitySeekBar.getProgressFloat();
        // A selectedIndex of -1 stores a null transInfo, which turns transitions off in
        // applyTranslations.
        if (selectedIndex >= 0) {
            transSetting.transInfo = transList.get(selectedIndex);
        } else {
            transSetting.transInfo = null;
        }
        transSetting.duration = durationSeekBar.getProgressFloat();
        // Writes the object back so that loadTransSetting and applyTranslations see the new
        // values.
        configStore.putObject(transSetting);
    }

    /**
     * Callers treat a null result as nothing saved.
     */
    public static TransSetting loadTransSetting() {
        ConfigStore configStore = JFTBaseApplication.instance.getPrefs();
        return configStore.getObject(TransSetting.class);
    }
}
