/*
 * Builds and drives a scrollable table of contents for a paged document. refresh walks every page
 * of the data source and flattens it into the rows array of section, separator and article
 * entries; each entry holds a page number and an item type, and nrows counts the slots in use. The
 * control is its own TableView, data source and table delegate, so the table calls back into the
 * height, cell, display and selection methods, and all of them index rows by row number. Selection
 * is kept as a page number plus an item type, is repainted in tableViewWillDisplayCell and is
 * reported to targets through the control event manager.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.util.ArrayUtils;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Subclasses TableView but also stores itself in the table field, so every table call made through
 * that field reaches this same view.
 */
public class TableOfContentsControl extends TableView implements TableView.DataSource, TableView.Delegate, Control {
    /**
     * Source of page count, titles and section names; rows are rebuilt from it whenever a
     * different instance is assigned.
     */
    protected DocumentExtendedDataSource dataSource;
    /**
     * Optional callbacks for custom row heights, added controls and per-render styling; each
     * report method checks it for null first.
     */
    protected TableOfContentsDelegate delegate;
    protected TableView table;
    /**
     * Template label that is never shown itself: its font, colours, gravity, ellipsis, line limit
     * and shadow are copied into every new article cell and used for height measurement.
     */
    protected Label articleTitleLabel;
    protected Label sectionTitleLabel;
    protected EdgeInsets articleEdgeInsets;
    protected EdgeInsets sectionEdgeInsets;
    protected int articleBorderColor;
    protected int sectionBorderColor;
    protected EdgeInsets articleBorderDimensions;
    protected EdgeInsets sectionBorderDimensions;
    /**
     * Height returned for separator rows; they are never measured from text.
     */
    protected float sectionSeparatorSize;
    protected boolean hidesFirstArticleBorderInSection;
    protected boolean hidesLastArticleBorderInSection;
    protected boolean showsArticleItems;
    protected boolean showsSectionItems;
    protected boolean hidesUnsectionedItems;
    protected EdgeInsets edgeInsets;
    protected int selectedTextColor;
    protected int selectedShadowColor;
    protected int selectedBackgroundColor;
    /**
     * Paired with selectedPageNumber, because one page can produce both a section row and an
     * article row and the pair tells them apart.
     */
    protected TableOfContentsItemType selectedItemType;
    protected int selectedPageNumber;
    /**
     * Row index of the current selection, or -1 when nothing is selected.
     */
    protected int selectedRowNumber;
    /**
     * Recomputed only in refresh: true when any selected colour is non-zero, so colours set after
     * the last refresh take effect only on the next one.
     */
    protected boolean showSelection;
    /**
     * Flattened row list whose capacity is three slots per page; only the first nrows entries are
     * valid.
     */
    protected TableOfContentsRowItem[] rows;
    protected int nrows;
    
    /**
     * Holds the target/action registrations behind the Control interface methods at the end of the
     * class.
     */
    private Control.EventManager em = new Control.EventManager(this);
    
    public TableOfContentsControl(Context context) {
        super(context);
        initControl();
    }
    
    public TableOfContentsControl(Context context,final AttributeSet attrs) {
        super(context, attrs);
        initControl();
    }
    
    public TableOfContentsControl(Context context,final AttributeSet attrs,int defStyle) {
        super(context, attrs, defStyle);
        initControl();
    }
    
    public void setDelegate(TableOfContentsDelegate delegate) {
        this.delegate = delegate;
    }

    public TableOfContentsDelegate delegate() {
        return this.delegate;
    }

    /**
     * Assigning the same instance does nothing; a new one clears the selection before refresh, so
     * no row index from the old rows survives into the new list.
     */
    public void setDataSource(DocumentExtendedDataSource dataSource) {
        if (this.dataSource != dataSource) {
            this.dataSource = dataSource;
            selectedRowNumber = -1;
            this.selectedPageNumber = -1;
            this.selectedItemType = TableOfContentsItemType.Article;
            refresh();
        }
    }

    public DocumentExtendedDataSource dataSource() {
        return this.dataSource;
    }

