/*
 * Lists the audio editor's saved drafts from HAEUIManager in a vertical RecyclerView, and shows an
 * empty-state layout when the list has no entries. Tapping a row opens that draft in the editor. A
 * row's more button stores its draft in selectedDraft and opens a DraftsPopup, whose callbacks
 * delete, rename or copy that draft and then reload the list from HAEUIManager. The btn_cz button
 * starts an audio picker for a result, and a matching result opens the editor on the picked file.
 * The list is also reloaded on every resume.
 */
package com.aldatro.video.ui.fragments.mine;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.alibaba.android.arouter.launcher.ARouter;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.huawei.hms.audioeditor.sdk.FailContent;
import com.huawei.hms.audioeditor.ui.api.DraftInfo;
import com.huawei.hms.audioeditor.ui.api.HAEUIManager;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.widget.ExitInputDialog;

import hms.HmsAudioEditor;

import date.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import util.StatusBarUtils;
import util.TimeFormatUtils;

import app.popup.DraftsPopup;

import media.MediaFileUtils;

@SuppressLint("NonConstantResourceId")
public class AudioDraftsFragment extends JFTBaseFragment {

    @BindView(R.id.btn_cz)
    Button btnCz;
    @BindView(R.id.rl_empty)
    RelativeLayout rlEmpty;
    @BindView(R.id.rv_sames)
    RecyclerView rvSames;
    /**
     * Built once in initRecyclerView. refreshDraftList does nothing while this is null, so calls
     * made before initData are ignored.
     */
    private RecyclerAdapter<DraftInfo> draftAdapter;
    /**
     * Holds the draft whose more button was tapped last. The popup and rename callbacks act on it,
     * and it stays set after the popup closes.
     */
    private DraftInfo selectedDraft;
    /**
     * Created in initData before initRecyclerView, so a row's click handler can show it.
     */
    private DraftsPopup draftMenu;
    private Unbinder unbinder;

    /**
     * Shows a text-input dialog. On confirm, the typed name is first checked against every
     * existing draft name. If it is not empty and a draft is selected, the name is written to the
     * local DraftInfo and sent to HAEUIManager, which reports failures through showFirstError.
     */
    private void showRenameDialog() {
        ExitInputDialog exitInputDialog = new ExitInputDialog(getContext(), new ExitInputDialog.InputCallback() {
            @Override
            public void sure(String text) {
                // A duplicate name returns early without refreshing. An empty name fails the next
                // check but still reaches the refresh.
                if (!isDraftNameUnique(text)) {
                    showToast("草稿名字不能重复");
                    return;
                }
                if (!TextUtils.isEmpty(text)) {
                    if (selectedDraft != null) {
                        selectedDraft.setDraftName(text);
                        HAEUIManager.getInstance().updateProjectName(selectedDraft.getDraftId(), text, this::showFirstError);
                    }
                }
                refreshDraftList();
            }

            @Override
            public void cancel() {

            }

            // Casts the callback argument to FailContent and shows only the first error's message,
            // so it expects errList to hold at least one entry.
            private void showFirstError(Object failContent) {
                FailContent content = (FailContent) failContent;
                showToast(content.errList.get(0).getErrMsg());
            }
        }, ExitInputDialog.DialogMode.INPUT, false);
        exitInputDialog.setTitleText("修改名称");
        exitInputDialog.setContentHint("请输入名称");
        exitInputDialog.show();
    }

    //判断草稿名字是否是唯一
    private boolean isDraftNameUnique(String draftName) {
        List<DraftInfo> allDrafts = HAEUIManager.getInstance().getDraftList();
        // The match uses equals, so it is exact and case-sensitive: with a draft named "Mix", the
        // name "mix" still counts as unique. An empty draft list makes every name unique.
        for (DraftInfo draft : allDrafts) {
            if (draft.getDraftName().equals(draftName)) {
                return false;
            }
        }
        return true;
    }

    private void initRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        rvSames.setLayoutManager(linearLayoutManager);

        // Reads the drafts once, both to choose the empty layout and to seed the adapter. Later
        // changes arrive through refreshDraftList.
        List<DraftInfo> draftList = HAEUIManager.getInstance().getDraftList();
        if (draftList.size() > 0) {
            rlEmpty.setVisibility(View.GONE);
        } else {
            rlEmpty.setVisibility(View.VISIBLE);
        }
        draftAdapter = new RecyclerAdapter<DraftInfo>(getActivity(), draftList
                , new int[]{R.layout.layout_audio_drafts_item}) {
            @Override
            protected void convert(ViewHolder holder, DraftInfo item) {
                holder.setText(R.id.tv_name, item.getDraftName());
                // The update time is wrapped in a Date, so it is read as epoch milliseconds, then
                // formatted by DateUtils after a fixed prefix.
                holder.setText(R.id.tv_time, "更新于" + DateUtils.format(new Date(item.getDraftUpdateTime())));
                holder.setText(R.id.tv_duration, TimeFormatUtils.formatMinutesSeconds(item.getDraftDuration()));
                // The fragment's onViewClick runs first with the more-button view, and its switch
                // acts only on btn_cz. selectedDraft is set before the popup opens, so the popup's
                // callbacks see this row's draft.
                holder.setOnClickListener(R.id.iv_more, view -> {
                    AudioDraftsFragment.this.onViewClick(view);
                    selectedDraft = item;
                    draftMenu.setDismissOnOutside(true);
                    draftMenu.showAtBottom(R.layout.fragment_music_layout);
                });

                // Tapping anywhere else on the row opens the editor on this draft by its id.
                holder.getConvertView().setOnClickListener(v -> {
                    HmsAudioEditor.getInstance().openEditorWithDraft(context, item.getDraftId());
                });
            }
        };

