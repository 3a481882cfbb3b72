/*
 * Lists six fixed "same set" options in a vertical RecyclerView and gives the tapped option to
 * SameSetListener after closing the popup. findViews drives setup in this order: loadModels fills
 * the list, the views are looked up, setupAdapter builds the adapter, refreshList feeds it the
 * models, and then the mask colour and outside dismissal are set. Tapping the background layout
 * also closes the popup, without a callback.
 */
package app.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.VEditorSameSetModel;

import java.util.ArrayList;
import java.util.List;

public class SameSetPopup extends BasePopup {

    private RecyclerView listView;
    /**
     * Passed to the adapter by refreshList; loadModels refills this same list in place.
     */
    private List<VEditorSameSetModel> models = new ArrayList<>();
    private RecyclerAdapter<VEditorSameSetModel> adapter;
    private View mainLayout;

    public interface SameSetListener {
        void onSameSetSelected(VEditorSameSetModel model);
    }

    private SameSetListener callback;

    public SameSetPopup(Context context, SameSetListener callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    public boolean shouldDimBackground() {
        return false;
    }

    private void setupAdapter() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        listView.setLayoutManager(layoutManager);

        adapter = new RecyclerAdapter<VEditorSameSetModel>(context, new int[]{R.layout.same_set_layout}) {
            @Override
            @SuppressLint("SetTextI18n")
            protected void convert(ViewHolder holder, VEditorSameSetModel model) {
                TextView tv_same_set = (TextView) holder.getView(R.id.tv_same_set);

                // Each row shows a circled-number prefix for its position, followed by the name
                // from model.model.
                tv_same_set.setText(getNumberPrefix(holder.getItemIndex()) + model.model.getName());

                // The click listener is set on every bind, so it always refers to the model now
                // bound to the reused row view.
                holder.getConvertView().setOnClickListener(v -> onItemClick(model, v));
            }

            // Maps a zero-based row index to a circled digit: index 0 gives "① " and index 5 gives
            // "⑥ ". Any index from 6 up, or a negative one, gets an empty prefix. The six models
            // from loadModels all get one.
            public String getNumberPrefix(int inWantSeatNum) {
                switch (inWantSeatNum + 1) {
                    case 1:
                        return "① ";
                    case 2:
                        return "② ";
                    case 3:
                        return "③ ";
                    case 4:
                        return "④ ";
                    case 5:
                        return "⑤ ";
                    case 6:
                        return "⑥ ";
                    default:
                        return "";
                }
            }

            private void onItemClick(VEditorSameSetModel model, View v) {
                // Closes first, then reports the choice; with a null callback a tap only
                // dismisses.
                dismiss();
                if (callback != null) {
                    callback.onSameSetSelected(model);
                }
            }
        };
        listView.setAdapter(adapter);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.popup_window_text_same_set;
    }

    @Override
    protected void onViewReady() {

    }

    @Override
    protected void bindListeners() {
        // The background layout closes the popup without reporting a choice.
        mainLayout.setOnClickListener(v -> onBackgroundClick(v));
    }

    private void onBackgroundClick(View v) {
        dismiss();
    }

    @Override
    protected void findViews(View contentView) {
        // Loaded before the adapter exists, so refreshList can pass a full list the first time.
        loadModels();
        this.listView = contentView.findViewById(R.id.rv_same_set);
        this.mainLayout = contentView.findViewById(R.id.ll_pop_main);

        // 初始化adapter
        setupAdapter();
        // 刷新列表
        refreshList();
        setMaskColor(Color.parseColor("#7F000000"));
        setDismissOnOutside(true);
    }


    private void refreshList() {
        // Builds the adapter when needed, so refreshList also works if it is called before
        // setupAdapter.
        if (this.adapter == null) {
            setupAdapter();
        }
        adapter.setData(models);
    }

    public void loadModels() {
        // Clears in place rather than appending, so repeated calls still yield exactly six
        // entries, not twelve.
        if (this.models != null) {
            this.models.clear();
        } else {
            this.models = new ArrayList<>();
        }

        // The order here sets the row order and so the circled numbers: AllSameWithMe gets ① and
        // AutoLine gets ⑥.
        VEditorSameSetModel allsame = new VEditorSameSetModel(VEditorSameSetModel.SetModel.AllSameWithMe);
        this.models.add(allsame);

        VEditorSameSetModel alignVerticalAll = new VEditorSameSetModel(VEditorSameSetModel.SetModel.AlignWithMe);
        this.models.add(alignVerticalAll);

        VEditorSameSetModel animationWithMe = new VEditorSameSetModel(VEditorSameSetModel.SetModel.AnimWithMe);
        this.models.add(animationWithMe);

        VEditorSameSetModel sizeAll = new VEditorSameSetModel(VEditorSameSetModel.SetModel.FontSizeWithMe);
        this.models.add(sizeAll);

        VEditorSameSetModel styleAll = new VEditorSameSetModel(VEditorSameSetModel.SetModel.AutoLineAll);
        this.models.add(styleAll);

        VEditorSameSetModel styleWithMe = new VEditorSameSetModel(VEditorSameSetModel.SetModel.AutoLine);
        this.models.add(styleWithMe);
    }
}