    /**
     * Compares against the current insets so the table is only told about a real change; the
     * stored value starts as all zeros from initControl.
     */
    public void setEdgeInsets(EdgeInsets edgeInsets) {
        if (this.edgeInsets.equals(edgeInsets) == false) {
            this.edgeInsets = edgeInsets;
            this.table.setContentInsets(this.edgeInsets);
        }
    }

    public EdgeInsets edgeInsets() {
        return this.edgeInsets;
    }

    public void setShowsArticleItems(boolean showsArticleItems) {
        this.showsArticleItems = showsArticleItems;
    }

    public boolean showsArticleItems() {
        return this.showsArticleItems;
    }

    public void setShowsSectionItems(boolean showsSectionItems) {
        this.showsSectionItems = showsSectionItems;
    }

    public boolean showsSectionItems() {
        return this.showsSectionItems;
    }

    public void setHidesUnsectionedItems(boolean hidesUnsectionedItems) {
        this.hidesUnsectionedItems = hidesUnsectionedItems;
    }

    public boolean hidesUnsectionedItems() {
        return this.hidesUnsectionedItems;
    }

    void setArticleTitleLabel(Label articleTitleLabel) {
        this.articleTitleLabel = articleTitleLabel;
    }

    public Label articleTitleLabel() {
        return this.articleTitleLabel;
    }

    void setSectionTitleLabel(Label sectionTitleLabel) {
        this.sectionTitleLabel = sectionTitleLabel;
    }

    public Label sectionTitleLabel() {
        return this.sectionTitleLabel;
    }

    public void setArticleEdgeInsets(EdgeInsets articleEdgeInsets) {
        this.articleEdgeInsets = articleEdgeInsets;
    }

    public EdgeInsets articleEdgeInsets() {
        return this.articleEdgeInsets;
    }

    public void setSectionEdgeInsets(EdgeInsets sectionEdgeInsets) {
        this.sectionEdgeInsets = sectionEdgeInsets;
    }

    public EdgeInsets sectionEdgeInsets() {
        return this.sectionEdgeInsets;
    }

    public void setArticleBorderColor(int articleBorderColor) {
        this.articleBorderColor = articleBorderColor;
    }

    public int articleBorderColor() {
        return this.articleBorderColor;
    }

    public void setSectionBorderColor(int sectionBorderColor) {
        this.sectionBorderColor = sectionBorderColor;
    }

    public int sectionBorderColor() {
        return this.sectionBorderColor;
    }

    public void setArticleBorderDimensions(EdgeInsets articleBorderDimensions) {
        this.articleBorderDimensions = articleBorderDimensions;
    }

    public EdgeInsets articleBorderDimensions() {
        return this.articleBorderDimensions;
    }

    public void setSectionBorderDimensions(EdgeInsets sectionBorderDimensions) {
        this.sectionBorderDimensions = sectionBorderDimensions;
    }

    public EdgeInsets sectionBorderDimensions() {
        return this.sectionBorderDimensions;
    }

    public void setSectionSeparatorSize(float sectionSeparatorSize) {
        this.sectionSeparatorSize = sectionSeparatorSize;
    }

    public float sectionSeparatorSize() {
        return this.sectionSeparatorSize;
    }

    public void setHidesFirstArticleBorderInSection(boolean hidesFirstArticleBorderInSection) {
        this.hidesFirstArticleBorderInSection = hidesFirstArticleBorderInSection;
    }

    public boolean hidesFirstArticleBorderInSection() {
        return this.hidesFirstArticleBorderInSection;
    }

    public void setHidesLastArticleBorderInSection(boolean hidesLastArticleBorderInSection) {
        this.hidesLastArticleBorderInSection = hidesLastArticleBorderInSection;
    }

    public boolean hidesLastArticleBorderInSection() {
        return this.hidesLastArticleBorderInSection;
    }

    public void setSelectedTextColor(int selectedTextColor) {
        this.selectedTextColor = selectedTextColor;
    }

    public int selectedTextColor() {
        return this.selectedTextColor;
    }

    public void setSelectedShadowColor(int selectedShadowColor) {
        this.selectedShadowColor = selectedShadowColor;
    }

