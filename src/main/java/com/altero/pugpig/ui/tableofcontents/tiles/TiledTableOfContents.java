/*
 * Fragment that shows a document's pages as a vertical list of sections, each holding a horizontal
 * row of article tiles. It remembers, per document, the section order and which sections are
 * collapsed. setDataSource clears the adapter and rebuilds it in createContent, which places
 * sections in the stored order, appends sections not seen before and groups each page's article
 * under its section title. Tile taps select the page in the content view, and header taps rewrite
 * the stored collapsed list. Drag reordering in edit mode is saved when edit mode is turned off.
 * Both stored lists load lazily from UserDefaults under keys built from the current document's
 * unique name.
 */
package com.altero.pugpig.ui.tableofcontents.tiles;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPAbstractTableOfContentsProvider;
import com.altero.pugpig.ui.PPContentViewTableOfContentsInterface;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.tableofcontents.Article;
import com.altero.pugpig.ui.tableofcontents.RecyclerViewDelegate;
import com.altero.pugpig.ui.tableofcontents.Section;
import com.altero.pugpig.ui.tableofcontents.SimpleDividerItemDecoration;
import com.altero.pugpig.ui.tableofcontents.TableOfContentsHelper;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.UserDefaults;

import java.util.ArrayList;

public class TiledTableOfContents extends Fragment implements PPAbstractTableOfContentsProvider, RecyclerViewDelegate {
    /**
     * Global switch: when true, createContent collapses every section that has pages, overriding
     * the stored collapsed list.
     */
    public static boolean sectionsAreInitiallyCollapsed = false;

    private TableOfContentsHelper tableOfContentsHelper = new TableOfContentsHelper();
    private boolean _editMode = false;
    /**
     * Caches of the stored lists; each stays null until first loaded from UserDefaults.
     */
    private ArrayList<String> _orderedSections = null;
    private ArrayList<String> _collapsedSections = null;
    private final TiledRecyclerViewAdapter _adapter = new TiledRecyclerViewAdapter(this);

    @Override
    public int drawerLayoutLockMode() {
        return DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        tableOfContentsHelper.setRootView(inflater.inflate(R.layout.tableofcontents_tiled, parent,
                false));

        RecyclerView recyclerView = (RecyclerView) tableOfContentsHelper.rootView().findViewById(R.id.recycler_view);
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.addItemDecoration(new SimpleDividerItemDecoration(Application.context()));
            recyclerView.setAdapter(_adapter);

            // DragSortRecycler is registered below as item decoration, touch listener and scroll
            // listener. Its handle is the row's drag icon, which the row holder shows only once
            // its edit mode is Enabled.
            DragSortRecycler dragSortRecycler = new DragSortRecycler();
            dragSortRecycler.setViewHandleId(R.id.drag_section);

            // Appearance of the dragged item and auto-scroll behaviour
            dragSortRecycler.setFloatingAlpha(0.4f);
            dragSortRecycler.setAutoScrollSpeed(0.3f);
            dragSortRecycler.setAutoScrollWindow(0.1f);

            // Each drop moves the section in the adapter; the new order is persisted only when
            // edit mode ends.
            dragSortRecycler.setOnItemMovedListener(new DragSortRecycler.OnItemMovedListener() {
                @Override
                public void onItemMoved(int from, int to) {
                    _adapter.moveSection(from, to);
                }
            });

            dragSortRecycler.setOnDragStateChangedListener(new DragSortRecycler.OnDragStateChangedListener() {
                @Override public void onDragStart() { }
                @Override public void onDragStop() { }
            });

            recyclerView.addItemDecoration(dragSortRecycler);
            recyclerView.addOnItemTouchListener(dragSortRecycler);
            recyclerView.addOnScrollListener(dragSortRecycler.getScrollListener());
        }

