package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * Mimics the functionality of a UITableView in Cocoa Touch, while masquerading as an Android ListView
 * @see ListView
 */
class TableView extends ListView {

    // Cocoa Touch style data source
    interface DataSource {

        // Function returns the number of rows in the table.
        // @param tableView The TableView requesting the number of rows.
        // @param section In this version, there is only one section
        // @return The number of rows.
        int tableViewNumberOfRowsInSection(TableView tableView, int section);

        // @param tableView The TableView requesting the cell.
        // @param row The row index for which the cell is required
        // @return The ViewGroup cell object which will be used to display the row.
        // @see TableView.cellWithIdentifier
        // @see TableView.dequeueReusableCellWithIdentifier
        ViewGroup  tableViewCellForRowAtIndexPath(TableView tableView, Integer row);
    }

    // Cocoa Touch style delegate
    interface Delegate {

        Integer tableViewWillSelectRowAtIndexPath(TableView tableView, Integer row);

        void tableViewDidSelectRowAtIndexPath(TableView tableView, Integer row);

        float  tableViewHeightForRowAtIndexPath(TableView tableView, Integer row);

        void tableViewWillDisplayCell(TableView tableView, ViewGroup cell, Integer row);
    }

    protected TableView(Context context) {
        super(context);
        initControl();
    }

    protected TableView(Context context, AttributeSet attr) {
        super(context, attr);
        initControl();
    }

    protected TableView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        initControl();
    }

    private void initControl() {

        // A transparent selector and no divider keep ListView's own highlight and row lines from
        // being drawn over the cells.
        this.setSelector(new ColorDrawable(0x00000000));
        this.setDivider(null);
        this.setDividerHeight(0);
        this.setOverScrollMode(OVER_SCROLL_NEVER);
        this.setCacheColorHint(0);

        // Forward the ListView click delegate method to this object
        this.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View itemView, int position, long identifier) {
                if (delegate != null) {
                    // The delegate may redirect the selection to another row or cancel it by
                    // returning null.
                    Integer selected = delegate.tableViewWillSelectRowAtIndexPath(TableView.this, position);
                    if (selected != null)
                        delegate.tableViewDidSelectRowAtIndexPath(TableView.this, selected);
                }
            }
        });

        this.setPadding(0, 0, 0, 0);
    }

    protected void setDataSource(DataSource ds) {
        this.adapter = new TableAdapter(ds);
        this.setAdapter(adapter);
    }

    protected void setDelegate(Delegate dg) {
        this.delegate = dg;
    }

    protected void setContentInsets(EdgeInsets insets) {
        this.setPadding(insets.left, insets.top, insets.right, insets.bottom);
    }

    protected int getContentWidth() {
        return this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
    }
    protected void reloadData() {
        // Every row is rebuilt through the data source, because the adapter caches nothing.
        this.adapter.notifyDataSetChanged();
    }

    // Sparse acceleration, widget will repaint
    protected void reloadRowsAtIndexPaths(ArrayList indexPaths) {
        int top = this.getFirstVisiblePosition();
        int bottom = this.getLastVisiblePosition();

        for (Integer cellPath:(ArrayList<Integer>)indexPaths) {
            // Rows outside the visible range have no child view and are skipped; they are rebuilt
            // when they scroll into view.
            if (cellPath < top || cellPath > bottom)
                continue;
            // Child indexes count from the first visible row, so row 12 with first visible row 10
            // is child 2.
            View cellView = this.getChildAt(cellPath-top);
            // The returned view is discarded; the refresh relies on the data source filling in the
            // passed view, since getView returns whatever the data source gives back.
            adapter.getView(cellPath, cellView, this);
        }
    }

    protected void scrollToRowAtIndexPath(Integer indexPath) {
        this.smoothScrollToPosition(indexPath);
    }

    // Used on initialisation for each row
    protected ViewGroup cellWithIdentifier(String identifier) {

        ViewGroup container = new RelativeLayout(this.getContext());
        container.setTag(identifier);

        // The size comes from the getView call in progress, so cells built outside getView get a
        // width and height of 0.
        container.setLayoutParams(new AbsListView.LayoutParams(cellWidth, cellHeight));
        container.layout(0, 0, cellWidth, cellHeight);

        return container;
    }

    protected ViewGroup dequeueReusableCellWithIdentifier(String identifier) {
        if (cell == null)
            return null;

        // A recycled view is reused only when its tag matches the identifier given to
        // cellWithIdentifier; otherwise the data source must build a new cell.
        if (!cell.getTag().toString().equals(identifier))
            return null;

        // Re-applies this row's width and height, because the recycled view still carries the size
        // of the row it last showed.
        cell.setLayoutParams(new AbsListView.LayoutParams(cellWidth, cellHeight));
        cell.layout(0, 0, cellWidth, cellHeight);

        return cell;
    }

    private Delegate  delegate;
    private TableAdapter adapter;

    // Temporary variables used for cell creation
    private ViewGroup cell;
    private int cellWidth;
    private int cellHeight;

    // Real adapter to be called by ListView code and feed calls through to objects data source
    private class TableAdapter extends BaseAdapter {

        private DataSource dataSource;

        private TableAdapter(DataSource ds) {
            this.dataSource = ds;
        }

        public int getViewTypeCount() {
            // There is one view type, so any recycled view may be offered to any row; the tag
            // check in dequeue keeps mismatched cells from being reused.
            return 1;
        }

        public int getItemViewType(int i) {
            return 0;
        }

        public int getCount() {
            // Only one section, numbered 0, is ever requested.
            return this.dataSource.tableViewNumberOfRowsInSection(TableView.this, 0);
        }

        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return  i;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Ignore convert view, use dequeing method in data source to resolve cell instead

            cell = (ViewGroup)convertView;
            // Cell width is the list's inner width, so a content inset set before a reload narrows
            // every row built after it.
            cellWidth = TableView.this.getWidth() - TableView.this.getPaddingLeft() - TableView.this.getPaddingRight();

            cellHeight = 0;

            // Request may or may not be serviced by mention in delegate
            if (delegate != null) {
                // With no delegate the height stays 0, so cellWithIdentifier and
                // dequeueReusableCellWithIdentifier size the cell 0 pixels tall.
                cellHeight = (int)delegate.tableViewHeightForRowAtIndexPath(TableView.this, position);
            }

            // Get cell from Data Source
            cell = this.dataSource.tableViewCellForRowAtIndexPath(TableView.this, position);

            // Everything created, we can now let the delegate send some messages to the cell
            if (delegate != null) {
                delegate.tableViewWillDisplayCell(TableView.this, cell, position);
            }

            ViewGroup viewCell = cell;

            // Make sure we wont reuse in dequeue
            cell = null;

            return viewCell;
        }
    }
}
