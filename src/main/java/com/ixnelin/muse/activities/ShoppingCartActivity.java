package com.ixnelin.muse.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.ixnelin.muse.R;
import com.ixnelin.muse.listeners.ProductSelectionListener;
import com.ixnelin.muse.listeners.ViewClosedListener;
import com.ixnelin.muse.models.Product;
import com.ixnelin.muse.views.ProductDetailsView;
import com.ixnelin.muse.views.ShoppingCartView;

/**
 * The shopping cart stored in SharedPreferencesUtil, shown in a ShoppingCartView: remove items,
 * tap one for its details, or check out (ProductPurchaseActivity). The view has its own bar, so
 * the theme has no action bar.
 */
public class ShoppingCartActivity extends AppCompatActivity implements ViewClosedListener, ProductSelectionListener {

    private ViewGroup container;
    private ShoppingCartView shoppingCartView;

    /**
     * The details of a tapped item, stacked over the cart until closed.
     */
    private ProductDetailsView productDetailsView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_cart);

        // Without a lock listener the checkout starts ProductPurchaseActivity from this activity.
        shoppingCartView = new ShoppingCartView(this, null, null, false, null, this, this);
        container = (ViewGroup) findViewById(R.id.container);
        container.addView(shoppingCartView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Opens the item's details over the cart. As immersive details, their cart button closes them
     * and returns here.
     */
    @Override
    public void selectedProduct(Product product) {
        if (productDetailsView == null) {
            productDetailsView = new ProductDetailsView(this, product, null, null, this, null, null,
                    false, false, true);
            container.addView(productDetailsView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Closes the item's details when they are open, re-reading the cart that they may have added
     * to; otherwise closes the cart.
     */
    @Override
    public void viewClosed() {
        if (productDetailsView != null) {
            container.removeView(productDetailsView);
            productDetailsView = null;

            shoppingCartView.loadProductList();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        viewClosed();
    }
}
