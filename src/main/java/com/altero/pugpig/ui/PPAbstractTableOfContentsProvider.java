/*
 * Declares what a table of contents provider supplies: its view and width, an edit mode, a drawer
 * lock mode and a data source. It also includes a hook for updating the selection to the page with
 * a given token.
 */
package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.datasource.PPUniquePageToken;

public interface PPAbstractTableOfContentsProvider {
    boolean hasEditMode();
    int drawerLayoutLockMode();
    boolean editMode();
    void setEditMode(boolean editMode);
    DocumentExtendedDataSource dataSource();
    void setDataSource(DocumentExtendedDataSource dataSource);
    PPContentViewTableOfContentsInterface contentView();
    PPAbstractTableOfContentsProvider initWithContentView(PPContentViewTableOfContentsInterface contentView);
    float tableOfContentsWidth();
    void updateContentsSelectionForPageWithToken(PPUniquePageToken currentPageToken);

    /**
     * Returns the View containing the table of contents.
     */
    public View tableOfContentsView();
}
