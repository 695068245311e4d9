/*
 * Serves page metadata from a list of dictionaries, one per page, keyed by the string constants
 * declared here. Most getters go through objectForPageNumber and cast the stored value. The static
 * pageDictionaryForPageNumber works the other way: it reads every getter of any extended data
 * source and builds one such dictionary, leaving out null values. A list built that way can back
 * this class, so absent fields read back as null.
 */
package com.altero.pugpig.datasource;

import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class DictionaryDataSource implements DocumentExtendedDataSource
{
 /**
  * Must be set through initWithDictionaries before any other call, since numberOfPages reads it.
  */
 protected ArrayList<Dictionary> pages;

	public DictionaryDataSource initWithDictionaries(ArrayList<Dictionary> anArray)
	{
		pages = anArray;
        return this;
	}
	
	public int numberOfPages()
	{
		return pages.size();
	}

	public URL urlForPageNumber(int pageNumber)
	{
		return ((URL)objectForPageNumber(pageNumber, DictionaryDataSource.URL));
	}

	/**
	 * Matches on the path alone, ignoring the query and case-sensitive. Every page dictionary must
	 * hold a URL, since getPath is called on the stored value.
	 */
	public int pageNumberForURL(URL anURL)
	{
		String filePath = anURL.getPath();

		URL pageURL;		
		int ret = -1;
		for(int i = 0; ret == -1 && i < pages.size(); i++)
		{
			pageURL = (URL)pages.get(i).objectForKey(DictionaryDataSource.URL);
			if(filePath.equals(pageURL.getPath()))
				ret = i;
		}
		return ret;
	}

	public String titleForPageNumber(int pageNumber)
	{
		return (String)objectForPageNumber(pageNumber, DictionaryDataSource.Title);
	}

	public String summaryForPageNumber(int pageNumber)
	{
		return (String)objectForPageNumber(pageNumber, DictionaryDataSource.Summary);
	}

	public String authorForPageNumber(int pageNumber)
	{
		return (String)objectForPageNumber(pageNumber, DictionaryDataSource.Author);
	}

	public Date dateForPageNumber(int pageNumber)
	{
		return (Date)objectForPageNumber(pageNumber, DictionaryDataSource.Date);
	}

	public String sectionForPageNumber(int pageNumber)
	{
		return (String)objectForPageNumber(pageNumber, DictionaryDataSource.Section);
	}

	public URL externalURLForPageNumber(int pageNumber)
	{
		return (URL)objectForPageNumber(pageNumber, DictionaryDataSource.ExternalURL);
	}

	public String uniqueIdForPageNumber(int pageNumber)
	{
		return (String)objectForPageNumber(pageNumber, DictionaryDataSource.UniqueId);
	}

	public String pageTypeForPageNumber(int pageNumber)
	{
		return (String)objectForPageNumber(pageNumber, DictionaryDataSource.PageType);
	}

	public Dictionary propertiesForPageNumber(int pageNumber)
	{
		return (Dictionary)objectForPageNumber(pageNumber, DictionaryDataSource.Properties);
	}

	/**
	 * Expects the Properties dictionary to map each scheme to a list of terms, the shape
	 * AtomFeedDataSource builds.
	 */
	public ArrayList propertiesForPageNumber(int pageNumber, String categoryScheme)
	{
		ArrayList val = null;
		Dictionary properties = propertiesForPageNumber(pageNumber);
		if(properties != null)
			val = (ArrayList)properties.objectForKey(categoryScheme);
		return val;
	}

	public Dictionary relatedLinksForPageNumber(int pageNumber)
	{
		return (Dictionary)objectForPageNumber(pageNumber, DictionaryDataSource.Links);
	}

	/**
	 * Returns the first URL for the rel, or null when the list is missing or empty.
	 */
	public URL linkForPageNumber(int pageNumber, String aRel)
	{
		URL val = null;
		ArrayList list = linksForPageNumber(pageNumber, aRel);
		if(list != null && list.size() > 0)
			val = (URL)list.get(0);
		return val;
	}
	
	public ArrayList<URL> linksForPageNumber(int pageNumber, String aRel)
	{
		ArrayList<URL> list = null;	
		Dictionary dict = relatedLinksForPageNumber(pageNumber);
		if(dict != null)
		{
			Object val = dict.objectForKey(aRel);
			if(val != null)
			{
				// A Links entry may hold a single URL or a list. A single URL is wrapped in a new
				// one-element list so that callers always get a list.
				if(val instanceof URL)
				{
					URL url = (URL)val;
					list = new ArrayList<URL>(Arrays.asList(new URL[] {url}));
				}
				else
				{
					list = (ArrayList<URL>)val;
				}
			}			
		}
		return list;

	}

	public Object objectForPageNumber(int aPageNumber, String aKey)
	{
		// Only the upper bound is checked. Past the end it returns null rather than throwing.
		if(aPageNumber >= numberOfPages())
			return null;
		return pages.get(aPageNumber).objectForKey(aKey);
	}
	
	protected DictionaryDataSource init()
	{
        return this;
	}

    /**
     * Key names for the page dictionaries. Manifest has no getter and is read only by
     * pageDictionaryForPageNumber.
     */
    static public final String URL = "URL";
    static public final String Title = "Title";
    static public final String Summary = "Summary";
    static public final String Author = "Author";
    static public final String Date = "Date";
    static public final String Section = "Section";
    static public final String ExternalURL = "ExternalURL";
    static public final String UniqueId = "UniqueId";
    static public final String PageType = "PageType";
    static public final String Properties = "Properties";
    static public final String Links = "Links";
    static public final String Manifest = "Manifest";

    /**
     * The data source must implement DocumentExtendedDataSource or the cast throws. Each non-null
     * getter result is stored under its key. The Manifest key is filled only for
     * AtomFeedDataSource or DictionaryDataSource, including subclasses because isAssignableFrom is
     * used. Any other source, such as a filtered one, gets no manifest.
     */
    static public Dictionary pageDictionaryForPageNumber(int p, DocumentDataSource dataSource) {
        DocumentExtendedDataSource eDataSource = (DocumentExtendedDataSource) dataSource;
        Dictionary dictionary = new Dictionary();

        URL url = eDataSource.urlForPageNumber(p);
        if (url != null) dictionary.setObject(url, DictionaryDataSource.URL);

        String title = eDataSource.titleForPageNumber(p);
        if (title != null) dictionary.setObject(title, DictionaryDataSource.Title);

        String summary = eDataSource.summaryForPageNumber(p);
        if (summary != null) dictionary.setObject(summary, DictionaryDataSource.Summary);

        String author = eDataSource.authorForPageNumber(p);
        if (author != null) dictionary.setObject(author, DictionaryDataSource.Author);

        Date date = eDataSource.dateForPageNumber(p);
        if (date != null) dictionary.setObject(date, DictionaryDataSource.Date);

        String section = eDataSource.sectionForPageNumber(p);
        if (section != null) dictionary.setObject(section, DictionaryDataSource.Section);

        URL externalURL = eDataSource.externalURLForPageNumber(p);
        if (externalURL != null) dictionary.setObject(externalURL, DictionaryDataSource.ExternalURL);

        String uniqueId = eDataSource.uniqueIdForPageNumber(p);
        if (uniqueId != null) dictionary.setObject(uniqueId, DictionaryDataSource.UniqueId);

        String pageType = eDataSource.pageTypeForPageNumber(p);
        if (pageType != null) dictionary.setObject(pageType, DictionaryDataSource.PageType);

        Dictionary properties = eDataSource.propertiesForPageNumber(p);
        if (properties != null) dictionary.setObject(properties, DictionaryDataSource.Properties);

        Dictionary relatedLinks = eDataSource.relatedLinksForPageNumber(p);
        if (relatedLinks != null) dictionary.setObject(relatedLinks, DictionaryDataSource.Links);

		URL manifestURL = null;
		if (AtomFeedDataSource.class.isAssignableFrom(eDataSource.getClass())) {
			// Reads the cache-manifest link from the page's Atom entry.
			manifestURL = ((AtomFeedDataSource) eDataSource).entryForPageNumber(p).relatedLinkOfType("text/cache-manifest");
		} else if (DictionaryDataSource.class.isAssignableFrom(eDataSource.getClass())) {
			manifestURL = (URL) ((DictionaryDataSource) eDataSource).objectForPageNumber(p, DictionaryDataSource.Manifest);
		}

		if (manifestURL != null) {
			dictionary.setObject(manifestURL, DictionaryDataSource.Manifest);
		}

        return dictionary;
    }
}
