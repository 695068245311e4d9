/*
 * Builds a multi-column staggered list of table-of-contents tiles from a document data source and
 * hosts it in a fragment. setDataSource empties the adapter's item list and, for a non-null
 * source, walks every page in order, inserting a Section tile whenever the grouping title changes
 * and an Article tile for each page, then refreshes the adapter once. The column count is the
 * container width divided by a fixed item width; it is computed when the view is created and again
 * on each layout change. Delegate callbacks send tile clicks to the content view and image loads
 * to the helper.
 */
package com.altero.pugpig.ui.tableofcontents.stacked;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPAbstractTableOfContentsProvider;
import com.altero.pugpig.ui.PPContentViewTableOfContentsInterface;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.tableofcontents.Article;
import com.altero.pugpig.ui.tableofcontents.RecyclerViewDelegate;
import com.altero.pugpig.ui.tableofcontents.Section;
import com.altero.pugpig.ui.tableofcontents.TableOfContentsHelper;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;
import java.util.Date;

public class StackedTableOfContents extends Fragment implements PPAbstractTableOfContentsProvider, RecyclerViewDelegate
{
    private RecyclerView recyclerView;
    /**
     * Created with the fragment itself as delegate, so the ShowHero theme flag is read once here
     * and later theme changes do not reach the adapter.
     */
    private final StackedRecyclerViewAdapter adapter = new StackedRecyclerViewAdapter(this, PPTheme.currentTheme().booleanForKey("TableOfContents.Timeline.ShowHero", true));
    private TableOfContentsHelper tableOfContentsHelper = new TableOfContentsHelper ();
    /**
     * Last width handed to setLayoutManager, starting at 0, so a first call with width 0 returns
     * early and sets no layout manager until a later layout change reports a real width.
     */
    private int fragmentWidth = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tableOfContentsHelper.setRootView(inflater.inflate (R.layout.tableofcontents_stacked, container, false));

        FrameLayout tocLayout = tableOfContentsHelper.rootView().findViewById(R.id.tocContainer);
        // The spacing value is truncated to whole pixels and used on all four sides; the default 0
        // leaves no padding.
        int padding = (int)PPTheme.currentTheme().floatForKey("TableOfContents.Timeline.Spacing", 0.0f);
        tocLayout.setPadding(padding, padding, padding, padding);

        recyclerView = tableOfContentsHelper.rootView().findViewById(R.id.recycler_view);
        // Needs a non-null container; before layout its width is often 0, which hits the early
        // return described at the field.
        setLayoutManager(container.getWidth());

        recyclerView.setAdapter(adapter);

