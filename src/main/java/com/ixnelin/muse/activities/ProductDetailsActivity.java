package com.ixnelin.muse.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.ixnelin.muse.R;
import com.ixnelin.muse.listeners.ShoppingCartLaunchListener;
import com.ixnelin.muse.listeners.ViewClosedListener;
import com.ixnelin.muse.models.Product;
import com.ixnelin.muse.views.ProductDetailsView;

/**
 * A shop product's page (extra "museProduct"), shown in a ProductDetailsView. Its add-to-cart
 * button stores the product in the cart, its back arrow closes this screen and its cart button
 * opens ShoppingCartActivity. The view has its own bar, so the theme has no action bar.
 */
public class ProductDetailsActivity extends AppCompatActivity implements ViewClosedListener, ShoppingCartLaunchListener {

    public static final String PRODUCT_PARAM = "museProduct";

    private ProductDetailsView productDetailsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);

        Product product = (Product) getIntent().getSerializableExtra(PRODUCT_PARAM);

        // A shop product belongs to no package, and there is no PIN to ask for inside the app.
        productDetailsView = new ProductDetailsView(this, product, null, null, this, null, this,
                false, false, false);
        ViewGroup container = (ViewGroup) findViewById(R.id.container);
        container.addView(productDetailsView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Items may have been removed in the cart screen.
        productDetailsView.updateShoppingCartCount();
    }

    @Override
    public void viewClosed() {
        finish();
    }

    @Override
    public void showShoppingCart() {
        Intent intent = new Intent(this, ShoppingCartActivity.class);
        startActivity(intent);
    }
}