    public int selectedShadowColor() {
        return this.selectedShadowColor;
    }

    public void setSelectedBackgroundColor(int selectedBackgroundColor) {
        this.selectedBackgroundColor = selectedBackgroundColor;
    }

    public int selectedBackgroundColor() {
        return this.selectedBackgroundColor;
    }

    /**
     * A page that has no row leaves the selection unchanged, and -1 clears it. When one page has
     * several rows, the highest-indexed row is chosen because indexOfPageNumber scans backwards.
     */
    public void setSelectedPageNumber(int pageNumber) {
        if (this.selectedPageNumber != pageNumber) {
            if (pageNumber == -1) {
                setSelectedRowNumber(-1);
            } else {
                int index = this.indexOfPageNumber(pageNumber);
                if (index != -1) {
                    this.setSelectedRowNumber(index);
                }
            }
        }
    }

    public int selectedPageNumber() {
        return this.selectedPageNumber;
    }

    void setSelectedItemType(TableOfContentsItemType selectedItemType) {
        this.selectedItemType = selectedItemType;
    }

    public TableOfContentsItemType selectedItemType() {
        return this.selectedItemType;
    }

    /**
     * Updates page and type first, then reloads the old and the new row so that
     * tableViewWillDisplayCell restyles both; the field is written last because the old index is
     * still needed for the first reload. Passing -1 clears the selection, and reloadRowNumber
     * ignores -1.
     */
    private void setSelectedRowNumber(int selectedRowNumber) {
        if (selectedRowNumber == -1) {
            this.selectedPageNumber = -1;
            this.selectedItemType = TableOfContentsItemType.Article;
        } else {
            // Expects a valid index below nrows; there is no bounds check here.
            this.selectedPageNumber = this.rows[selectedRowNumber].page;
            this.selectedItemType = this.rows[selectedRowNumber].type;
            this.table.scrollToRowAtIndexPath(selectedRowNumber);
        }
        // On the first call from initControl this is still 0, the int default, since no selection
        // has been stored yet.
        int rowNumber = this.selectedRowNumber;
        if (selectedRowNumber != rowNumber) {
            reloadRowNumber(rowNumber);
            reloadRowNumber(selectedRowNumber);
        }
        this.selectedRowNumber = selectedRowNumber;
    }

    private int selectedRowNumber() {
        return this.selectedRowNumber;
    }

    private void setShowSelection(boolean showSelection) {
        this.showSelection = showSelection;
    }

    private boolean showSelection() {
        return this.showSelection;
    }

    private void setTable(TableView table) {
        this.table = table;
    }

    private TableView table() {
        return this.table;
    }

    private void setRows(TableOfContentsRowItem[] rows) {
        this.rows = rows;
    }

    private TableOfContentsRowItem[] rows() {
        return this.rows;
    }

    private void setNrows(int nrows) {
        this.nrows = nrows;
    }

    private int nrows() {
        return this.nrows;
    }
    
    // Private
    
