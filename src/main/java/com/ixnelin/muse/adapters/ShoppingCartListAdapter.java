/*
 * Backs a ListView of shopping cart rows, each with a product image, title, price and remove
 * button. getView reuses convertView when it is given one and rebinds every child view and
 * listener for the row's product. Removing a row deletes the product from the shared list, saves
 * the cart through SharedPreferencesUtil, refreshes the list and reports the new count to the
 * RemoveItemListener. Tapping a row hands its product to the ProductSelectionListener.
 */
package com.ixnelin.muse.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.listeners.ProductSelectionListener;
import com.ixnelin.muse.listeners.RemoveItemListener;
import com.ixnelin.muse.models.Product;
import com.ixnelin.muse.util.SharedPreferencesUtil;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ShoppingCartListAdapter extends BaseAdapter {

    private static String LOG_TAG = "ShoppingCartListAdapter";
    private Context context;
    /**
     * The list is shared with whoever passed it in, so removals made here change that same list.
     */
    private List<Product> products = null;
    private RemoveItemListener listener;
    private ProductSelectionListener productSelectionListener;


    public ShoppingCartListAdapter(Context c, List<Product> products, RemoveItemListener listener, ProductSelectionListener productSelectionListener) {
        this.products = products;
        this.listener = listener;
        this.productSelectionListener = productSelectionListener;
        context = c;
    }

    /**
     * Leaves the list and both listeners null. getCount reports 0 until setProducts supplies a
     * list, and the listeners stay unset because this adapter has no setters for them.
     */
    public ShoppingCartListAdapter(Context c) {
        this(c, null, null, null);
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }

    public List<Product> getProducts() {
        return this.products;
    }

    @Override
    public int getCount() {
        return products != null ? products.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so an id follows the index and shifts after a removal.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final Product p = products.get(position);

        View view = convertView;

        if (view == null) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_shopping_cart_item, parent, false);
        }

        ImageView imageView = (ImageView) view.findViewById(R.id.product_image_view);
        // A null or empty URL skips the load, cancels any pending load and clears the ImageView.
        if(p != null && p.imageUrl != null && p.imageUrl.length()>0){
            Picasso.with(context)
                    .load(p.imageUrl)
                    .into(imageView);
        } else {
            Picasso.with(context).cancelRequest(imageView);
            imageView.setImageDrawable(null);
        }

        TextView textView = (TextView) view.findViewById(R.id.product_title);
        textView.setText(p.title);


        TextView priceTextView = (TextView) view.findViewById(R.id.product_price);
        priceTextView.setText(p.price);

        Button removeIcon = (Button) view.findViewById(R.id.remove_button);
        // A new listener is attached on every getView, so a reused row never removes the product
        // it showed before.
        removeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(LOG_TAG,"removing item at position: " +position);

                // The int overload removes by index. With three items, tapping remove on row 1
                // removes the second product, the saved cart then holds two, the list redraws with
                // positions recaptured, and the listener receives 2.
                products.remove(position);
                SharedPreferencesUtil.saveShoppingCart(context, products);
                notifyDataSetChanged();

                // broadcast an event
                if (listener != null)
                    listener.itemRemoved(products.size());
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // broadcast event
                if (productSelectionListener != null)
                    productSelectionListener.selectedProduct(p);

            }
        });

        return view;
    }


}