        return tableOfContentsHelper.rootView();
    }

    @Override
    public PPAbstractTableOfContentsProvider initWithContentView(PPContentViewTableOfContentsInterface contentView) {
        tableOfContentsHelper.setContentView(contentView, this);

        return this;
    }

    @Override
    public float tableOfContentsWidth() {
        // The theme width is in dp, with -1 meaning unset, in which case the dimension resource in
        // pixels is used. A theme value of 320 is converted with dpToPixels before going to the
        // helper.
        float defaultMaxWidth = PPTheme.dimenResourceValueInPixels(R.dimen.tableofcontents_tiled_max_width);
        float maximumWidthInDp = PPTheme.currentTheme().floatForKey("TableOfContents.Tiled.Width", -1);
        float maximumWidthInPx = maximumWidthInDp != -1 ? PPTheme.dpToPixels(maximumWidthInDp) : defaultMaxWidth;

        return TableOfContentsHelper.getTableOfContentsWidth(maximumWidthInPx);
    }

    @Override
    public View tableOfContentsView() {
        return tableOfContentsHelper.rootView();
    }

    @Override
    public boolean hasEditMode() {
        return true;
    }

    @Override
    public DocumentExtendedDataSource dataSource() {
        return tableOfContentsHelper.dataSource();
    }

    @Override
    public void setDataSource(DocumentExtendedDataSource dataSource) {
        tableOfContentsHelper.setDataSource(dataSource);

        // A new data source always drops old sections and articles; null leaves the list empty.
        clearContent();
        if (dataSource != null) {
            createContent();
        }
    }

    @Override
    public PPContentViewTableOfContentsInterface contentView() {
        return tableOfContentsHelper.contentView();
    }

    @Override
    public void updateContentsSelectionForPageWithToken(PPUniquePageToken token) {
        // A null token is ignored and the current selection stays.
        if (token != null) {
            _adapter.setSelectedArticle(token);
        }
    }

    @Override
    public boolean editMode() {
        return _editMode;
    }

    @Override
    public void setEditMode(boolean editMode) {
        _editMode = editMode;
        if (_adapter != null) {
            _adapter.setEditMode(_editMode);
        }
        // Leaving edit mode persists the section order as it now stands in the adapter.
        if (!_editMode) {
            saveOrderedSections();
        }
    }

    /**
     * Stored order goes in first as placeholder Sections holding only a title. Pages then fill
     * those placeholders or append new sections, so stored order [B, A] with pages in sections A,
     * C, B gives B, A, C.
     */
    private void createContent() {
        for (String title : orderedSections()) {
            Section sectionData = new Section(title);
            if (!_adapter.sections().contains(sectionData)) {
                _adapter.sections().add(sectionData);
            }
        }

        for (int i = 0; i < dataSource().numberOfPages(); i++) {
            String title = dataSource().sectionForPageNumber(i);
            // Pages with a null or empty section title are left out of the contents.
            if (title != null && !title.equals("")) {
                Section sectionData;
                // Matched by equality with a fresh Section of that title. A null url marks an
                // unfilled placeholder, so only a section's first page sets its url, page number
                // and expanded state.
                int index = _adapter.sections().indexOf(new Section(title));
                if (index == -1) {
                    // A section starts expanded unless its title is in the stored collapsed list.
                    sectionData = new Section(title, dataSource().urlForPageNumber(i), i, !collapsedSections().contains(title));
                    tableOfContentsHelper.styleContentsItemFromFeed(sectionData);
                    _adapter.sections().add(sectionData);
                } else {
                    sectionData = _adapter.sections().get(index);
                    if (sectionData.url() == null) {
                        sectionData.init(title, dataSource().urlForPageNumber(i), i, !collapsedSections().contains(title));
                        tableOfContentsHelper.styleContentsItemFromFeed(sectionData);
                    }
                }

                if (sectionsAreInitiallyCollapsed) {
                    sectionData.setExpanded(false);
                }

                PPUniquePageToken pageToken = PPUniquePageToken.uniquePageTokenForPageNumber(i, dataSource());
                // Articles are appended in page order to the list kept under their section title
                // in the adapter's map.
                Article articleData = new Article(dataSource().titleForPageNumber(i), null, PPStringUtils.getShortDurationString(dataSource().dateForPageNumber(i).getTime()), 0, title, dataSource().urlForPageNumber(i), i, pageToken);
                tableOfContentsHelper.styleContentsItemFromFeed(articleData);
                if (!_adapter.articles().containsKey(title)) {
                    ArrayList<Article> list = new ArrayList<>();
                    list.add(articleData);
                    _adapter.articles().put(title, list);
                } else {
                    _adapter.articles().get(title).add(articleData);
                }
            }
        }

        // Drop stored sections that no longer have any pages
        ArrayList<Section> sections = (ArrayList<Section>) _adapter.sections().clone();
        // Loops over a copy so that removing from the adapter's list does not disturb the
        // iteration. Sections with a null url are placeholders no page filled.
        for (Section section : sections) {
            if (section.url() == null && _adapter.sections().contains(section)) {
                _adapter.sections().remove(section);
            }
        }
        _adapter.notifyDataSetChanged();
    }

    private void clearContent() {
        _adapter.sections().clear();
        _adapter.articles().clear();
        _adapter.notifyDataSetChanged();
    }

    @Override
    public void contentsItemClicked(PPUniquePageToken token) {
        contentView().selectPageWithToken(token);
    }

    /**
     * Both arguments are ignored: the whole collapsed list is rebuilt from every section's flag
     * and saved.
     */
    @Override
    public void sectionExpand(String title, boolean expand) {
        saveCollapsedSections();
    }

    @Override
    public void loadImageViewForPageNumber(ImageView imageView, int pageNumber, Size size) {
        tableOfContentsHelper.loadImageViewForPageNumber(imageView, pageNumber, size);
    }

    private Document document() {
        return DocumentManager.sharedManager().currentlyReadingDocument();
    }

    /**
     * Loaded once per fragment; a missing stored entry yields an empty list, which is cached as
     * well.
     */
    private ArrayList<String> orderedSections() {
        if (_orderedSections != null) {
            return _orderedSections;
        }

        UserDefaults userDefaults = new UserDefaults();
        String prefName = StringUtils.machineFormat("PPTiledTableOfContentsProviderSectionOrder-%s", document().uniqueName());
        _orderedSections = userDefaults.stringsForKey(prefName);
        _orderedSections = _orderedSections != null ? _orderedSections : new ArrayList<>();

        return _orderedSections;
    }

    /**
     * Writes only after orderedSections() has loaded the list, as createContent does. The cached
     * list is refilled in place with the adapter's current titles, so later reads match what was
     * saved.
     */
    private void saveOrderedSections() {
        if (_orderedSections != null && _adapter != null) {
            UserDefaults userDefaults = new UserDefaults();
            _orderedSections.clear();
            for (Section section : _adapter.sections()) {
                _orderedSections.add(section.title());
            }
            String prefName = StringUtils.machineFormat("PPTiledTableOfContentsProviderSectionOrder-%s", document().uniqueName());

            userDefaults.setObject(_orderedSections, prefName);
            userDefaults.synchronize();
        }
    }

    private ArrayList<String> collapsedSections() {
        if (_collapsedSections != null) {
            return _collapsedSections;
        }

        UserDefaults userDefaults = new UserDefaults();
        String prefName = StringUtils.machineFormat("PPTiledTableOfContentsProviderCollapsedSections-%s", document().uniqueName());
        _collapsedSections = userDefaults.stringsForKey(prefName);
        _collapsedSections = _collapsedSections != null ? _collapsedSections : new ArrayList<>();

        return _collapsedSections;
    }

    /**
     * Expects _collapsedSections to be loaded, as collapsedSections() does inside createContent.
     * It is refilled in place with the title of each section that is not expanded, then written
     * and synchronized.
     */
    private void saveCollapsedSections() {
        UserDefaults userDefaults = new UserDefaults();
        _collapsedSections.clear();
        for (Section section : _adapter.sections()) {
            if (!section.expanded()) {
                _collapsedSections.add(section.title());
            }
        }

        String prefName = StringUtils.machineFormat("PPTiledTableOfContentsProviderCollapsedSections-%s", document().uniqueName());
        userDefaults.setObject(_collapsedSections, prefName);
        userDefaults.synchronize();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebinds every row through the adapter 100 ms after a configuration change.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (_adapter != null) {
                    _adapter.notifyDataSetChanged();
                }
            }
        }, 100);
    }
}
