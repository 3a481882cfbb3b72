/*
 * Popup for choosing a compression preset from a horizontal list, plus two toggles (all videos and
 * ffmpeg); all three are reported together when the OK icon is tapped. Tapping a list item stores
 * it in selectedPreset and moves the highlight by rebinding the whole list. The toggles flip
 * booleans and swap their checkbox images. All of this state lives in the popup's fields and is
 * read only at confirm time.
 */
package app.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.CompressPopBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频压缩视频
 */
public class CompressPopup extends BasePopup {

    private CompressListener listener;
    private RecyclerView compressList;
    private RecyclerAdapter<CompressPopBean> adapter;
    /**
     * Null until an item is tapped, so confirming without a choice passes a null preset to
     * onConfirm.
     */
    private CompressPopBean selectedPreset;

    private View ffmpegRow;
    private View chooseAllRow;
    private ImageView okIcon;
    private TextView titleView;
    private TextView sizeView;
    private ImageView chooseAllCheck;
    private ImageView ffmpegCheck;

    // 是否选择了全部视频
    private boolean chooseAll = false;

    // 是否使用 ffmpeg
    private boolean useFfmpeg = false;

    private class CompressAdapter extends RecyclerAdapter<CompressPopBean> {


        /**
         * -1 matches no row, so nothing is highlighted until the first tap.
         */
        private int selectedPosition = -1;

        CompressAdapter(Context mContext, List<CompressPopBean> mList, int... layoutIds) {
            super(mContext, mList, layoutIds);
        }

        @Override
        protected void convert(ViewHolder holder, CompressPopBean bean) {
            holder.setText(R.id.tv_title, bean.title);
            holder.setText(R.id.tv_subtitle, bean.subTitle);
            // Each bind sets the selected state from scratch, which clears the old highlight when
            // the list is rebound after a tap.
            holder.getView(R.id.ll_item_compress).setSelected(selectedPosition == holder.getPosition());
            // A new listener is attached on every bind, holding the holder and bean for that bind;
            // the position is read from the holder only when the row is tapped.
            holder.getItemView().setOnClickListener(new CompressItemClickListener(this, holder, bean));
        }

        class CompressItemClickListener implements View.OnClickListener {

            final CompressAdapter adapter;
            final ViewHolder holder;
            final CompressPopBean bean;

            CompressItemClickListener(CompressAdapter adapter, ViewHolder holder, CompressPopBean bean) {
                this.adapter = adapter;
                this.holder = holder;
                this.bean = bean;
            }

            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onClick(View view) {
                adapter.selectedPosition = holder.getPosition();
                CompressPopup.this.selectedPreset = bean;
                // A full rebind is needed because both the previously selected row and the new one
                // change appearance.
                adapter.notifyDataSetChanged();
            }
        }
    }

    public CompressPopup(Context context, CompressListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.popup_select_compress;
    }

    @Override
    protected void onViewReady() {
        // Five fixed presets in display order. Only the title and subtitle are shown by the
        // adapter; the numeric arguments go straight into CompressPopBean and are not read in this
        // popup.
        List<CompressPopBean> list = new ArrayList<>();
        list.add(new CompressPopBean("超高清", "4K", 60, 3840, 2160, 45000000));
        list.add(new CompressPopBean("超清", "1080P", 45, 1920, 1080, 15000000));
        list.add(new CompressPopBean("高清", "720P", 30, 1280, 720, 7000000));
        list.add(new CompressPopBean("标清", "480P", 24, 720, 480, 3000_000));
        list.add(new CompressPopBean("流畅", "320P", 15, 640, 320, 3000_000));
        LinearLayoutManager manager = new LinearLayoutManager(context);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        compressList.setLayoutManager(manager);
        // The adapter is assigned during the base constructor. Because the field has no
        // initializer, the value survives the subclass field initialization that follows.
        compressList.setAdapter(adapter = new CompressAdapter(context, list, R.layout.compress_item_layout));
    }

    @Override
    protected void bindListeners() {
        // All three controls share this popup's onClick, which tells them apart by view id.
        okIcon.setOnClickListener(this);
        chooseAllRow.setOnClickListener(this);
        ffmpegRow.setOnClickListener(this);
    }

    @Override
    protected void findViews(View root) {
        okIcon = (ImageView) root.findViewById(R.id.iv_ok);
        titleView = (TextView) root.findViewById(R.id.tv_title);
        sizeView = (TextView) root.findViewById(R.id.tv_size);
        compressList = (RecyclerView) root.findViewById(R.id.rv_compress);
        chooseAllRow = root.findViewById(R.id.ll_choose_all);
        ffmpegRow = root.findViewById(R.id.ll_ffmpeg);
        chooseAllCheck = (ImageView) root.findViewById(R.id.iv_choose_all);
        ffmpegCheck = (ImageView) root.findViewById(R.id.iv_ffmpeg);
    }

    @Override
    public void onClick(View v) {
        // Lets the base class dismiss on background taps first; the background id matches none of
        // the ids checked below.
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.iv_ok) {
            if (listener != null) {
                // Reported before dismiss, carrying the current preset and both toggle states.
                listener.onConfirm(selectedPreset, chooseAll, useFfmpeg);
            }
            dismiss();
        } else if (id == R.id.ll_choose_all) {
            // Each tap flips the flag and swaps its checkbox image together, so the icon always
            // matches the value passed at confirm.
            chooseAll = !chooseAll;
            chooseAllCheck.setImageResource(chooseAll ? R.drawable.icon_checkbox_selected : R.drawable.icon_checkbox_default);
        } else if (id == R.id.ll_ffmpeg) {
            useFfmpeg = !useFfmpeg;
            ffmpegCheck.setImageResource(useFfmpeg ? R.drawable.icon_checkbox_selected : R.drawable.icon_checkbox_default);
        }
    }

    public interface CompressListener {

        /**确定*/
        void onConfirm(CompressPopBean preset, boolean all, boolean useFfmpeg);
    }
}
