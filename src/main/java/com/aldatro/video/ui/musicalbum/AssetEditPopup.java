/*
 * Shows a popup of actions for one music-album asset and passes the user's choice to an
 * AssetEditListener. The base popup inflates the layout from getLayoutRes, findViews binds the
 * buttons and bindListeners attaches the click handlers. The constructor then shows the
 * ll_container group only for video items. Every action button dismisses the popup before it calls
 * its listener method, so the listener runs with the popup already closed; cancel only dismisses.
 */
package com.aldatro.video.ui.musicalbum;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.douchuangzuo.ttcreate.R;

import app.popup.BasePopup;

public class AssetEditPopup extends BasePopup {
    /**
     * Only isVideo is read, in the constructor. The listener callbacks carry no item, so the
     * caller must itself know which asset the popup was opened for.
     */
    private MusicAlbumAssetsView.AssetItem item;

    private Button replaceButton, preInsertButton, sufInsertButton, editButton, durationButton, volumeButton;
    private Button deleteButton, cancelButton;
    private LinearLayout buttonContainer;
    private AssetEditListener listener;

    public AssetEditPopup(Context context, MusicAlbumAssetsView.AssetItem item, AssetEditListener listener) {
        super(context);
        this.item = item;
        this.listener = listener;
        // buttonContainer must already be found here, so findViews has to have run inside
        // super(context); if it has not, this line throws a NullPointerException.
        buttonContainer.setVisibility(item.isVideo() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void findViews(View view) {
        replaceButton = view.findViewById(R.id.btnReplace);
        preInsertButton = view.findViewById(R.id.btnPreInsert);
        sufInsertButton = view.findViewById(R.id.btnSufInsert);
        editButton = view.findViewById(R.id.btnEdit);
        durationButton = view.findViewById(R.id.btnDuration);
        volumeButton = view.findViewById(R.id.btnVolume);
        buttonContainer = view.findViewById(R.id.ll_container);
        deleteButton = view.findViewById(R.id.btnDelete);
        cancelButton = view.findViewById(R.id.btnCancel);
        setMaskColor(Color.parseColor("#7F000000"));
    }

    @Override
    protected void bindListeners() {
        replaceButton.setOnClickListener(this::onReplaceClick);
        preInsertButton.setOnClickListener(this::onPreInsertClick);
        sufInsertButton.setOnClickListener(this::onSufInsertClick);
        editButton.setOnClickListener(this::onEditClick);
        durationButton.setOnClickListener(this::onDurationClick);
        volumeButton.setOnClickListener(this::onVolumeClick);
        deleteButton.setOnClickListener(this::onDeleteClick);
        cancelButton.setOnClickListener(this::onCancelClick);
    }

    /**
     * Dismisses first, then notifies; with a null listener the click is just a close. The replace,
     * insert, edit, duration and volume handlers below follow the same order.
     */
    private void onDeleteClick(View view) {
        dismiss();
        if (listener != null) {
            listener.onDelete();
        }
    }

    private void onCancelClick(View view) {
        dismiss();
    }

    private void onReplaceClick(View view) {
        dismiss();
        if (listener != null) {
            listener.onReplace();
        }
    }

    private void onPreInsertClick(View view) {
        dismiss();
        if (listener != null) {
            listener.onPreInsert();
        }
    }

    private void onSufInsertClick(View view) {
        dismiss();
        if (listener != null) {
            listener.onSufInsert();
        }
    }

    private void onEditClick(View view) {
        dismiss();
        if (listener != null) {
            listener.onEdit();
        }
    }

    private void onDurationClick(View view) {
        dismiss();
        if (listener != null) {
            listener.onDuration();
        }
    }

    private void onVolumeClick(View view) {
        dismiss();
        if (listener != null) {
            listener.onVolume();
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.popup_window_asset_edit_layout;
    }

    @Override
    protected void onViewReady() {
    }

    @Override
    public boolean shouldDimBackground() {
        return false;
    }

    /**
     * Each callback takes no arguments and is called at most once per click, after the popup is
     * dismissed.
     */
    public interface AssetEditListener {
        void onReplace();

        void onPreInsert();

        void onSufInsert();

        void onEdit();
        void onDuration();
        void onVolume();

        void onDelete();
    }
}