        rvSames.setAdapter(draftAdapter);
    }

    /**
     * Static so it can be passed as a method reference to the popup's export listener. It routes
     * to the export path screen with currentTab set to 1.
     */
    private static void openExportPath(View v) {
        ARouter.getInstance().build("/ui/other/ExportPathActivity").withInt("currentTab", 1).navigation();
    }

    /**
     * Re-reads the whole draft list instead of patching the adapter, so deletes, renames and
     * copies all show up the same way. It also updates the empty layout to match.
     */
    private void refreshDraftList() {
        if (draftAdapter != null) {
            List<DraftInfo> draftList = HAEUIManager.getInstance().getDraftList();
            if (draftList.size() > 0) {
                rlEmpty.setVisibility(View.GONE);
            } else {
                rlEmpty.setVisibility(View.VISIBLE);
            }
            draftAdapter.setData(draftList);
        }
    }

    @Override
    public void initData() {
        super.initData();
        setStatusBarVisible(false);
        StatusBarUtils.setLightMode(false, getActivity());
        // Popup callbacks: onAlbumSelected deletes the selected draft, onCameraSelected renames
        // it, onLocalOutputSelected copies it, and onErrorSelected does nothing.
        draftMenu = new DraftsPopup(getActivity(), new DraftsPopup.DraftsListener() {

            @Override
            public void onAlbumSelected() {
                ArrayList<String> draftIds = new ArrayList<>();
                // deleteDrafts takes a list of ids. Here the list holds exactly one entry, the
                // selected draft's id.
                draftIds.add(selectedDraft.getDraftId());
                HAEUIManager.getInstance().deleteDrafts(draftIds, this::showAllErrors);
                refreshDraftList();
            }

            // Unlike showFirstError, this shows one toast for each error in the list.
            private void showAllErrors(Object failContent) {
                FailContent content = (FailContent)failContent;
                for (FailContent.ErrorDetail errorDetail : content.errList) {
                    showToast(errorDetail.getErrMsg());
                }
            }

            @Override
            public void onCameraSelected() {
                // Returns without opening a dialog when no row's more button has been tapped yet.
                if (selectedDraft == null) {
                    return;
                }
                showRenameDialog();
            }

            @Override
            public void onLocalOutputSelected() {
                if (selectedDraft == null) {
                    return;
                }
                // Copies the selected draft by its id, then reloads the list so the copy can
                // appear.
                HAEUIManager.getInstance().copyProjectById(selectedDraft.getDraftId(), "", this::showFirstError);
                refreshDraftList();
            }

            @Override
            public void onErrorSelected() {

            }

            private void showFirstError(Object failContent) {
                FailContent content = (FailContent) failContent;
                showToast(content.errList.get(0).getErrMsg());
            }
        });
        draftMenu.setExportListener(AudioDraftsFragment::openExportPath);

        // Runs after draftMenu exists, because the row click handlers show it.
        initRecyclerView();
    }

    @Override
    public View createContentView() {
        return getLayoutInflater().inflate(R.layout.activity_audio_drafts, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only the request code used by btn_cz's navigation, together with the picker's
        // result code and a non-null intent. The intent's audioInfo extra is cast to
        // MediaFileUtils.FileInfo and opened in the editor.
        if (requestCode == 0x2716 && resultCode == 0x3F0 && data != null) {
            MediaFileUtils.FileInfo audioInfo = (MediaFileUtils.FileInfo) data.getSerializableExtra("audioInfo");
            HmsAudioEditor.getInstance().openEditorWithFile(getContext(), audioInfo);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Binds the @BindView fields to the view returned by the base class. The Unbinder is kept
        // for onDestroyView.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound view fields, so rlEmpty, rvSames and btnCz are null after this.
        unbinder.unbind();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each resume so that drafts changed while away from this screen show up on
        // return.
        refreshDraftList();
    }

    @Override
    @OnClick()
    public void onViewClick(View v) {
        super.onViewClick(v);
        switch (v.getId()) {
            case R.id.btn_cz:

                // Opens the audio picker for a result with request code 0x2716, the same code
                // onActivityResult checks.
                ARouter.getInstance().build("/ui/editor/AudioSelectActivity")
                        .withInt("selectedType", 0)
                        .withInt("selectFrom", 1)
                        .withTransition(com.luck.picture.lib.R.anim.picture_anim_up_in, 0)
                        .navigation(getActivity(), 0x2716);
                break;
        }
    }
}
