package com.ixnelin.muse.activities;

import android.os.Bundle;
import android.view.ViewGroup;

import com.ixnelin.muse.R;
import com.ixnelin.muse.application.MuseApplication;
import com.ixnelin.muse.events.SavedPackagesUpdateEvent;
import com.ixnelin.muse.models.MusePackage;
import com.ixnelin.muse.models.Product;
import com.ixnelin.muse.views.PackageView;

import de.greenrobot.event.Subscribe;

/**
 * One package's page, shown in a PackageView. Extras: "musePackage" (the package), "title" (read
 * by FeedActivity for the action bar), and from the lock screen's cart "museProduct" with
 * "showShoppingCart", which open that product and then the cart over the package.
 */
public class PackageDetailsActivity extends FeedActivity {

    public static final String PACKAGE_PARAM = "musePackage";
    public static final String PRODUCT_PARAM = "museProduct";
    public static final String SHOW_SHOPPING_CART_PARAM = "showShoppingCart";

    private PackageView packageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // FeedActivity.onCreate sets the title and its own layout first; the layout set next
        // replaces that content view.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_details);

        MusePackage musePackage = (MusePackage) getIntent().getSerializableExtra(PACKAGE_PARAM);
        Product product = (Product) getIntent().getSerializableExtra(PRODUCT_PARAM);
        boolean showShoppingCart = getIntent().getBooleanExtra(SHOW_SHOPPING_CART_PARAM, false);

        // This activity is the view's context, so a tapped source opens SourceDetailsActivity and
        // the cart's checkout starts ProductPurchaseActivity from here. No lock listener is set:
        // there is no PIN to ask for inside the app.
        packageView = new PackageView(this, null, 0, musePackage);
        ViewGroup container = (ViewGroup) findViewById(R.id.container);
        container.addView(packageView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The cart is opened over the product's details, which it returns to when closed.
        if (product != null) {
            packageView.selectedProduct(product, showShoppingCart);
            if (showShoppingCart) {
                packageView.showShoppingCart();
            }
        }
        MuseApplication.globalEventBus().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MuseApplication.globalEventBus().unregister(this);
    }

    @Subscribe
    public void onSavedPackagesUpdateEvent(SavedPackagesUpdateEvent event) {
        packageView.syncLayout();
    }
}
