package com.ixnelin.muse.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.listeners.ProductSelectionListener;
import com.ixnelin.muse.models.Product;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Shows products in product_cell_view cells. A tap is passed to the ProductSelectionListener
 * instead of opening a screen here.
 */
public class ShopProductListAdapter extends RecyclerView.Adapter<ShopProductListAdapter.ViewHolder>
{
    private List<Product> products;
    private Context context;
    private ProductSelectionListener listener;

    /**
     * Must be called before any cell is tapped, because onClick calls the listener without a null
     * check.
     */
    public void setListener(ProductSelectionListener listener) {
        this.listener = listener;
    }

    public ProductSelectionListener getListener() {
        return listener;
    }

    /**
     * Only replaces the list reference; the caller must notify the adapter afterwards.
     */
    public void setProducts(List<Product> products) {
        this.products = products;
    }

    public List<Product> getProductList() {
        return products;
    }

    /**
     * This context is used for every Picasso load. The list must not be null, because getItemCount
     * reads its size directly.
     */
    public ShopProductListAdapter(Context context, List<Product> products) {
        this.products = products;
        this.context = context;
    }

    // Return the size of your itemsData (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return products.size();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ShopProductListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                int viewType) {
        // create a new view

        ViewGroup cellView = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.product_cell_view,parent,false);

        ViewHolder viewHolder = new ViewHolder(cellView);
        // The holder is thrown away instead of reused when it leaves the screen. A fresh cell is
        // inflated each time, so an image still loading cannot appear under another product.
        viewHolder.setIsRecyclable(false);
        return viewHolder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ShopProductListAdapter.ViewHolder viewHolder, final int position)
    {
        final Product product = products.get(position);

        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        viewHolder.productNameTextView.setText(product.title);
        // The callback is empty, so the load result is ignored.
        Picasso.with(context)
                .load(product.imageUrl)
                .into(viewHolder.productImageView, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {

                    }
                });

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the product captured at bind time.
                listener.selectedProduct(product);
            }
        });

    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public ViewGroup cellView;
        public TextView productNameTextView;
        public ImageView productImageView;

        public ViewHolder(ViewGroup cellView) {
            super(cellView);
            this.cellView = cellView;
            productNameTextView = (TextView) cellView.findViewById(R.id.product_name_text_view);
            productImageView = (ImageView) cellView.findViewById(R.id.product_image_view);
        }
    }
}