    private void initControl() {
        // Wires the control to itself as table, data source and delegate, then installs the
        // default insets, borders, colours and fonts; the template labels must exist before the
        // font and colour calls below.
        setTable(this);
        table.setHorizontalScrollBarEnabled(false);
        table.setVerticalScrollBarEnabled(false);
        table.setDataSource(this);
        table.setDelegate(this);
        edgeInsets = new EdgeInsets(0,0,0,0);        
        setArticleTitleLabel(new Label(getContext()));
        setSectionTitleLabel(new Label(getContext()));
        setArticleEdgeInsets(new EdgeInsets(10,20,10,20));
        setSectionEdgeInsets(new EdgeInsets(10,20,10,20));
        setArticleBorderDimensions(new EdgeInsets(0,0,1,0));
        setSectionBorderDimensions(new EdgeInsets(0,0,0,0));
        setArticleBorderColor(Color.rgb(172,172,172));
        setSectionBorderColor(Color.rgb(172,172,172));
        setHidesLastArticleBorderInSection(true);
        // The point size is scaled by screen density, so on a density of 2.0 the font becomes 36.
        articleTitleLabel.setFont(new Font(Typeface.DEFAULT_BOLD, 18 * ViewUtils.screenDensity()));
        articleTitleLabel.setTextColor(Color.BLACK);
        articleTitleLabel.setMaxLines(1);
        articleTitleLabel.setEllipsize(TextUtils.TruncateAt.END);
        sectionTitleLabel.setFont(new Font(Typeface.DEFAULT_BOLD, 18 * ViewUtils.screenDensity()));
        sectionTitleLabel.setGravity(Gravity.CENTER);
        sectionTitleLabel.setTextColor(Color.WHITE);
        sectionTitleLabel.setBackgroundColor(Color.DKGRAY);
        sectionTitleLabel.setMaxLines(1);
        sectionTitleLabel.setEllipsize(TextUtils.TruncateAt.END);
        setShowsArticleItems(true);
        setShowsSectionItems(true);
        setHidesUnsectionedItems(true);
        // Puts the selection fields into their cleared state of -1 page and Article type.
        setSelectedRowNumber(-1);            
    }

    /**
     * Rebuilds rows from the data source in page order and then reloads the table. With no data
     * source, nrows stays 0 and the table is reloaded empty.
     */
    private void refresh() {
        nrows = 0;
        if (rows != null) {
            rows = null;
        }
        if (dataSource != null) {
            int npages = dataSource.numberOfPages();
            // Each page adds at most three rows (separator, section, article), so npages * 3 slots
            // cannot overflow.
            rows = (TableOfContentsRowItem[]) ArrayUtils.newInstance(
                    TableOfContentsRowItem.class, npages * 3);
            boolean hasSections = false;
            // A first pass finds out whether any page has a non-empty section; if none does, every
            // section is treated as empty and hidesUnsectionedItems has no effect.
            for (int i = 0; hasSections == false && i < npages; i++) {
                String section = dataSource.sectionForPageNumber(i);
                if (section != null && section.equals("") == false) {
                    hasSections = true;
                }
            }
            String previousSection = "";
            for (int i = 0; i < npages; i++) {
                String title = dataSource.titleForPageNumber(i);
                if (title == null) {
                    title = "";
                }
                String section = "";
                if (hasSections) {
                    section = dataSource.sectionForPageNumber(i);
                    if (section == null) {
                        section = "";
                    }
                    if (hidesUnsectionedItems && section.equals("")) {
                        continue;
                    }
                }
                // Section changes are compared ignoring case, so "News" followed by "news" counts
                // as one section. Example with sections A, A, B and titles A, x, y: page 0 adds
                // Section (no separator because i is 0) and skips its article since the title
                // matches the section; page 1 adds Article; page 2 adds Separator, Section and
                // Article, which gives nrows 5.
                if (section.compareToIgnoreCase(previousSection) != 0) {
                    if (showsSectionItems == true && section.equals("") == false) {
                        // No separator goes before the section on page 0; the check uses the page
                        // index, not the row count, so skipped leading pages do not change it.
                        if (i > 0) {
                            this.rows[nrows].page = i;
                            this.rows[nrows].type = TableOfContentsItemType.Separator;
                            nrows++;
                        }
                        this.rows[nrows].page = i;
                        this.rows[nrows].type = TableOfContentsItemType.Section;
                        nrows++;
                        // When the page title equals the section name, the section row stands in
                        // for the article row, so the same text is not listed twice.
                        if (section.compareToIgnoreCase(title) == 0) {
                            previousSection = section;
                            continue;
                        }
                    }
                    // Also reached when section rows are hidden, so a section change is recorded
                    // even though no row was emitted for it.
                    previousSection = section;
                }
                // Pages with an empty or null title never get an article row, and such pages can
                // then be selected only through their section row.
                if (showsArticleItems == true && title.equals("") == false) {
                    this.rows[nrows].page = i;
                    this.rows[nrows].type = TableOfContentsItemType.Article;
                    nrows++;
                }
            }
            setShowSelection(selectedTextColor != 0 || selectedShadowColor != 0
                    || selectedBackgroundColor != 0);
        }
        table.reloadData();
    }

