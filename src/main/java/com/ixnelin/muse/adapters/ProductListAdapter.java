package com.ixnelin.muse.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.listeners.ProductSelectionListener;
import com.ixnelin.muse.models.Product;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Shows a package's products in a GridView, in the same product_cell_view cells as
 * ShopProductListAdapter. A tap is passed to the ProductSelectionListener.
 */
public class ProductListAdapter extends BaseAdapter {
    public static final String LOG_TAG = "ProductListAdapter";

    private List<Product> products;
    private Context context;
    private ProductSelectionListener listener;

    /**
     * The list is kept, not copied: callers change it through getProducts() and then notify.
     */
    public ProductListAdapter(Context context, List<Product> products) {
        this.products = products;
        this.context = context;
    }

    public List<Product> getProducts() {
        return this.products;
    }

    public void setListener(ProductSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder viewHolder;

        if (v == null) {
            v = LayoutInflater.from(this.context).inflate(R.layout.product_cell_view, parent, false);
            viewHolder = new ViewHolder(v);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        final Product product = products.get(position);
        viewHolder.productNameTextView.setText(product.title);
        // Loading into a recycled cell's image view replaces its earlier request.
        Picasso.with(context).load(product.imageUrl).into(viewHolder.productImageView);

        // Set on every bind, so the tap reports the product now at this position.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.selectedProduct(product);
                }
            }
        });

        return v;
    }

    public static class ViewHolder {
        public TextView productNameTextView;
        public ImageView productImageView;

        public ViewHolder(View cellView) {
            productNameTextView = (TextView) cellView.findViewById(R.id.product_name_text_view);
            productImageView = (ImageView) cellView.findViewById(R.id.product_image_view);
        }
    }
}
