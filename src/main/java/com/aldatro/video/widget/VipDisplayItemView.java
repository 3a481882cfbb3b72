/*
 * Shows one purchasable VIP product as a selectable card. setData() supplies the product and the
 * currently selected product, and setSelectedItem() changes only the selection. Both redraw
 * through refreshView(), which picks texts, styles and visibility from the product's type string.
 * Prices are kept in hundredths and shown with two decimals in the default locale.
 */
package com.aldatro.video.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.ProductBean;

import java.util.Locale;

public class VipDisplayItemView extends LinearLayout {
    protected final String TAG = this.getClass().getSimpleName();
    private TextView titleText;
    private TextView priceText;
    private TextView originalPriceText;
    private TextView monthPriceText;
    private Button monthFlagButton;
    private RelativeLayout containerLayout;
    private LinearLayout detailLayout;
    private ProductBean.ProductItem product;

    private void initView(Context context) {
        // Inflates the layout into this view itself, so the findViewById calls below search the
        // inflated children.
        LayoutInflater.from(context).inflate(R.layout.vip_display_item_layout, this, true);
        titleText = findViewById(R.id.tv_title1);
        priceText = findViewById(R.id.tv_price);
        originalPriceText = findViewById(R.id.tv_price2);
        monthPriceText = findViewById(R.id.tv_detail);
        monthFlagButton = findViewById(R.id.btn_month_flag);
        containerLayout = findViewById(R.id.rl_container);
        detailLayout = findViewById(R.id.ll_detail);
    }

    /**
     * Does nothing until setData() has supplied a product. A null product.type would throw at the
     * first equals call.
     */
    private void refreshView() {
        if (product == null) {
            return;
        }

        String descText;
        String priceDesc;
        // Lifetime products carry the price in the title line; for example, a price of 2000
        // appends 20.00 after the currency sign. Their price line later gets a fixed text.
        if (product.type.equals("android.lifetime")) {
            descText = product.title + ": \u00a5" + String.format(Locale.getDefault(), "%.2f", (product.price / 100.0f));
            titleText.setText(descText);
        } else {
            titleText.setText(product.title);
        }
        descText = "\u00a5" + String.format(Locale.getDefault(), "%.2f", (product.price / 100.0f));
        // Selection is by reference, so only the same ProductItem instance counts as selected; an
        // equal copy does not.
        boolean isSelected = product == selectedProduct;
        // The flag button appears only on the selected yearly product.
        monthFlagButton.setVisibility(isSelected && product.type.equals("android.year")? View.VISIBLE : View.GONE);
        containerLayout.setBackgroundResource(isSelected? R.drawable.vip_selected_bg : R.drawable.vip_unselected_bg);

        detailLayout.setVisibility(product.type.equals("android.year") ? View.VISIBLE : View.GONE);
        // Yearly products also show a per-month figure: a price of 12000 gives 120.00 / 12 =
        // 10.00. Their price line is bold, and other types reset it to normal because setData()
        // can reuse this view for another product.
        if (product.type.equals("android.year")) {
            priceDesc = "\u00a5" + String.format(Locale.getDefault(), "%.2f", ((product.price / 100.0f) / 12)) + "/\u6708";
            monthPriceText.setText(priceDesc);
            priceText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        } else {
            priceText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        }
        if (product.type.equals("android.lifetime")) {
            priceText.setText("一次购买， 终身 VIP 有效(最优惠)");
        } else {
            priceText.setText(descText);
        }
        originalPriceText.setVisibility(product.type.equals("android.month") ? View.VISIBLE : View.GONE);
        // Monthly products show a struck-through original price of 1.5 times the price; for
        // example, 2000 gives 30.00.
        if (product.type.equals("android.month")) {
            descText = "原价: \u00a5" + String.format(Locale.getDefault(), "%.2f", (product.price / 100.0f * 1.5f));
            originalPriceText.setText(descText);
            originalPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    /**
     * Compared with product by reference in refreshView(); null means no product is selected.
     */
    private ProductBean.ProductItem selectedProduct;

    public void setData(ProductBean.ProductItem item, ProductBean.ProductItem selectProduct) {
        product = item;
        selectedProduct = selectProduct;
        refreshView();
    }

    /**
     * Only the selection changes. Before any setData(), refreshView() returns without drawing.
     */
    public void setSelectedItem(ProductBean.ProductItem selectProduct) {
        selectedProduct = selectProduct;
        refreshView();
    }

    public VipDisplayItemView(Context context) {
        this(context, null);
    }

    public VipDisplayItemView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VipDisplayItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }
}
