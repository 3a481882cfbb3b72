/*
 * Shows five audio-source tabs in a ViewPager and changes the top-right action to suit the current
 * tab. When any page posts an AudioSelectEvent, it returns the chosen audio to the caller and
 * closes. selectedType picks the starting tab and then tracks the current one, and selectFrom
 * picks the shape of the result. Both fields are public @Autowired fields.
 */
package com.aldatro.video.ui.editor.music;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.PictureVideoPlayActivity;
import com.luck.picture.lib.tools.DoubleUtils;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.AudioSelectEvent;
import com.aldatro.video.model.BaseEvent;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;

import java.util.ArrayList;

import app.model.ApiResponse;
import app.popup.MusicSelectPopup;
import media.MediaFileUtils;
import music.MusicLinkHelper;
import util.StatusBarUtils;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

@Route(path = "/ui/editor/AudioSelectActivity")
public class SelectAudioActivity extends JFTBaseActivity {

    //当前选中的页签
    @Autowired()
    public int selectedType = 0;

    //0 返回路径列表，其他返回音频信息
    @Autowired()
    public int selectFrom = 0;

    @BindView(R.id.viewpagertab)
    SmartTabLayout viewPagerTab;

    @BindView(R.id.viewpager)
    ViewPager viewPager;

    @Override
    public void initLoading() {
        super.initLoading();

        // The order of these tabs fixes their indexes: 0 music hots, 1 audio hots, 2 music list, 3
        // my music, 4 favorites. selectedType and updateTopAction rely on these numbers.
        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(
                getSupportFragmentManager(),
                FragmentPagerItems.with(this)
                        .add(R.string.me_music_hots, MusicHotFragment.class)
                        .add(R.string.me_audio_hots, AudioHotFragment.class)
                        .add(R.string.me_music_list, MusicListFragment.class)
                        .add(R.string.my_music_list, MyMusicListFragment.class)
                        .add("收藏", MusicFavoriteFragment.class)
                        .create());
        viewPager.setAdapter(adapter);
        // A limit of 5 is more than the four other pages, so every page stays alive once it has
        // been created.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setCurrentItem(selectedType, true);
        viewPagerTab.setViewPager(viewPager);
        // This call sets the action for the starting tab, since the page listener below fires only
        // on later changes.
        updateTopAction();
        viewPagerTab.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // selectedType is read back from the pager instead of position, and it drives the
                // next updateTopAction.
                selectedType = viewPager.getCurrentItem();
                updateTopAction();
            }
        });
    }

    /**
     * Tab 0 opens the picker popup with false, tab 1 with true, and any other tab shows a text
     * link that plays a demo video. For example, selectedType 3 shows "找音乐?".
     */
    private void updateTopAction() {
        if (selectedType == 0) {
            showRightImage(R.drawable.icon_serch_music);
            getRightImageView().setOnClickListener(
                    (v) -> {
                        openLocalPicker(v);
                    });
        } else if (selectedType == 1) {
            showRightImage(R.drawable.icon_serch_music);
            getRightImageView().setOnClickListener(
                    (v) -> {
                        openOnlinePicker(v);
                    });
        } else {
            showRightText("找音乐?");
            getRightTextView().setOnClickListener(
                    (v) -> {
                        playDemoVideo(v);
                    });
        }
    }

    private void openLocalPicker(View view) {
        new MusicSelectPopup(this, this.activityHelper, false).showAtBottom(R.layout.activity_select_audio);
    }

    private void openOnlinePicker(View view) {
        new MusicSelectPopup(this, this.activityHelper, true).showAtBottom(R.layout.activity_select_audio);
    }

    private void playDemoVideo(View view) {
        // The fast-double-click guard stops one tap burst from starting two players.
        if (!DoubleUtils.isFastDoubleClick()) {
            Intent intent = new Intent(this, PictureVideoPlayActivity.class);
            intent.putExtra("videoPath", "http://files.example/course/599E55EB-A854-4053-AB85-EFD531FBB68B.mp4");
            intent.putExtra("isExternalPreviewVideo", true);
            startActivity(intent);
        }
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setTitleColor(R.color.white);
        StatusBarUtils.setLightMode(false, this);
        setTitle(getString(R.string.title_select_audio));
    }

    @Override
    public void onLoginResponse(ApiResponse apiResponse) {
        super.onLoginResponse(apiResponse);
    }


    @Override
    public void finish() {
        super.finish();
        // The default exit animation is replaced by a slide-down, with no enter animation.
        // onBackPressed routes here too, so back uses the same transition.
        overridePendingTransition(0, com.luck.picture.lib.R.anim.picture_anim_down_out);
    }

    @Override
    public void handEvent(BaseEvent baseEvent) {
        super.handEvent(baseEvent);
        if (baseEvent instanceof AudioSelectEvent) {
            AudioSelectEvent event = (AudioSelectEvent) baseEvent;
            MediaFileUtils.FileInfo fileInfo = event.fileInfo;
            // With selectFrom 0, the caller gets result code 200 and a one-element path list under
            // "audio_path_list". Any other value gives result code 1008 and the whole FileInfo
            // under "audioInfo".
            if (selectFrom == 0) {
                ArrayList<String> selectPathList = new ArrayList<>();
                selectPathList.add(fileInfo.path);
                Intent intent = new Intent();
                intent.putExtra("audio_path_list", selectPathList);
                setResult(200, intent);
            } else {
                Intent intent = new Intent();
                intent.putExtra("audioInfo", fileInfo);
                setResult(1008, intent);
            }
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_audio);
        ButterKnife.bind(this);
        // Views must be bound before onInitComplete runs, because initLoading and initViews use
        // viewPager, viewPagerTab and the title views.
        onInitComplete();
        MusicLinkHelper.registerDialogCleanup(this);
    }
}
