/*
 * Shows a popup listing payment ways, marks the current selection, and reports a tap to a listener
 * before closing. The constructor stores the list and the selection, then builds the RecyclerView
 * adapter. Each bound row compares its item with mSelected to choose its icon. A click updates
 * mSelected, rebinds the rows, notifies OnPaymentSelectListener if one is set, and dismisses the
 * popup. The dark backdrop comes from setMaskColor, while shouldDimBackground returns false.
 */
package vip;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.widget.NewVipActivity;

import java.util.List;

import app.popup.BasePopup;

public class PaymentPopup extends BasePopup {
    private JFTBaseActivity activity;

    @Override
    protected int getLayoutRes() {
        return R.layout.popup_window_vip_payment_layout;
    }

    @Override
    protected void onViewReady() {
    }

    @Override
    protected void findViews(View contentView) {
        // #7F000000 is black with alpha 0x7F, about half opacity.
        setMaskColor(Color.parseColor("#7F000000"));
        mRecyclerView = contentView.findViewById(R.id.rl_container);
    }

    @Override
    protected void bindListeners() {
    }

    /**
     * mRecyclerView has no initializer, so a value assigned while the superclass constructor runs
     * is kept. initList dereferences it, so findViews must have run before initList.
     */
    private RecyclerView mRecyclerView;
    private List<NewVipActivity.PayWay> mList;
    private NewVipActivity.PayWay mSelected;

    public PaymentPopup(Context context, JFTBaseActivity activity, List<NewVipActivity.PayWay> list, NewVipActivity.PayWay selected) {
        super(context);
        this.activity = activity;
        mList = list;
        mSelected = selected;
        // This must come after the fields are set, because the adapter captures mList and compares
        // rows against mSelected.
        initList();
    }

    private void initList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(new RecyclerAdapter<NewVipActivity.PayWay>(getContentView().getContext(), mList, new int[]{R.layout.popup_window_vip_payment_item_layout}) {
            @Override
            protected void convert(ViewHolder holder, final NewVipActivity.PayWay item) {
                ImageView imageView = (ImageView) holder.getView(R.id.iv_select);
                // This is a reference comparison: a row counts as selected only if its item is the
                // same object as mSelected, not merely an equal one. A null mSelected marks no
                // row.
                boolean isSelected = item == mSelected;
                if (isSelected) {
                    imageView.setImageResource(R.drawable.icon_payment_selected);
                } else {
                    imageView.setImageResource(R.drawable.icon_payment_unselected);
                }
                holder.setText(R.id.tv_title, item.getTitle());
                holder.getItemView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSelected = item;
                        // This rebinds every row so the icons follow the new mSelected, even
                        // though the popup is dismissed right after.
                        notifyDataSetChanged();
                        // The listener is read at click time, so it may be set after construction.
                        // With no listener, a click only updates the selection and dismisses the
                        // popup.
                        if (mListener != null) {
                            mListener.onPaymentSelected(item);
                        }
                        PaymentPopup.this.dismiss();
                    }
                });
            }
        });
    }

    private OnPaymentSelectListener mListener;

    public void setOnPaymentSelectListener(OnPaymentSelectListener listener) {
        mListener = listener;
    }

    @Override
    public boolean shouldDimBackground() {
        return false;
    }

    public interface OnPaymentSelectListener {
        void onPaymentSelected(NewVipActivity.PayWay type);
    }
}
