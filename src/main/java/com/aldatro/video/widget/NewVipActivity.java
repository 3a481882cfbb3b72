/*
 * Shows a VIP purchase screen with an auto-scrolling preview strip, three product tiles, a
 * payment-method row, and a confirm button that starts a WeChat Pay or Alipay order. After the
 * layout is bound, setupViews builds the preview list, fills the tiles from the product list held
 * by UserSession, and shows the current pay-way label. A tile click stores the chosen product in
 * UserSession. Confirm goes through submitPay to payByWxPay or payByAlipay, which request an order
 * with the user token and hand the reply to the matching payment SDK. A background loop posts
 * one-pixel scroll steps to the main thread and is stopped and restarted through the autoScrolling
 * flag.
 */
package com.aldatro.video.widget;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.android.volley.VolleyError;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.AlipayOrder;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.ProductBean;
import com.aldatro.video.model.RefreshPaySuccessRelatedViewEvent;
import com.aldatro.video.model.WxPayOrder;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.ArrayList;
import java.util.List;

import app.ui.tools.ActivityResponseListener;
import log.Logger;
import pay.AlipayPayment;
import request.RequestParams;
import util.LoadingDialog;
import util.MainHandler;
import util.StatusBarUtils;
import util.UserSession;
import vip.PaymentPopup;

/**
 * Reached through ARouter at this path. The lint suppression is there because onViewClick switches
 * on R.id values, which are not compile-time constants in library modules.
 */
@SuppressLint("NonConstantResourceId")
@Route(path = "/widget/NewVipActivity")
public class NewVipActivity extends JFTBaseActivity {

    /**
     * Uses LooperLayoutManager and is moved one pixel per step by scrollStepRunnable while
     * auto-scroll runs.
     */
    @BindView(R.id.rv_preview) RecyclerView previewListView;
    @BindView(R.id.iv_close) ImageView closeImageView;
    /**
     * Each tile shows the product at the same position in productItems, and its view id picks that
     * index in onViewClick.
     */
    @BindView(R.id.vs_1) VipDisplayItemView oneItemView;

    @BindView(R.id.vs_2) VipDisplayItemView twoItemView;

    @BindView(R.id.vs_3) VipDisplayItemView threeItemView;

    @BindView(R.id.tv_pay_way) TextView payWayTextView;
    @BindView(R.id.btn_sure) Button confirmButton;
    @BindView(R.id.rl_pay_way) RelativeLayout payContainer;
    @BindView(R.id.ll_agreement) LinearLayout agreementLayout;

    /**
     * Starts as the first product in bindProductItems and changes on a tile click. It is handed to
     * the tiles so they can mark which one is selected.
     */
    private ProductBean.ProductItem selectedProduct;


    /**
     * Starts as WxPay and changes only through the picker callback setPayWay.
     */
    private PayWay payWay = PayWay.WxPay;

    /**
     * Taken from UserSession and can be null or shorter than three. Every index into it in
     * onViewClick is guarded by a size check.
     */
    private List<ProductBean.ProductItem> productItems;

    public enum PayWay {
        WxPay, AliPAY, GooglePay;

        /**
         * Gives the label that updatePayWayText puts in the pay-way row. The switch has no default
         * branch, so the trailing return is needed to compile.
         */
        public String getTitle() {
            switch (this) {
                case WxPay:
                    return "";
                case AliPAY:
                    return "";
                case GooglePay:
                    return "Google pay";
            }
            return "";
        }
    }

