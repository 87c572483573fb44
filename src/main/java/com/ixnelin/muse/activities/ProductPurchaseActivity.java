/*
 * STAND-IN: the checkout of the cart is a third-party purchase page (TwoTap; PackageView's TwoTap
 * messages and util.TwoTapUtil are its other side), which can't be had. This plain stand-in shows
 * the cart that would be bought and answers unpaid: no purchase completes, the cart is kept, and
 * the result is always RESULT_CANCELED.
 */
package com.ixnelin.muse.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.models.Product;
import com.ixnelin.muse.util.SharedPreferencesUtil;

import java.util.List;

/**
 * Checkout of the stored cart, started for a result by ShoppingCartView. See the note at the top:
 * it never takes payment.
 */
public class ProductPurchaseActivity extends AppCompatActivity {

    /**
     * Shown as the action bar title.
     */
    protected String title = "Checkout";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_purchase);

        // Unpaid, whichever way this screen is left.
        setResult(RESULT_CANCELED);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
        }

        StringBuilder text = new StringBuilder();
        List<Product> productList = SharedPreferencesUtil.readShoppingCart(this);
        if (productList != null) {
            for (Product product : productList) {
                text.append(product.title).append("  ").append(product.price != null ? product.price : "").append('\n');
            }
        }
        text.append("\nCheckout is not available: no purchase was made and nothing was paid.");

        TextView messageText = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        messageText.setPadding(padding, padding, padding, padding);
        messageText.setText(text);

        ViewGroup container = (ViewGroup) findViewById(R.id.container);
        container.addView(messageText);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up just goes back to the screen that opened this one
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
