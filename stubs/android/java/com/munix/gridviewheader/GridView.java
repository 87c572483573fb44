// Stand-in for the GridViewHeader library's GridView (com.munix.gridviewheader), which can't be had
// here because no registry serves it: a GridView whose first row is one header view across the
// whole width. Item clicks report positions in the caller's adapter, as if there were no header.
package com.munix.gridviewheader;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

public class GridView extends android.widget.GridView {

    private View header;
    /** The column count asked for; set from the layout while the superclass is still being built. */
    private int columns;
    private final HeaderAdapter cells = new HeaderAdapter();

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHeaderView(View header) {
        this.header = header;
        refresh();
    }

    public void removeHeaderView() {
        header = null;
        refresh();
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        columns = numColumns;
        // cells is still null while the superclass constructor reads the layout.
        if (cells != null) {
            cells.notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        cells.setItems(adapter);
        super.setAdapter(cells);
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        if (listener == null) {
            super.setOnItemClickListener(null);
            return;
        }
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(parent, view, position - headerCells(), id);
            }
        });
    }

    private void refresh() {
        if (getAdapter() != cells) {
            super.setAdapter(cells);
        } else {
            cells.notifyDataSetChanged();
        }
    }

    /** The header takes a whole row: one cell that holds it and empty cells to end the row. */
    private int headerCells() {
        return header == null ? 0 : Math.max(columns, 1);
    }

    private class HeaderAdapter extends BaseAdapter {

        private ListAdapter items;

        private final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        void setItems(ListAdapter items) {
            if (this.items != null) {
                this.items.unregisterDataSetObserver(observer);
            }
            this.items = items;
            if (items != null) {
                items.registerDataSetObserver(observer);
            }
        }

        @Override
        public int getCount() {
            return headerCells() + (items == null ? 0 : items.getCount());
        }

        @Override
        public Object getItem(int position) {
            return position < headerCells() ? null : items.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            return position < headerCells() ? -1 : items.getItemId(position - headerCells());
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return position >= headerCells() && items.isEnabled(position - headerCells());
        }

        @Override
        public int getViewTypeCount() {
            return items == null ? 1 : items.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            // Header cells are made anew each time and never recycled into item cells.
            return position < headerCells() ? IGNORE_ITEM_VIEW_TYPE : items.getItemViewType(position - headerCells());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= headerCells()) {
                return items.getView(position - headerCells(), convertView, parent);
            }
            if (position > 0) {
                View filler = new HeaderFiller(getContext());
                filler.setVisibility(INVISIBLE);
                return filler;
            }
            if (header.getParent() != null) {
                ((ViewGroup) header.getParent()).removeView(header);
            }
            HeaderCell cell = new HeaderCell(getContext());
            cell.addView(header);
            return cell;
        }
    }

    /** Holds the header and measures it across the grid's whole width, not one column's. */
    private class HeaderCell extends FrameLayout {

        HeaderCell(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = GridView.this.getWidth() > 0
                    ? GridView.this.getWidth() - getListPaddingLeft() - getListPaddingRight()
                    : MeasureSpec.getSize(widthMeasureSpec);
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
    }

    /** An empty cell as tall as the header, so the row ends below it. */
    private class HeaderFiller extends View {

        HeaderFiller(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                    header == null ? 0 : header.getMeasuredHeight());
        }
    }
}
