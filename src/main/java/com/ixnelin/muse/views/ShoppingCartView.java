/*
 * Shows the stored shopping cart as a list, with a back arrow, a checkout button and, when asked,
 * a colored strip the height of the system status bar. The constructor inflates the layout, wires
 * the clicks, attaches an empty adapter and then calls loadProductList to fill it. The adapter
 * reports removals and selections back to this view, which keeps the checkout button's enabled
 * state in step and passes selections on to the outer listener. Checkout either asks the lock
 * listener for a PIN and then broadcasts a finish request, or opens the purchase activity
 * directly.
 */
package com.ixnelin.muse.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ixnelin.muse.R;
import com.ixnelin.muse.activities.ProductPurchaseActivity;
import com.ixnelin.muse.adapters.ShoppingCartListAdapter;
import com.ixnelin.muse.listeners.LockUnlockListener;
import com.ixnelin.muse.listeners.ProductSelectionListener;
import com.ixnelin.muse.listeners.RemoveItemListener;
import com.ixnelin.muse.listeners.ViewClosedListener;
import com.ixnelin.muse.models.MusePackage;
import com.ixnelin.muse.models.Product;
import com.ixnelin.muse.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

public class ShoppingCartView extends RelativeLayout implements RemoveItemListener, ProductSelectionListener {
    public static String LOG_TAG = "ShoppingCartView";

    private ListView listView;
    private ShoppingCartListAdapter itemsAdapter = null;
    private ViewClosedListener viewClosedListener = null;
    private LockUnlockListener lockUnlockListener = null;
    private Context context;
    private ProductSelectionListener productSelectionListener = null;
    private Button checkoutButton;
    private ImageButton backArrow = null;
    private boolean addStatusBar = false;
    private MusePackage pkg = null;
    private Product product;

    /**
     * Any listener may be null; each use below checks for null first, except that checkout without
     * a lock listener needs context to be an Activity.
     */
    public ShoppingCartView(Context context, MusePackage pkg, Product product, boolean addStatusBar, LockUnlockListener lockUnlockListener, final ViewClosedListener viewClosedListener, ProductSelectionListener productSelectionListener) {
        super(context);
        this.context = context;
        this.addStatusBar = addStatusBar;
        this.viewClosedListener = viewClosedListener;
        this.lockUnlockListener = lockUnlockListener;
        this.productSelectionListener = productSelectionListener;
        this.pkg = pkg;
        this.product = product;

        inflate(getContext(), R.layout.shopping_cart_view, this);
        listView = (ListView) findViewById(R.id.product_list_view);
        backArrow = (ImageButton) findViewById(R.id.back_arrow);

        // RippleDrawable exists only from Lollipop on, so older devices keep the plain arrow
        // image.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Wrap the back arrow image in a ripple with the highlight color
            RippleDrawable rippledImage = new RippleDrawable(ColorStateList.valueOf(getResources().getColor(R.color.ripple_highlight_color)), backArrow.getDrawable(), null);
            backArrow.setImageDrawable(rippledImage);
        }

        backArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewClosedListener != null) viewClosedListener.viewClosed();
            }
        });

        // The adapter starts empty and is filled by loadProductList at the end of this
        // constructor; this view is passed twice because it implements both RemoveItemListener and
        // ProductSelectionListener.
        itemsAdapter = new ShoppingCartListAdapter(this.context, new ArrayList<Product>(), this, this);
        listView.setAdapter(itemsAdapter);

        final ViewGroup statusBar = (ViewGroup) findViewById(R.id.status_bar);

        if (addStatusBar) {
            statusBar.setVisibility(VISIBLE);
            statusBar.setBackgroundColor(getResources().getColor(R.color.muse_red));
            // getIdentifier returns 0 when the platform has no such dimension, and the strip then
            // keeps the height from the layout.
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                int result = getResources().getDimensionPixelSize(resourceId);
                statusBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, result));
            }
        } else {
            statusBar.setVisibility(GONE);
        }

        checkoutButton = (Button) findViewById(R.id.checkout_button);
        checkoutButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                checkout();
            }
        });

        loadProductList();
    }

    /**
     * Can be called again to reload the cart; a null result from storage is treated as an empty
     * cart, so the checkout button ends up disabled.
     */
    public void loadProductList() {
        // Replace the adapter's products and notify

        List<Product> productList = SharedPreferencesUtil.readShoppingCart(this.context);
        if (productList == null) productList = new ArrayList<Product>();
        // The count is taken now, because the posted runnable runs later and must match the list
        // just given to the adapter.
        final int listCount = productList.size();

        itemsAdapter.setProducts(productList);

        // The refresh and the button update are queued on the view's message queue, so they run on
        // the UI thread after the current work.
        post(new Runnable() {
            @Override
            public void run() {
                itemsAdapter.notifyDataSetChanged();
                checkoutButton.setEnabled(listCount > 0);
            }
        });
    }

    /**
     * With a lock listener, nothing is sent until the PIN is confirmed; a failed or cancelled PIN
     * only runs the base behavior.
     */
    private void checkout() {
        if (lockUnlockListener != null) {
            lockUnlockListener.doUnlock(new PinEntryView.AbstractPinEntryListener() {
                @Override
                public void pinConfirmed() {
                    super.pinConfirmed();
                    Log.d(LOG_TAG, "pin was confirmed");
                    if (product != null) Log.d(LOG_TAG, "sending along non null product");
                    else Log.d(LOG_TAG, "product is null");
                    // Broadcast the package and product together with the checkout request
                    Intent i = new Intent("museFinishActivity");
                    i.putExtra("musePackage", pkg);
                    i.putExtra("museProduct", product);
                    i.putExtra("showShoppingCart", true);
                    i.putExtra("doCheckout", true);
                    getContext().getApplicationContext().sendBroadcast(i);
                }

                @Override
                public void pinFailed() {
                    super.pinFailed();
                }

                @Override
                public void pinCancelled() {
                    super.pinCancelled();
                }
            });
        } else {
            // Request code 1 is what the hosting Activity sees in its onActivityResult; the cast
            // fails if this view was built with a non-Activity context.
            Intent intent = new Intent(this.context, ProductPurchaseActivity.class);
            ((Activity) this.context).startActivityForResult(intent, 1);
        }
    }

    @Override
    public void itemRemoved(final int size) {
        post(new Runnable() {
            @Override
            public void run() {
                if (size <= 0) {
                    checkoutButton.setEnabled(false);
                } else {
                    checkoutButton.setEnabled(true);
                }
            }
        });
    }

    @Override
    public void selectedProduct(Product product) {
        if (productSelectionListener != null) {
            productSelectionListener.selectedProduct(product);
        }
    }
}
