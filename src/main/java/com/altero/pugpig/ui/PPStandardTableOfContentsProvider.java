/*
 * Supplies a table of contents panel for a content view and keeps the selection in step both ways.
 * Page tokens from the content view become page numbers highlighted in a lazily built
 * TableOfContentsControl. A selection in that control sends event 2, which calls
 * contentsSelectionChanged by name, and that method asks the content view to show the page.
 * styleToc reads a document's toc_style property string to choose icon placement, property
 * positions and whether article rows appear. initWithContentView must run first, because it sets
 * the content view and the delegate that styleToc uses.
 */
package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.tableofcontents.TableOfContentsHelper;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.util.Locale;

public class PPStandardTableOfContentsProvider implements PPAbstractTableOfContentsProvider {
    public PPStandardTableOfContentsProvider() {
    }

    private PPContentViewTableOfContentsInterface _contentView;

    @Override
    public PPAbstractTableOfContentsProvider initWithContentView(PPContentViewTableOfContentsInterface contentView) {
        _contentView = contentView;
        setTableOfContentsDelegate(new PPTableOfContentsDelegate());
        return this;
    }

    @Override
    public int drawerLayoutLockMode() {
        return 0;
    }


    @Override
    public float tableOfContentsWidth() {
        float width;
        // Phones start at -1 and larger screens at the theme dimension. A "TableOfContents.Width"
        // theme value in dp replaces either one; for example 300 becomes dpToPixels(300) before
        // the helper works out the final width.
        width = PPTheme.isPhone() ? -1 : PPTheme.dimenResourceValueInPixels(R.dimen.tableofcontents_max_width);

        float defWidth = PPTheme.currentTheme().floatForKey("TableOfContents.Width", -1);
        // -1 is the default returned when the theme key is missing, so a configured -1 is treated
        // as not set.
        if (defWidth != -1) {
            width = PPTheme.dpToPixels(defWidth);
        }

        return TableOfContentsHelper.getTableOfContentsWidth(width);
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
    public View tableOfContentsView() {
        // The control is built once, on the first call, with the data source current at that
        // moment; later calls return the same instance.
        if (tableOfContents() == null) {
            setTableOfContents(new TableOfContentsControl(Application.context()));
            tableOfContents().setDataSource(dataSource());
            // The selector string must match the method name contentsSelectionChanged, because the
            // control calls the method by that name when event 2 fires.
            tableOfContents().addActionForControlEvents(this, "contentsSelectionChanged", 2);

            int padding = (int) PPTheme.currentTheme().scaleToDisplayDensity(0);
            tableOfContents().setPadding(0, padding, 0, 0);
        }
        return tableOfContents();
    }

    @Override
    public void setEditMode(boolean editMode) {
        // No edit mode for TOC
    }

    private DocumentExtendedDataSource _dataSource;

    @Override
    public DocumentExtendedDataSource dataSource() {
        return _dataSource;
    }

    @Override
    public void setDataSource(DocumentExtendedDataSource newDataSource) {
        // Before the control exists only the field is stored, and tableOfContentsView picks it up
        // when it creates the control.
        this._dataSource = newDataSource;
        if (tableOfContents() != null)
        {
            // The selection is reset to -1 before the data source is swapped, so a page number
            // from the old source is not applied to the new one.
            tableOfContents().setSelectedPageNumber(-1);
            tableOfContents().setDataSource(newDataSource);

        }
    }

    @Override
    public PPContentViewTableOfContentsInterface contentView() {
        return _contentView;
    }

    @Override
    public void updateContentsSelectionForPageWithToken(PPUniquePageToken token) {
        int pn = -1;
        // tableOfContentsView must have been called once before this, since a found page is
        // written straight to the control.
        if (token != null) {
            pn = PPUniquePageToken.pageNumberForUniquePageToken(token, dataSource());
        }
        // A null token, or one with no page in the current data source (-1), leaves the current
        // selection as it is.
        if (pn > -1) {
            tableOfContents().setSelectedPageNumber(pn);
        }
    }

    /**
     * Reached only through the event 2 action. It turns the selected page number back into a token
     * for the current data source.
     */
    void contentsSelectionChanged() {
        contentView().selectPageWithToken(PPUniquePageToken.uniquePageTokenForPageNumber(tableOfContents().selectedPageNumber(), dataSource()));
    }

    private TableOfContentsControl _tableOfContents;

    private TableOfContentsControl tableOfContents() {
        return _tableOfContents;
    }

    private void setTableOfContents(TableOfContentsControl newTableOfContents) {
        _tableOfContents = newTableOfContents;
    }

    private PPTableOfContentsDelegate _tableOfContentsDelegate;

    protected PPTableOfContentsDelegate tableOfContentsDelegate() {
        return _tableOfContentsDelegate;
    }

    protected void setTableOfContentsDelegate(PPTableOfContentsDelegate tableOfContentsDelegate) {
        this._tableOfContentsDelegate = tableOfContentsDelegate;
    }

    /**
     * Does nothing unless both the document and the control exist.
     */
    public void styleToc(Document doc) {

        // Read the table of contents style from the document's toc_style category
        PPTableOfContentsDelegate.IconStyle iconStyle = PPTableOfContentsDelegate.IconStyle.Unspecified;
        PPTableOfContentsDelegate.DisplayPropertyPosition displayPropertyPosition = new PPTableOfContentsDelegate.DisplayPropertyPosition();
        boolean isTypeSections = false;

        if (doc != null && _tableOfContents != null) {
            Dictionary tocStyleConf = null;
            // The category value is a property string, parsed into a dictionary whose keys are
            // read in lowercase below.
            String string = doc.categoryWithScheme("http://schema.pugpig.com/toc_style");

            if (string != null)
                tocStyleConf = PPStringUtils.dictionaryFromPugpigPropertyString(string);

            if (tocStyleConf != null) {
                String style = (String) tocStyleConf.objectForKey("iconplacement");
                if (style != null) {
                    // The value is lowercased, so "Left" matches "left". Any value other than
                    // left, right or none leaves the style Unspecified.
                    style = style.toLowerCase(Locale.getDefault());
                    switch (style) {
                        case "left":
                            iconStyle = PPTableOfContentsDelegate.IconStyle.Left;
                            break;
                        case "right":
                            iconStyle = PPTableOfContentsDelegate.IconStyle.Right;
                            break;
                        case "none":
                            iconStyle = PPTableOfContentsDelegate.IconStyle.None;
                            break;
                    }
                }
                style = (String) tocStyleConf.objectForKey("type");
                // An exact, case-sensitive "sections" hides the article rows and keeps the section
                // rows.
                if (style != null && style.equals("sections"))
                    isTypeSections = true;

                displayPropertyPosition.setX((String) tocStyleConf.objectForKey("displaypropertyx"));
                displayPropertyPosition.setY((String) tocStyleConf.objectForKey("displaypropertyy"));
            }

            // Unspecified is turned into None before it reaches the delegate.
            if (iconStyle == PPTableOfContentsDelegate.IconStyle.Unspecified)
                iconStyle = PPTableOfContentsDelegate.IconStyle.None;

            // Needs the delegate that initWithContentView installs.
            tableOfContentsDelegate().setupTableOfContents(_tableOfContents, iconStyle, displayPropertyPosition);
            _tableOfContents.setShowsSectionItems(true);
            _tableOfContents.setShowsArticleItems(!isTypeSections);
        }
    }
}
