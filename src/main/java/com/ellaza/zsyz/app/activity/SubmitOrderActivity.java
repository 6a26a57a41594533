/*
 * Gets all its data from the intent extras the order form sets, formats them into one multi-line
 * text and shows it in TextView_order; nothing is fetched or stored.
 */
package com.ellaza.zsyz.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.ellaza.zsyz.app.BaseActivity;
import com.ellaza.zsyz.app.R;

/** The order-submitted screen: shows the order that the order form hands it. */
public class SubmitOrderActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_order);

        initNav("订单已提交", 0, 0);

        Intent intent = getIntent();
        // Missing extras show as 0 for the order id, quantity and total, and as null for the name;
        // the name key is OrderActivity.KEY_NAME, while the others are literal strings the sender
        // must match exactly.
        String text = "订单号：" + intent.getIntExtra("KEY_ORDER_ID", 0)
                + "\n商品：" + intent.getStringExtra(OrderActivity.KEY_NAME)
                + "\n数量：" + intent.getIntExtra("KEY_NUM", 0)
                + "\n总价：￥" + intent.getFloatExtra("KEY_ZPRI", 0);
        // The pay action defaults to 2, so an intent without it still lists recipient, phone and
        // address; any other value, such as 1, leaves them out.
        if (intent.getIntExtra("KEY_PAY_ACTION", 2) == 2) {
            text += "\n收件人：" + intent.getStringExtra("KEY_REC_PEOPLE")
                    + "\n手机号：" + intent.getStringExtra("KEY_REC_PHONE")
                    + "\n收货地址：" + intent.getStringExtra("KEY_REC_ADDR");
        }
        ((TextView) findViewById(R.id.TextView_order)).setText(text);
    }
}