    /**
     * GooglePay is left out of this list, so the picker only offers the two ways that submitPay
     * has cases for.
     */
    public List<PayWay> getAvailablePayWays() {
        List<PayWay> list = new ArrayList<>();
        list.add(PayWay.WxPay);
        list.add(PayWay.AliPAY);
        return list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_dialog_new_vip);
        // Has to run after setContentView, because the bound views are looked up in the layout
        // inflated there.
        ButterKnife.bind(this);
        payWay = PayWay.WxPay;
    }

    @Override
    public void initViews(View... v) {
        super.initViews(v);
        hideTitleBar(false);
        StatusBarUtils.setLightMode(false, this);
        setupViews();
    }

    @Override
    public void handEvent(BaseEvent event) {
        // Closes the screen once a pay-success refresh event arrives, so finishing a payment
        // dismisses the purchase page.
        if (event instanceof RefreshPaySuccessRelatedViewEvent) {
            finish();
        }
    }

    /**
     * Target of the picker's selection callback; it stores the choice and refreshes the label
     * right away.
     */
    private void setPayWay(PayWay payWay) {
        this.payWay = payWay;
        updatePayWayText();
    }

    // true while the user drags the preview list; stops the auto-scroll loop
    private volatile boolean autoScrolling = false;
    /**
     * The preview list goes first so that its one-second auto-scroll delay starts while the tiles
     * are still being filled.
     */
    private void setupViews() {
        initPreviewList();
        bindProductItems();
        updatePayWayText();
    }

    // Background loop that posts one-pixel scroll steps to the main thread
    private Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // Each pass sleeps 10 ms and then posts one step, so the strip moves at most about 100
            // px per second. The flag is checked only at the top of the loop, so a step that is
            // already posted can still run after a stop. Exceptions, including interrupts, are
            // logged and the loop carries on.
            while (true) {
                if (autoScrolling) {
                    break;
                }
                try {
                    Thread.sleep(10);
                    MainHandler.getInstance().postOnMain(scrollStepRunnable);
                } catch (Exception e) {
                    Logger.error(tag, e);
                }
            }
        }
    };

    /**
     * A single shared instance, so removeCallbacks can cancel every step that is still queued on
     * the main handler.
     */
    Runnable scrollStepRunnable = new Runnable() {
        @Override
        public void run() {
            previewListView.scrollBy(1, 0);
        }
    };

    /**
     * Waits on the main thread for the delay, then starts a new background loop through
     * startAutoScroll.
     */
    private void scheduleAutoScroll(long delay) {
        MainHandler.getInstance().postOnMainDelayed(NewVipActivity.this::startAutoScroll, delay);
    }

    /**
     * Each call starts a separate loop. Restarts therefore happen only after a drag has set the
     * flag to end the previous loop.
     */
    private void startAutoScroll() {
        MainHandler.getInstance().runInBackground(autoScrollRunnable);
    }

    private void showWxPayOrder(WxPayOrder data) {
        LoadingDialog.dismissCurrent();
        // The server's order fields are copied one by one into the WeChat PayReq; mPackage goes
        // into packageValue.
        WxPayOrder.Data orderData = data.data;
        PayReq request = new PayReq();
        request.appId = "";
        request.nonceStr = orderData.nonceStr;
        request.packageValue = orderData.mPackage;
        request.sign = orderData.paySign;
        request.signType = orderData.signType;
        request.partnerId = "";
        request.prepayId = orderData.prePayId;
        request.timeStamp = orderData.timestamp;
        // The app is registered with the WeChat API before the request is sent.
        JFTBaseApplication.instance.getWxApi().registerApp("");
        JFTBaseApplication.instance.getWxApi().sendReq(request);
    }

    private void showAlipayOrder(AlipayOrder alipayOrder) {
        LoadingDialog.dismissCurrent();
        // The payURL string is used as the Alipay order string. If it is null or empty, it is
        // logged and no payment is started.
        String orderString = alipayOrder.data.payURL;
        if (orderString != null && !orderString.isEmpty()) {
            new AlipayPayment(NewVipActivity.this, orderString).start();
        } else {
            Logger.log(tag, "" + orderString);
        }
    }

    private void updatePayWayText() {
        String s = payWay.getTitle();
        payWayTextView.setText(s);
    }

    private void submitPay() {
        // No case handles GooglePay, so a GooglePay selection does nothing here.
        if (payWay == null) {
            return;
        }
        switch (payWay) {
            case WxPay:
                payByWxPay();
                break;
            case AliPAY:
                payByAlipay();
                break;
        }
    }

    /**
     * The first product becomes the default selection. The tiles get data only when there are at
     * least three products; for example, with two products the first is selected but none of the
     * tiles is filled.
     */
    private void bindProductItems() {
        productItems = UserSession.getInstance().getProductList();
        if (productItems != null && !productItems.isEmpty()) {
            selectedProduct = productItems.get(0);
            if (productItems.size() >= 3) {
                ProductBean.ProductItem productBean0 = productItems.get(0);
                ProductBean.ProductItem productBean1 = productItems.get(1);
                ProductBean.ProductItem productBean2 = productItems.get(2);
                oneItemView.setData(productBean0, selectedProduct);
                twoItemView.setData(productBean1, selectedProduct);
                threeItemView.setData(productBean2, selectedProduct);
            }
        }
    }

    private void showPayWayPicker() {
        // The picker gets the offered ways and the current one, and the chosen way comes back
        // through setPayWay.
        PaymentPopup picker = new PaymentPopup(this, this, getAvailablePayWays(), payWay);
        picker.setOnPaymentSelectListener(this::setPayWay);
        picker.showAtBottom(R.layout.fragment_music_layout);
    }

    /**
     * Called after every tile click, even when the size check stopped the selection from changing,
     * so the tiles always match selectedProduct.
     */
    private void refreshItemViews() {
        oneItemView.setSelectedItem(selectedProduct);
        twoItemView.setSelectedItem(selectedProduct);
        threeItemView.setSelectedItem(selectedProduct);
    }

    /**
     * Builds thirteen preview cards in one fixed order, attaches the drag listener, and starts
     * auto-scroll one second later.
     */
    private void initPreviewList() {
        LooperLayoutManager layoutManager = new LooperLayoutManager();
        previewListView.setLayoutManager(layoutManager);
        List<PreviewItem> firstItems = new ArrayList<>();
        firstItems.add(new PreviewItem("", R.drawable.vip_show_1));
        firstItems.add(new PreviewItem("", R.drawable.vip_show_6));
        firstItems.add(new PreviewItem("", R.drawable.vip_show_4));
        firstItems.add(new PreviewItem("", R.drawable.vip_show_7));
        firstItems.add(new PreviewItem("", R.drawable.vip_show_9));
        firstItems.add(new PreviewItem("", R.drawable.vip_show_11));
        firstItems.add(new PreviewItem("", R.drawable.vip_show_12));
        firstItems.add(new PreviewItem("", R.drawable.vip_show_13));
        firstItems.add(new PreviewItem("", R.drawable.vip_show_16));
        firstItems.add(new PreviewItem("", R.drawable.vip_show_17));
        firstItems.add(new PreviewItem("", R.drawable.vip_show_18));
        firstItems.add(new PreviewItem("", R.drawable.vip_show_19));
        firstItems.add(new PreviewItem("", R.drawable.vip_show_20));

        RecyclerAdapter<PreviewItem> adapter =
                new RecyclerAdapter<PreviewItem>(this, firstItems, new int[]{R.layout.dialog_new_vip_preview_item_layout}) {
                    @Override
                    protected void convert(ViewHolder holder, PreviewItem item) {
                        holder.setImageResource(R.id.iv_privilege, item.imageRes);
                        holder.setText(R.id.tv_item_title, item.title);
                    }
                };
        previewListView.setAdapter(adapter);
        previewListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // A drag ends the loop and cancels any queued steps. When the list then goes idle,
                // the flag is cleared and auto-scroll resumes after 500 ms. An idle state without
                // an earlier drag leaves the running loop alone.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    autoScrolling = true;
                    MainHandler.getInstance().removeCallbacks(scrollStepRunnable);
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (autoScrolling) {
                        autoScrolling = false;
                        scheduleAutoScroll(500);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        scheduleAutoScroll(1000);
    }

    @Override
    @OnClick
    public void onViewClick(View v) {
        // ButterKnife's binding sends clicks from all seven clickable views here, and the view id
        // picks the action.
        switch (v.getId()) {
            case R.id.rl_pay_way: {
                showPayWayPicker();
                break;
            }
            case R.id.vs_1: {
                // Saving the product in UserSession is what payByAlipay later reads to choose the
                // order type.
                if (productItems != null && productItems.size() >= 1) {
                    selectedProduct = productItems.get(0);
                    UserSession.getInstance().setSelectedProduct(selectedProduct);
                }
                refreshItemViews();
                break;
            }
            case R.id.vs_2: {
                if (productItems != null && productItems.size() >= 2) {
                    selectedProduct = productItems.get(1);
                    UserSession.getInstance().setSelectedProduct(selectedProduct);
                }
                refreshItemViews();
                break;
            }
            case R.id.vs_3: {
                if (productItems != null && productItems.size() >= 3) {
                    selectedProduct = productItems.get(2);
                    UserSession.getInstance().setSelectedProduct(selectedProduct);
                }
                refreshItemViews();
                break;
            }
            case R.id.iv_close: {
                finish();
                break;
            }
            case R.id.btn_sure: {
                submitPay();
                break;
            }
            case R.id.ll_agreement: {
                // Opens the VIP agreement page in the in-app web screen through ARouter.
                ARouter.getInstance().build("/ui/other/WebActivity")
                        .withString("loadUrl", "https://app.example/android/vip.html")
                        .withString("title", "").navigation();
                break;
            }
        }
    }

    public void payByAlipay() {
        // Without a login token, nothing happens and no message is shown.
        if (TextUtils.isEmpty(userManager.getToken())) {
            return;
        }
        // Falls back to "android.month" when UserSession holds no selected product. The default
        // first product from bindProductItems is not stored there, so it counts only after a tile
        // click.
        String type = "android.month";
        if (UserSession.getInstance().getSelectedProduct() != null) {
            type = UserSession.getInstance().getSelectedProduct().type;
        }
        LoadingDialog.show(this, "");
        activityHelper.createAlipayOrder(userManager.getToken(), type, new RequestParams(false, false, new ActivityResponseListener<AlipayOrder>(this) {

            @Override
            protected void onSuccess(AlipayOrder response) {
                // A reply with no data is ignored and no payment SDK is called.
                if (response == null || response.data == null) {
                    return;
                }
                showAlipayOrder(response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // The base listener handles the error first; only then is the loading dialog
                // closed.
                super.onErrorResponse(error);
                LoadingDialog.dismissCurrent();
            }
        }));
    }

    /**
     * Sends only the login token; the selected product is not part of this request.
     */
    public void payByWxPay() {
        if (TextUtils.isEmpty(userManager.getToken())) {
            return;
        }
        LoadingDialog.show(this, "");
        activityHelper.createWxPayOrder(userManager.getToken(), new RequestParams(false, false, new ActivityResponseListener<WxPayOrder>(this) {

            @Override
            protected void onSuccess(WxPayOrder response) {
                showWxPayOrder(response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                LoadingDialog.dismissCurrent();
            }
        }));
    }

    /**
     * One preview card: a title and a drawable resource id.
     */
    private class PreviewItem {
        public String title;
        public int imageRes;

        public PreviewItem(String title, int imageRes) {
            this.title = title;
            this.imageRes = imageRes;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stop the background scroll loop and any pending scroll steps
        autoScrolling = true;
        MainHandler.getInstance().removeCallbacks(scrollStepRunnable);
    }
}
