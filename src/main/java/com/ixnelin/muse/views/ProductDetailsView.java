/*
 * Shows one Product full-screen, with its image, title, price and HTML description, and lets the
 * user add it to a cart stored through SharedPreferencesUtil. All state and listeners come in
 * through the single constructor, which inflates the layout, fills the views and wires the
 * handlers. Adding to the cart reads the stored list, appends the product when there is room,
 * saves the list and then refreshes the count shown on the cart button. Closing goes through the
 * ViewClosedListener from the back arrow, from a downward fling on the image, and from the cart
 * button in immersive mode. Otherwise the cart button asks the ShoppingCartLaunchListener to open
 * the cart.
 */
package com.ixnelin.muse.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnelin.muse.R;
import com.ixnelin.muse.listeners.LockUnlockListener;
import com.ixnelin.muse.listeners.ProductSelectionListener;
import com.ixnelin.muse.listeners.ShoppingCartLaunchListener;
import com.ixnelin.muse.listeners.ViewClosedListener;
import com.ixnelin.muse.models.MusePackage;
import com.ixnelin.muse.models.Product;
import com.ixnelin.muse.util.SharedPreferencesUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class ProductDetailsView extends RelativeLayout {

    /**
     * With both thresholds at 0, a fling counts as a close gesture when the finger ends lower than
     * it started and the vertical velocity is nonzero.
     */
    private static final int SWIPE_MIN_DISTANCE = 0;
    private static final int SWIPE_THRESHOLD_VELOCITY = 0;

    public static String LOG_TAG = "ProductDetailsView";

    private ProductSelectionListener productSelectionListener = null;
    private ViewClosedListener viewClosedListener = null;
    private LockUnlockListener lockUnlockListener = null;
    private boolean showShoppingCart = false;
    private ShoppingCartLaunchListener shoppingCartLaunchListener = null;

    private boolean immersive = false;

    private Product product;
    private MusePackage pkg;
    private Context context;
    private Timer timer;

    private ImageView imageView;
    private TextView textName;
    private TextView textPrice;
    private TextView textDescription;
    private ImageButton backIcon;
    private Button addToCartButton;

    private ImageView shoppingIcon;
    private TextView shoppingCartCount;
    private Button shoppingCartButton;

    private boolean didInitWebview = false;

    private boolean addStatusBarPadding = false;
    private int statusBarHeightPixels = 0;

    RippleDrawable rippledImage = null;

    private LinearLayout packageUrlLayout;
    private ViewGroup packageUrlWebviewContainer;
    private ViewGroup packageUrlWebviewHeader;
    private ImageButton packageUrlWebviewCloseButton;
    private WebView packageUrlWebview;
    private ProgressBar packageUrlWebviewProgressBar;

    public ProductDetailsView(Context context,
                              Product product,
                              MusePackage pkg,
                              ProductSelectionListener productSelectionListener,
                              ViewClosedListener viewClosedListener,
                              LockUnlockListener lockUnlockListener,
                              ShoppingCartLaunchListener shoppingCartListener,
                              boolean showShoppingCart,
                              boolean addStatusBarPadding,
                              boolean immersive) {
        super(context);
        this.product = product;
        this.context = context;
        this.productSelectionListener = productSelectionListener;
        this.viewClosedListener = viewClosedListener;
        this.lockUnlockListener = lockUnlockListener;
        this.pkg = pkg;
        this.showShoppingCart = showShoppingCart;
        this.shoppingCartLaunchListener = shoppingCartListener;
        this.immersive = immersive;

        // The layout must be inflated before the findViewById calls below. Otherwise they would
        // find nothing.
        inflate(getContext(), R.layout.product_details_view, this);

        imageView = (ImageView)findViewById(R.id.product_image);
        textName = (TextView)findViewById(R.id.name);
        textPrice = (TextView)findViewById(R.id.price);
        textDescription = (TextView)findViewById(R.id.description);
        backIcon = (ImageButton) findViewById(R.id.back_arrow);

        shoppingIcon = (ImageView) findViewById(R.id.shopping_cart_icon);
        shoppingCartCount = (TextView) findViewById(R.id.shopping_cart_item_count);
        shoppingCartButton = (Button) findViewById(R.id.shopping_cart_button);

        // Shows the count already stored, so the cart button reflects earlier additions as soon as
        // the view is built.
        updateShoppingCartCount();

        if (product.title != null) {
            textName.setText(product.title);
        }

        if (product.price != null) {
            textPrice.setText(product.price);
        }

        // Html.fromHtml returns a Spanned, which is cast to Spannable so spans can be added. Each
        // link in the description gets an extra span that draws it white and without an underline.
        if (product.description != null && product.description.length() > 0) {
            Spannable s = (Spannable) Html.fromHtml(product.description);
            for (URLSpan u : s.getSpans(0, s.length(), URLSpan.class)) {
                s.setSpan(new UnderlineSpan() {
                    @Override
                    public void updateDrawState(TextPaint tp) {
                        tp.setUnderlineText(false);
                        tp.setColor(Color.WHITE);
                    }
                }, s.getSpanStart(u), s.getSpanEnd(u), 0);
            }
            textDescription.setText(s);
        }

        if (product.imageUrl != null) {
            Picasso.with(context).load(product.imageUrl).into(imageView);
        }

        // The touch listener returns the inverse of the gesture detector's result. After a
        // downward fling, onFling returns false, so the event is reported as consumed.
        final GestureDetectorCompat det = new GestureDetectorCompat(context, new MyGestureListener());
        imageView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !det.onTouchEvent(event);
            }
        });


        ViewGroup container = (ViewGroup) findViewById(R.id.container);

        ViewGroup statusBar = ((ViewGroup) findViewById(R.id.status_bar));
        // With padding on, the status_bar spacer is shown at the platform status bar height, full
        // width. If that dimension is not found, the spacer keeps its layout size. With padding
        // off, it is removed from layout.
        if (addStatusBarPadding) {
            statusBar.setVisibility(VISIBLE);
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                int result = getResources().getDimensionPixelSize(resourceId);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, result);
                statusBar.setLayoutParams(lp);
            }
        } else {
            statusBar.setVisibility(GONE);
        }

        // swallow clicks on the container
        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        addToCartButton = (Button) findViewById(R.id.add_to_cart);

        addToCartButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A missing stored cart is treated as empty. With 15 or more items, a toast is
                // shown and nothing is saved. For example, with 14 stored the product becomes the
                // 15th, while with 15 stored the add is refused.
                List<Product> productList = SharedPreferencesUtil.readShoppingCart(getContext());
                if (productList == null) {
                    productList = new ArrayList<Product>();
                }

                if (productList != null && productList.size() >= 15) {
                    CharSequence text = "Maximum of 15 items in the cart";
                    int duration = Toast.LENGTH_SHORT;

                    Toast toast = Toast.makeText(getContext(), text, duration);
                    toast.show();
                } else {
                    productList.add(product);
                    SharedPreferencesUtil.saveShoppingCart(getContext(), productList);

                    // The count refresh is posted to run on the UI thread after the save above, so
                    // it reads the list that was just written.
                    ProductDetailsView.this.post(new Runnable() {
                        @Override
                        public void run() {
                            updateShoppingCartCount();
                        }
                    });
                }
            }
        });

        backIcon.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (viewClosedListener != null) {
                                                viewClosedListener.viewClosed();
                                            }
                                        }
                                    });

        shoppingCartButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // In immersive mode the cart button closes this view instead of opening the cart.
                // Otherwise it calls the cart listener given to the constructor and only logs when
                // that listener is null.
                if (immersive) {
                    if (viewClosedListener != null) {
                        viewClosedListener.viewClosed();
                    }
                } else {
                    if (shoppingCartListener != null) {
                        shoppingCartListener.showShoppingCart();
                    } else {
                        Log.d(LOG_TAG, "listener not set");
                    }
                }
            }
        });
    }

    /**
     * Reads the stored cart and treats null as 0 items. The count text view is set to invisible in
     * both branches, so the number shows only as the cart button's text, which is empty when the
     * cart is empty. For example, 3 stored items give the text "3".
     */
    public void updateShoppingCartCount() {
        List<Product> productList = SharedPreferencesUtil.readShoppingCart(getContext());

        int productListCount = 0;
        if (productList != null) {
            productListCount = productList.size();
        }

        if (shoppingCartCount != null) {
            if (productListCount <= 0) {
                shoppingCartCount.setVisibility(INVISIBLE);
                shoppingCartButton.setText("");
            } else {
                shoppingCartCount.setVisibility(INVISIBLE);
                shoppingCartCount.setText(Integer.toString(productListCount));

                shoppingCartButton.setText(Integer.toString(productListCount));
            }
        }
    }

    /**
     * Gesture detector that handles fling gestures.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final String DEBUG_TAG = "MyGestureListener";

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            boolean result = false;

            // A positive diffY means the finger moved down the screen between the two events.
            float diffY = event2.getY() - event1.getY();
            if ( diffY > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                // we slid down
                if (viewClosedListener != null) {
                    viewClosedListener.viewClosed();
                }
            } else {
                // we slid up
                result = true;
            }

            // Returns false after a downward fling that closed the view and true for any other
            // fling. The image's touch listener inverts this value.
            return result;
        }

    }

}