        // Recompute the column count whenever the container is resized
        container.addOnLayoutChangeListener (new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // Width comes from the new edges; the absolute value keeps it positive whatever
                // the edge order.
                setLayoutManager(Math.abs (left - right));
            }
        });

        return tableOfContentsHelper.rootView();
    }

    @Override
    public PPAbstractTableOfContentsProvider initWithContentView(PPContentViewTableOfContentsInterface contentsInterface) {
        tableOfContentsHelper.setContentView (contentsInterface, this);
        return this;
    }

    @Override
    public float tableOfContentsWidth() {
        float defaultTSize = PPTheme.dimenResourceValueInPixels (R.dimen.tableofcontents_stacked_max_width);
        float f = PPTheme.currentTheme().floatForKey("TableOfContents.Timeline.Width", -1.0f);
        // -1 marks an unset theme value and falls back to the dimension resource; any other value
        // is taken as dp and converted to pixels.
        float maxSize = -1.0f == f ? defaultTSize : PPTheme.dpToPixels (f);

        return TableOfContentsHelper.getTableOfContentsWidth(maxSize);
    }

    @Override
    public View tableOfContentsView() {
        return tableOfContentsHelper.rootView();
    }

    @Override
    public DocumentExtendedDataSource dataSource() {
        return tableOfContentsHelper.dataSource ();
    }

    @Override
    public void setDataSource(DocumentExtendedDataSource dataSource) {
        tableOfContentsHelper.setDataSource (dataSource);
        // The list is emptied first, so the adapter never keeps items from an earlier source; a
        // null source leaves it empty.
        clearContent ();
        if (dataSource != null) {
            createContent ();
        }
    }

    @Override
    public PPContentViewTableOfContentsInterface contentView() {
        return tableOfContentsHelper.contentView ();
    }

    @Override
    public void updateContentsSelectionForPageWithToken(PPUniquePageToken token) {
        // A null token is ignored, so the previous selection stays highlighted.
        if (null != token) {
            adapter.setSelectedArticle (token);
        }

    }

    private void createContent (){
        boolean showSectionHeaders = PPTheme.currentTheme().booleanForKey("TableOfContents.Timeline.ShowSectionHeaders", true);

        // Stays null unless the document has a toc_style category whose parsed properties include
        // a groupby key; null means pages are grouped by their own section.
        String groupByProperty = null;
        String tocStyle = tableOfContentsHelper.document().categoryWithScheme("http://schema.pugpig.com/toc_style");
        if (tocStyle != null) {
            Dictionary dictionary = PPStringUtils.dictionaryFromPugpigPropertyString(tocStyle);
            if (dictionary != null) {
                groupByProperty = (String) dictionary.objectForKey("groupby");
            }
        }
        // One instant is captured before the loop so every long timestamp is measured from the
        // same "now".
        long currentTimeMillis = new Date().getTime();
        boolean showLongTimestamp = PPTheme.currentTheme().booleanForKey("TableOfContents.Timeline.ShowLongTimestamp", false);
        // Turning on the long timestamp also turns on this flag, but the long branch is tested
        // first, so the short string is used only when the long one is off.
        boolean showShortTimestamp = showLongTimestamp ||
                PPTheme.currentTheme().booleanForKey("TableOfContents.Timeline.ShowTimestamp", true);

        String sectionDisplayName = PPTheme.currentTheme().stringForKey("TableOfContents.Timeline.Section.DisplayProperty", null);

        String cachedTitleString = null;

        int articleCount = 0;

        for (int i=0; i < dataSource().numberOfPages(); i++)
        {
            String sectionTitle = dataSource().sectionForPageNumber(i);;
            // Without grouping and with headers shown, articles carry no section label because the
            // header tile already shows it; in every other case the label starts as the page's
            // section.
            String tileTitle = (null == groupByProperty && showSectionHeaders) ? null : sectionTitle;

            // With grouping, the section title becomes the first value of the grouping property,
            // or "" when the page has none; when headers are hidden that value also becomes the
            // article's label.
            if (groupByProperty != null) {
                ArrayList stringProperties = dataSource().propertiesForPageNumber(i, groupByProperty);
                if (stringProperties != null && stringProperties.size() > 0) {
                    sectionTitle = (String)stringProperties.get(0);
                } else {
                    sectionTitle = "";
                }
                if (!showSectionHeaders) {
                    tileTitle = sectionTitle;
                }
            }

            if (showSectionHeaders) {
                // A header is added only for a non-empty title that differs from the last header
                // added; pages with sections A, A, B, A give headers A, B, A, since only the
                // previous header is compared.
                if (sectionTitle != null && !sectionTitle.isEmpty() && !sectionTitle.equals(cachedTitleString)) {
                    Section section = new Section(sectionTitle, dataSource().urlForPageNumber(i), i, true);
                    section.setImageUrl(tableOfContentsHelper.itemImageUrl(i));
                    tableOfContentsHelper.styleContentsItemFromFeed (section);
                    adapter.items().add(section);
                    //reset the article count to group by section.
                    articleCount = 0;
                    cachedTitleString = sectionTitle;
                }
            }

            PPUniquePageToken uniquePageToken = PPUniquePageToken.uniquePageTokenForPageNumber(i, dataSource());

            String timestamp = "";
            if (showLongTimestamp) {
                Date date = dataSource().dateForPageNumber(i);
                // Long form passes the elapsed milliseconds, short form passes the absolute
                // publish time; both need a non-null date for every page.
                timestamp = PPStringUtils.getDurationString (currentTimeMillis - date.getTime());
            }
            else if (showShortTimestamp) {
                Date date = dataSource().dateForPageNumber(i);
                timestamp = PPStringUtils.getShortDurationString(date.getTime());
            }

            String sectionTag = null;
            // A configured display property replaces the label: "author" uses the page author,
            // anything else uses the first value of that property or "" when absent.
            if (sectionDisplayName != null) {
                if ("author".equals(sectionDisplayName)) {
                    sectionTag = dataSource().authorForPageNumber(i);
                } else {
                    ArrayList stringProperties = dataSource().propertiesForPageNumber(i, sectionDisplayName);
                    sectionTag = "";
                    if (stringProperties != null && stringProperties.size() > 0) {
                        sectionTag = (String) stringProperties.get(0);
                    }
                }
            }else{
                sectionTag = tileTitle;
            }

            // The pre-increment numbers articles from 1 within each header group, or straight
            // through the whole list when no header resets the count.
            Article article = new Article(dataSource().titleForPageNumber(i),
                    dataSource().summaryForPageNumber (i), timestamp,
                    ++articleCount, sectionTag,
                    dataSource().urlForPageNumber (i),
                    i,
                    uniquePageToken);
            article.setImageUrl(tableOfContentsHelper.itemImageUrl(i));
            tableOfContentsHelper.styleContentsItemFromFeed (article);
            adapter.items().add(article);
        }

        // A single full refresh after all items are added, instead of one per insertion.
        adapter.notifyDataSetChanged();
    }

    private void clearContent (){
        adapter.items().clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean hasEditMode() {
        return false;
    }

    @Override
    public boolean editMode() {
        return false;
    }

    @Override
    public void setEditMode(boolean editModeVal) {
        //N/A
    }

    @Override
    public void sectionExpand(String section, boolean expand) {
        //N/A
    }

    @Override
    public int drawerLayoutLockMode() {
        return DrawerLayout.LOCK_MODE_UNLOCKED;
    }

    @Override
    public void contentsItemClicked(PPUniquePageToken token) {
        contentView().selectPageWithToken(token);
    }

    @Override
    public void loadImageViewForPageNumber(ImageView imageView, int pageNumber, Size size) {
        tableOfContentsHelper.loadImageViewForPageNumber(imageView, pageNumber, size);
    }

    private void setLayoutManager(int fragmentWidth) {
        // An unchanged width does nothing, so repeated layout passes at the same size cost
        // nothing.
        if (fragmentWidth == this.fragmentWidth) return;
        float itemWidth = PPTheme.dimenResourceValueInPixels(R.dimen.tableofcontents_stacked_item_width);
        // For example, a 1000 px width with 300 px items gives 3.33, truncated to 3 columns; any
        // width below one item gives 0, which is raised to 1.
        int numberOfColumns = (int)((float)fragmentWidth / itemWidth);
        if (numberOfColumns <= 0) {
            numberOfColumns = 1;
        }
        // The layout manager is replaced only when the column count changes; a resize that keeps
        // the same count leaves the current one in place.
        if (numberOfColumns != adapter.numberOfColumns()) {
            adapter.setNumberOfColumns(numberOfColumns);
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(adapter.numberOfColumns(), StaggeredGridLayoutManager.VERTICAL));
        }
        this.fragmentWidth = fragmentWidth;
    }
}