    // The last argument of ViewUtils.addSubview is a resizing mask, not a Gravity value.
    private void setCell(ViewGroup cell, Label label, EdgeInsets insets) {
        float w = cell.getWidth();
        float h = cell.getHeight();
        Rect rect = new Rect(0, 0, w, h);
        Label item = new Label(getContext());
        ViewUtils.addSubview(cell, item, rect, 18);
        item.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        item.setTag(5);
        item.setFont(label.getFont());
        item.setTextColor(label.getTextColors());
        item.setGravity(label.getGravity());
        item.setEllipsize(label.getEllipsize());
        item.setMaxLines(label.getMaxLines());
        item.setShadowLayer(label.getShadowRadius(), label.getShadowDx(), label.getShadowDy(),
                label.getShadowColor());
        item.setBackgroundColor(ViewUtils.getBackgroundColor(label));
        // The cell background is cleared and then set to the template label's background, so the
        // whole cell matches the label colour.
        cell.setBackgroundColor(0);
        cell.setBackgroundColor(ViewUtils.getBackgroundColor(label));
    }

    /**
     * Adds four border strips tagged 1 top, 2 right, 3 bottom and 4 left, each as thick as the
     * matching inset and sized from the cell's size at creation. A zero inset still adds an empty
     * strip; only tags 1 and 3 are toggled later.
     */
    private void setCell(ViewGroup cell, EdgeInsets inner, int color) {
        float w = cell.getWidth();
        float h = cell.getHeight();
        float topW = inner.top;
        float rightW = inner.right;
        float bottomW = inner.bottom;
        float leftW = inner.left;
        Rect rect = null;
        rect = new Rect(0, 0, w, topW);
        addBorderToCell(cell, rect, 1, color, 34);
        rect = new Rect(w - rightW, 0, rightW, h);
        addBorderToCell(cell, rect, 2, color, 17);
        rect = new Rect(0, h - bottomW, w, bottomW);
        addBorderToCell(cell, rect, 3, color, 10);
        rect = new Rect(0, 0, leftW, h);
        addBorderToCell(cell, rect, 4, color, 20);
    }

    /**
     * Creates one plain coloured view as a border strip; the tag makes it findable again in
     * tableViewWillDisplayCell.
     */
    private void addBorderToCell(ViewGroup cell, Rect r, int tag, int color, int resizingMask) {
        View border = new View(getContext());
        ViewUtils.addSubview(cell, border, r, resizingMask);
        border.setTag(tag);
        border.setBackgroundColor(color);
    }

