/*
 * Shares the current page of a paged document as a tweet through four named Twitter client
 * packages. canShare must run first to fill resolvedPackages. getIntents then builds one intent
 * per resolved activity, with tweetFormat filled from the page title and external URL, plus the
 * page's shared image when there is one.
 */
package com.altero.pugpig.sharing;

import android.content.Intent;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.ui.PagedDocControl;

import java.util.ArrayList;
import java.util.List;

public class TwitterSharing extends DocumentSharingBase implements DocumentSharingDelegate {
	
	private PagedDocControl pageControl;
	private String tweetFormat;
    private List<Intent> resolvedPackages;

    public TwitterSharing(PagedDocControl pageControl)
	{
		super();
        this.pageControl = pageControl;
		tweetFormat = "%title%";
	}

    @Override
    public boolean canShare() {
        // A list is built only when the current page index is below the page count and the data
        // source is the extended kind; otherwise any list from an earlier call is kept and
        // reported.
        DocumentDataSource dataSource = pageControl.dataSource();
        if (pageControl.pageNumber() < dataSource.numberOfPages()) {
            if (dataSource instanceof DocumentExtendedDataSource) {
                resolvedPackages = buildPackageList(Intent.ACTION_SEND, "text/plain","com.twitter.android","com.levelup.touiteur","com.twidroid","com.handmark.tweetcaster");
            }
        }
        return (resolvedPackages != null && resolvedPackages.size() > 0);
    }

    @Override
    public List<Intent> getIntents() {
        ArrayList<Intent> intentList = new ArrayList();
        for (Intent intent : resolvedPackages) {
            String packageName = intent.getPackage();
            String className = intent.getComponent().getClassName();
            // For twidroid only its SendTweet activity is kept; other packages, and intents with a
            // null package, pass through unfiltered.
            if (packageName != null && packageName.equals("com.twidroid") && !className.equals("com.twidroid.activity.SendTweet"))
                continue;


            // The title is substituted first, then %url% is replaced with the page's external URL,
            // so a literal %url% in the title is replaced too.
            intent.putExtra(Intent.EXTRA_TEXT, stringReplaceWithSizeLimit(tweetFormat, "title", getPageTitle(pageControl), 0)
                    .replace("%url%", getExternalURL(pageControl)));

            if (sharedImageUri(pageControl) != null) {
                intent.putExtra(Intent.EXTRA_STREAM, sharedImageUri(pageControl));
            }

            intentList.add(intent);
        }

        return intentList;
    }


    public void setTweetFormat(String tweetFormat) { this.tweetFormat = tweetFormat; }
	public String tweetFormat() { return tweetFormat; }

}
