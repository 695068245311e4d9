/*
 * Builds a page list from an Atom feed and answers per-page questions from each page's AtomEntry.
 * Setup runs through the chain initWithPath → initWithURL → initWithFeed. Only feed entries that
 * have an alternate link become pages, and entries and urls are filled in step so that both share
 * one page index. Each getter checks the index against the page count, returns null past the end,
 * and otherwise reads the entry. Sections and page types are read from categories in the two
 * configured schemes.
 */
package com.altero.pugpig.datasource;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class AtomFeedDataSource implements DocumentExtendedDataSource
{
	/**
	 * Parallel to urls: index i in both lists refers to the same page.
	 */
	protected ArrayList/*AtomEntry*/ entries;
	/**
	 * Holds each page's alternate link and is never null. Its size always matches entries.
	 */
	protected ArrayList/*URL*/ urls;
	/**
	 * The category scheme that sectionForPageNumber reads from.
	 */
	protected String sectionScheme;
	/**
	 * The category scheme that pageTypeForPageNumber reads from.
	 */
	protected String pageTypeScheme;
	
	public /*instancetype*/ Object initWithPath(String aPath)	
	{
		// A relative path is resolved against the app bundle path; an absolute path is used as
		// given.
		if(!aPath.startsWith("/"))
		{
			aPath = StringUtils.stringByAppendingPathComponent(FileManager.bundlePath(), aPath);
		}
		return initWithURL(URLUtils.fileURLWithPath(aPath));
	}
	
	public /*instancetype*/ Object initWithURL(URL anURL)
	{
		return initWithFeed(new AtomFeed(anURL));
	}
	
	public /*instancetype*/ Object initWithFeed(AtomFeed aFeed)
	{
		// initWithFeed always resets both schemes, so custom schemes must be set after init.
		setSectionScheme("http://schema.pugpig.com/section");
		setPageTypeScheme("http://schema.pugpig.com/pagetype");
		
		setEntries(new ArrayList/*AtomEntry*/(aFeed.numberOfEntries()));
		setUrls(new ArrayList/*URL*/(aFeed.numberOfEntries()));
		

		// Add to pages.
		AtomEntry anEntry;
		URL aURL;

		int c = aFeed.numberOfEntries();
		for (int i = 0; i < c; i++)
		{
			anEntry = aFeed.entryAtIndex(i);
			aURL = anEntry.alternateLink();

			// Entries without an alternate link are dropped, so page numbers can differ from feed
			// indices. If a 3-entry feed has its second entry without a link, pages 0 and 1 are
			// feed entries 0 and 2.
			if (aURL != null)
			{
				entries.add(anEntry);
				urls.add(aURL);
			}
		}
        return this;
	}

	public void setSectionScheme(String aString)
	{
		sectionScheme = aString;
	}

	public String sectionScheme()
	{
		return sectionScheme;
	}

	public void setPageTypeScheme(String aString)
	{
		pageTypeScheme = aString;
	}

	public String pageTypeScheme()
	{
		return pageTypeScheme;
	}
	
	private void setEntries(ArrayList anArray)
	{
		entries = anArray;
	}
	
	private ArrayList entries()
	{
		return entries;
	}

	private void setUrls(ArrayList anArray)
	{	
		urls = anArray;
	}

	private ArrayList urls()
	{	
		return urls;
	}

	public int numberOfPages()
	{
		return entries.size();
	}

	public URL urlForPageNumber(int pageNumber)
	{
		// Only the upper bound is checked here and in the other getters.
		if(pageNumber >= numberOfPages())
			return null;
		
		return (URL) urls.get(pageNumber);
	}

	/**
	 * Unlike the filtered version, this compares the path and query case-sensitively.
	 * urlForPageNumber cannot return null inside the loop because i stays below urls.size().
	 */
	public int pageNumberForURL(URL anURL)
	{
		String filePath = anURL.getPath();
		String query = anURL.getQuery();

		URL pageURL;		
		String pageUrlQuery;
		int ret = -1;
		for(int i = 0; ret == -1 && i < urls.size(); i++)
		{
			pageURL = urlForPageNumber(i);
			if(pageURL.getPath().equals(filePath))
			{
				pageUrlQuery = pageURL.getQuery();
				if((query == null && pageUrlQuery == null) || (pageUrlQuery != null && pageUrlQuery.equals(query)))
				{	
					ret = i;
				}		
			 }		
		}	
		return ret;
	}

	public String titleForPageNumber(int pageNumber)
	{
		if(pageNumber >= numberOfPages())
			return null;

		AtomEntry anEntry = (AtomEntry)entries.get(pageNumber);
		return anEntry.title();
	}

	public String summaryForPageNumber(int pageNumber)
	{
		if(pageNumber >= numberOfPages())
			return null;
		
		AtomEntry anEntry = (AtomEntry)entries.get(pageNumber);
		return anEntry.summary();
	}

	public String authorForPageNumber(int pageNumber)
	{
		if(pageNumber >= numberOfPages())
			return null;

		AtomEntry anEntry = (AtomEntry)entries.get(pageNumber);
		return anEntry.author();
	}

	public Date dateForPageNumber(int pageNumber)
	{
		if(pageNumber >= numberOfPages())
			return null;

		AtomEntry anEntry = (AtomEntry)entries.get(pageNumber);
		// Falls back to the updated date when there is no published date.
		Date aDate = anEntry.publishedDate();
		if(aDate == null)
		{
			aDate = anEntry.updatedDate();
		}
		return aDate;
	}

	public String sectionForPageNumber(int pageNumber)
	{
		if(pageNumber >= numberOfPages())
			return null;

		AtomEntry anEntry = (AtomEntry)entries.get(pageNumber);
		return  anEntry.categoryWithScheme(sectionScheme);
	}

	public URL externalURLForPageNumber(int pageNumber)
	{
		if(pageNumber >= numberOfPages())
			return null;

		AtomEntry anEntry = (AtomEntry)entries.get(pageNumber);
		// The external URL is the entry's bookmark link.
		return anEntry.urlFromQuery("atom:link[@rel='bookmark']/@href");
	}
	
	public String uniqueIdForPageNumber(int pageNumber)
	{
		if(pageNumber >= numberOfPages())
			return null;
		
		AtomEntry anEntry = (AtomEntry)entries.get(pageNumber);
		return anEntry.uniqueId();
	}

	public String pageTypeForPageNumber(int pageNumber)
	{
		if(pageNumber >= numberOfPages())
			return null;
		
		AtomEntry anEntry = (AtomEntry)entries.get(pageNumber);
		return anEntry.categoryWithScheme(pageTypeScheme);		
	}

	public Dictionary propertiesForPageNumber(int pageNumber)
	{
		if(pageNumber >= numberOfPages())
			return null;
				
		AtomEntry anEntry = (AtomEntry)entries.get(pageNumber);
		// Builds a map from scheme to the list of terms in that scheme. Categories without a
		// scheme are skipped, and a missing term becomes "". Two categories in scheme S with terms
		// a and b give {S: [a, b]}.
		ArrayList categories = anEntry.attributesForNodeFromQuery("atom:category");
		Dictionary properties = null;
		if(categories != null)
		{
			properties = new Dictionary();
			Dictionary aCategory;
			String scheme, term;
			int c = categories.size();
			ArrayList terms;
			for(int i = 0; i < c; i++)
			{
				aCategory = (Dictionary)categories.get(i);
				scheme = (String)aCategory.objectForKey("scheme");
				term = (String)aCategory.objectForKey("term");
				if(term == null)
					term = "";
				if(scheme != null)
				{
					terms = (ArrayList)properties.objectForKey(scheme);
					if(terms != null)
					{
						terms.add(term);
					}
					else
					{
						// Wrapped in a new ArrayList because Arrays.asList returns a fixed-size
						// list, and a later add to it would throw.
						terms = new ArrayList(Arrays.asList(new String[] {term}));
					}
					properties.setObject(terms, scheme);
				}
			}
		}

		return properties;
	}

	public ArrayList propertiesForPageNumber(int pageNumber, String categoryScheme)
	{
		if(pageNumber >= numberOfPages())
			return null;
		
		AtomEntry anEntry = (AtomEntry)entries.get(pageNumber);
		return anEntry.categoriesWithScheme(categoryScheme);
	}

	public Dictionary relatedLinksForPageNumber(int pageNumber)
	{
		Dictionary links = null;
		if(pageNumber >= numberOfPages())
			return links;

		AtomEntry anEntry = (AtomEntry)entries.get(pageNumber);
		// Groups the entry's links by rel. Each href is resolved against the feed base URL, and
		// links with no rel or no resolvable URL are skipped.
		ArrayList linkAttributes = anEntry.attributesForNodeFromQuery("atom:link");

		if(linkAttributes != null)
			{
			String rel = null, href = null;
			ArrayList linkArray = null;
			Dictionary dict;
			URL anURL;
			
			int c = linkAttributes.size();
			for(int i = 0; i < c; i++)
			{
				dict = (Dictionary)linkAttributes.get(i);
				rel = (String)dict.objectForKey("rel");
				if(rel == null)
					continue;
				href = (String)dict.objectForKey("href");
				anURL = URLUtils.URLWithString(href, anEntry.feed().baseURL());
				if(anURL != null)
				{
					// Created lazily, so the method returns null when the entry has no usable
					// links.
					if(links == null)
						links = new Dictionary();
					
					linkArray = (ArrayList)links.objectForKey(rel);
					if(linkArray == null)
					{
						linkArray = new ArrayList();
						links.setObject(linkArray, rel);
					}

					linkArray.add(anURL);
				}
			}
		}

		return links;
	}

	public URL linkForPageNumber(int pageNumber, String aRel)
	{
		if(pageNumber >= numberOfPages())
			return null;

		AtomEntry anEntry = entryForPageNumber(pageNumber);

		// aRel is placed directly inside the query string.
		return anEntry.urlFromQuery("atom:link[@rel='" + aRel + "']/@href");
	}

	public ArrayList<URL> linksForPageNumber(int pageNumber, String aRel)
	{
		if(pageNumber >= numberOfPages())
			return null;
		// Stays null unless at least one matching link resolves to a URL.
		ArrayList<URL> links = null;
		AtomEntry anEntry = (AtomEntry)entries.get(pageNumber);
		ArrayList linkAttributes = anEntry.attributesForNodeFromQuery("atom:link[@rel='" + aRel + "']");
		if(linkAttributes != null)
		{
			Dictionary dict;
			URL anURL;
			int c = linkAttributes.size();
			for(int i = 0; i < c; i++)
			{
				dict = (Dictionary)linkAttributes.get(i);
				anURL = URLUtils.URLWithString((String)dict.objectForKey("href"), anEntry.feed().baseURL());
				if(anURL != null)
				{
					if(links == null)
					{
						links = new ArrayList<URL>();
					}
					links.add(anURL);
				}
			}
		}

		return links;
	}	

	public AtomEntry entryForPageNumber(int pageNumber)
	{
		if(pageNumber >= numberOfPages())
			return null;
		return (AtomEntry)entries.get(pageNumber);
	}
	
	/**
	 * Returns the object without creating the lists or schemes, so initWithFeed or one of its
	 * callers must run before any getter.
	 */
	protected /*instancetype*/ Object init()
	{
        return this;
	}


}
