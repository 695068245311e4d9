/*
 * Shows the details of a scrapbook in a document actions panel: a fixed title, a "last updated"
 * line, and the title and summary of the page that an attached paged control is showing.
 * setCurrentScrapbook fills in the date and then calls updateDescriptions. updateDescriptions
 * turns the control's thumbnail page number into a URL and looks that URL up in the scrapbook's
 * own data source to find the document that owns the page. It then joins the document and page
 * titles. No descriptions appear until currentPageControl is set, and any observed key-path change
 * repeats the description update asynchronously.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class PPScrapbookDetailsView extends PPDocumentActionsView {

    public PPScrapbookDetailsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PPScrapbookDetailsView(Context context) {
        super(context);
    }

    public PPScrapbookDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PPScrapbookDetailsView initWithFrame(Rect frame) {
        ViewUtils.setViewFrame(this,frame);

        return this;
    }

    private Scrapbook _currentScrapbook;
    public void setCurrentScrapbook(Scrapbook currentScrapbook) {
        // Identity check, so setting the same scrapbook again does not rebuild the labels; passing
        // null when a different scrapbook is set clears the date label.
        if (currentScrapbook != _currentScrapbook) {

            _currentScrapbook = currentScrapbook;

            _issueLabel.setText(PPStringUtils.get(R.string.pugpig_scrapbook_title));

            if (currentScrapbook != null && currentScrapbook.updatedDate() != null) {
                // The pattern gives the day number without padding, the full month name and a
                // four-digit year, with English month names whatever the device locale.
                SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy",Locale.UK);
                String formatted = sdf.format(currentScrapbook.updatedDate());
                String lastUpdated = PPStringUtils.get(R.string.pugpig_scrapbook_lastupdated);
                // The localized prefix and the formatted date are joined with a single space.
                _dateLabel.setText(PPStringUtils.userFormat("%s %s", lastUpdated, formatted));
            } else {
                _dateLabel.setText("");
            }

            updateDescriptions();
        }
    }

    public PPPagedDocControl currentPageControl;

    /**
     * The background comes from the theme key, and then the primary action, subscribe, archive and
     * download progress views are hidden, so a scrapbook shows none of them.
     */
    @Override
    void initControl() {
        int backgroundColor = PPTheme.currentTheme().colorForKey("Scrapbook.BackgroundColor");
        initControl(backgroundColor);

        primaryActionButton().setVisibility(View.GONE);
        _subscribeButton.setVisibility(View.GONE);
        _archiveButton.setVisibility(View.GONE);
        downloadProgress().setVisibility(View.GONE);
    }

    @Override
    public void destroy() {
        super.destroy();

        // Drops both references after the superclass teardown, so the destroyed view keeps neither
        // the control nor the scrapbook.
        currentPageControl = null;
        _currentScrapbook = null;
    }

    @Override
    void updateDescriptions() {
        // Until both the scrapbook and the page control are set, the labels keep their old text
        // and refreshItems is not called.
        if (_currentScrapbook ==null) return;
        if (currentPageControl == null) return;

        DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource) currentPageControl.dataSource();
        int pn = (int) currentPageControl.thumbPageNumber();
        String title;
        String summary;

        // The page number must lie in [0, numberOfPages). A thumb page number of -1, an empty data
        // source or a missing data source falls back to the localized "no pages" title and copy.
        if (_currentScrapbook.dataSource() != null && dataSource != null &&
                pn >= 0 && pn < dataSource.numberOfPages()) {

            URL url = dataSource.urlForPageNumber(pn);
            // A page number from the control's data source is turned into an index in the
            // scrapbook's own data source by way of the page URL. documentForIndex may then give
            // null, and in that case the page title is used alone.
            int docIndex = _currentScrapbook.dataSource().pageNumberForURL(url);

            Document doc = _currentScrapbook.documentForIndex(docIndex);
            String pageTitle = dataSource.titleForPageNumber(pn);

            if (doc != null) {
                String docTitle = doc.name();
                // For a document "A" and a page "B" the title is "A   |   B", with three spaces on
                // each side of the bar.
                title = PPStringUtils.userFormat("%s   |   %s", docTitle, pageTitle);
            } else {
                title = pageTitle;
            }

            summary = dataSource.summaryForPageNumber(pn);
        } else {
            title = PPStringUtils.get(R.string.pugpig_scrapbook_title_nopages);
            summary = PPStringUtils.get(R.string.pugpig_scrapbook_copy_nopages);
        }

        _titleLabel.setText(title);
        _summaryLabel.setText(summary);

        // refreshItems runs only after both labels hold their new text.
        refreshItems();
    }

    @Override
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {

        // This cascades through to a call to updateDescriptions() (in an async way)
        updateDescriptionsAsync();

        // The asynchronous refresh is queued before the observation is passed on to the
        // superclass.
        super.observeValueForKeyPath(keyPath, object, change, context);
    }

}