    /**
     * Scans from the last valid row down to row 0 and returns the highest index whose page
     * matches, or -1 when none does or nrows is 0. Example: rows Section(page 2) at 3 and
     * Article(page 2) at 4 give 4.
     */
    private int indexOfPageNumber(int pageNumber) {
        int index = nrows;
        while (--index >= 0) {
            if (rows[index].page == pageNumber) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Wraps a single row index in a list for the table's batch reload; -1, the no-selection value,
     * is skipped.
     */
    private void reloadRowNumber(int rowNumber) {
        if (rowNumber != -1) {
            Integer indexPath = rowNumber;
            ArrayList<Integer> indexPaths = new ArrayList<Integer>(Arrays.asList(indexPath));
            this.table.reloadRowsAtIndexPaths(indexPaths);
        }
    }

    /**
     * Called only when a cell is first built, not when it is reused, so the delegate can add its
     * own views exactly once per cell.
     */
    private void reportControlsAddedForIndex(int index,ViewGroup cell) {
        if (delegate != null) {
            TableOfContentsItemType type=rows[index].type;
        	delegate.contentsDidAddControlsForItemType(this,type, cell);
        }
        
    }

    private void reportRenderForIndex(int index,ViewGroup cell) {
        if (delegate != null) {
            TableOfContentsItemType type=rows[index].type;
            int page=rows[index].page;
        	delegate.contentsWillRenderItemType(this,type,page,cell);
        }
    }

    /**
     * Returns 0 without a delegate; the height method treats any value of 0 or less as a request
     * to measure the text itself.
     */
    private float reportHeightForIndex(int index,float width) {
        if (delegate != null) {
            TableOfContentsItemType type=rows[index].type;
            int page=rows[index].page;
        	return delegate.contentsHeightForItemType(this,type,page,width);
        }
        return 0.0f;
    }
    
    @Override
    public float tableViewHeightForRowAtIndexPath(TableView tableView,Integer indexPath) {
        int index = indexPath;
        Label label = null;
        String title = null;
        EdgeInsets insets = null;
        if (rows[index].type == TableOfContentsItemType.Article) {
            label = articleTitleLabel();
            title = dataSource.titleForPageNumber(rows[index].page);
            insets = articleEdgeInsets;
        } else if (rows[index].type == TableOfContentsItemType.Section) {
            label = sectionTitleLabel();
            title = dataSource.sectionForPageNumber(rows[index].page);
            insets = sectionEdgeInsets;
        } else {
            return sectionSeparatorSize;
        }
        float width = table.getContentWidth() - insets.left - insets.right;
        float height = reportHeightForIndex(index, width);
        if (height <= 0) {
            // The bound allows at most maxLines lines, so a long title is measured as truncated,
            // matching the ellipsis set on the label.
            Size size = StringUtils.stringSizeWithLabel(title,label,new Size(width,label.getLineHeight() * label.getMaxLines()));
            height = size.height;
        }
        height = Math.max(height, label.getLineHeight());
        height += insets.top + insets.bottom;
        return height;
    }

    @Override
    public int tableViewNumberOfRowsInSection(TableView tableView,int section) {
        return nrows;
    }
    
    @Override
    public ViewGroup tableViewCellForRowAtIndexPath(TableView tableView,Integer indexPath) {
    	final String kArticleCellIdentifier = "ArticleCell";
    	final String kSectionCellIdentifier = "SectionCell";
    	final String kSeparatorCellIdentifier = "SeparatorCell";
        String identifier = null;
        ViewGroup cell = null;
        int index = indexPath;
        if (rows[index].type == TableOfContentsItemType.Article) {
            identifier = kArticleCellIdentifier;
            cell = table.dequeueReusableCellWithIdentifier(identifier);
            if (cell == null) {
                cell = cellWithIdentifier(identifier);
                setCell(cell,articleTitleLabel,articleEdgeInsets);
                setCell(cell,articleBorderDimensions,articleBorderColor);
                reportControlsAddedForIndex(index,cell);
            }
            // Relies on the tag-5 label added by setCell; separator cells have none, and none is
            // looked up here for them.
            Label label = (Label)cell.findViewWithTag(5);
            label.setText(dataSource.titleForPageNumber(rows[index].page));
        } else if (rows[index].type == TableOfContentsItemType.Section) {
            identifier = kSectionCellIdentifier;
            cell = table.dequeueReusableCellWithIdentifier(identifier);
            if (cell == null) {
                cell = cellWithIdentifier(identifier);
                setCell(cell,sectionTitleLabel,sectionEdgeInsets);
                setCell(cell,sectionBorderDimensions,sectionBorderColor);
                reportControlsAddedForIndex(index,cell);
            }
            Label label = (Label)cell.findViewWithTag(5);
            label.setText(dataSource.sectionForPageNumber(rows[index].page));
        } else {
            identifier = kSeparatorCellIdentifier;
            cell = table.dequeueReusableCellWithIdentifier(identifier);
            if (cell == null) {
                cell = cellWithIdentifier(identifier);
                // Separator cells get neither label nor borders, only the delegate hook, so their
                // look comes from their height and whatever the delegate adds.
                reportControlsAddedForIndex(index,cell);
            }
        }
        
        return cell;
    }
    
    @Override
    public void tableViewWillDisplayCell(TableView tableView,ViewGroup cell,Integer indexPath) {
        int index = indexPath;
        TableOfContentsItemType type = rows[index].type;
        boolean last = (type != TableOfContentsItemType.Article);
        if (type == TableOfContentsItemType.Article) {
            // An article is last when it ends the list or the next row is not an article. Example:
            // rows Section, Article, Article, Separator mark row 2 as last, so its bottom border
            // is hidden by default.
            last = (index == nrows - 1 || rows[index + 1].type != TableOfContentsItemType.Article);
            if (hidesFirstArticleBorderInSection == true) {
                // An article is first when it starts the list or follows a section or separator
                // row.
                boolean first = (index == 0 || rows[index - 1].type != TableOfContentsItemType.Article);
                View border = cell.findViewWithTag(1);
                if (border != null) {
                    border.setVisibility(first == true ? View.GONE : View.VISIBLE);
                }
            }
            if (hidesLastArticleBorderInSection == true) {
                View border = cell.findViewWithTag(3);
                if (border != null) {
                    border.setVisibility(last == true ? View.GONE : View.VISIBLE);
                }
            }
        }
        // Separator cells have no tag-5 label, so they skip the styling below.
        boolean sel = true;
        if (showSelection == true) {
            Label label = (Label)cell.findViewWithTag(5);
            if (label != null) {
                // Matches on page and type together, so a section row and an article row for the
                // same page are never both highlighted.
                sel = (rows[index].page == selectedPageNumber && type == selectedItemType);
                if (sel == true) {
                    // A colour of 0 means the option is unset, so fully transparent cannot be used
                    // as a selection colour.
                    if (selectedTextColor != 0) {
                        label.setTextColor(selectedTextColor);
                    }
                    if (selectedShadowColor != 0) {
                        label.setShadowLayer(label.getShadowRadius(),label.getShadowDx(),
                                label.getShadowDy(),selectedShadowColor);
                    }
                    if (selectedBackgroundColor != 0) {
                        label.setBackgroundColor(selectedBackgroundColor);
                        cell.setBackgroundColor(selectedBackgroundColor);
                    }
                } else {
                    // Restores the look of a reused cell that was highlighted before, using the
                    // template label's values, but only for the attributes that selection
                    // overrides.
                    Label l = type == TableOfContentsItemType.Section ? sectionTitleLabel : articleTitleLabel;
                    if (selectedTextColor != 0) {
                        label.setTextColor(l.getTextColors());
                    }
                    if (selectedShadowColor != 0) {
                        label.setShadowLayer(label.getShadowRadius(),label.getShadowDx(),
                                label.getShadowDy(),l.getShadowColor());
                    }
                    if(selectedBackgroundColor != 0) {
                        label.setBackgroundColor(ViewUtils.getBackgroundColor(l));
                        cell.setBackgroundColor(ViewUtils.getBackgroundColor(l));
                    }
                }
            }
        }
        reportRenderForIndex(index,cell);
    }
    
	@Override
	public Integer tableViewWillSelectRowAtIndexPath(TableView tableView,Integer indexPath) {
		int index = indexPath;
		if (rows[index].type == TableOfContentsItemType.Separator) {
			return null;
		} else {
			return indexOfPageNumber(rows[index].page);
		}
	}

	@Override
	public void tableViewDidSelectRowAtIndexPath(TableView tableView,Integer indexPath) {
		// Selection state is updated before the event is sent, so targets reading
		// selectedPageNumber or selectedItemType see the new values.
		this.setSelectedRowNumber(indexPath);
		this.sendActionsForControlEvents(2);
	}
    
    // Control interface
    
	@Override
	public void addActionForControlEvents(Object target, String action, int controlEvents) {
		em.addActionForControlEvents(target, action, controlEvents);
	}

	@Override
	public void removeActionForControlEvents(Object target, String action, int controlEvents) {
		em.removeActionForControlEvents(target, action, controlEvents);
	}

	@Override
	public void sendActionsForControlEvents(int controlEvents) {
		em.sendActionsForControlEvents(controlEvents,this);
	}

	/**
	 * Same as sendActionsForControlEvents, but it passes the given object to the event manager
	 * where the other method passes this control.
	 */
	public void sendActionsForControlEvent(int controlEvent,
			Object target) {
		em.sendActionsForControlEvents(controlEvent,target);
	}

}
