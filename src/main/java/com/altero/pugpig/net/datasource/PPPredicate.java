/*
 * Builds Predicate<Dictionary> filters over page property dictionaries. Each builder collects a
 * Dictionary that maps property names to lists of distinct required values through addPredicate.
 * The values come from one of three sources: the "Default Predicate" config entry, a
 * comma-separated command string, or the default-category properties of one page.
 * pugpigPredicateTemplate then wraps that map in a test.
 */
package com.altero.pugpig.net.datasource;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Predicate;

import java.util.ArrayList;

public class PPPredicate 
{
    /**
     * A properties dictionary passes only if, for each name, every non-null required value is
     * present, with names looked up case-insensitively. A value is present when it equals a scalar
     * property or is contained in a list property. E.g. {section:[news,sport]} passes a page whose
     * section is the list [news, sport, travel] but fails one whose section is the string news. An
     * empty map passes everything.
     */
    private static Predicate<Dictionary> pugpigPredicateTemplate(final Dictionary dictionary)
    {
        return new Predicate<Dictionary>() 
        {
            @Override
            public boolean test(Dictionary properties)
            {
                for (String name: dictionary.allKeys()) 
                {
                    ArrayList predicateProperties = (ArrayList) dictionary.objectForKey(name);
                    Object fullProperty = properties.objectForCaseInsensitiveStringKey(name);

                    for(Object value: predicateProperties)
                        if (value == null)
                        {/* Empty */}
                        else if (fullProperty == null)
                            return false;
                        else if (fullProperty instanceof ArrayList)
                        {
                            if (!((ArrayList)fullProperty).contains(value))
                                return false;
                        }
                        else if (!fullProperty.equals(value))
                            return false;
                }

                return true;
            }
        };
    }

    private static Dictionary defaultPredicatePropertiesForDocument(Document document) 
    {
        return PPConfig.sharedConfig().dictionaryForKey("Default Predicate");
    }

    public static Predicate<Dictionary> defaultPredicateForDocument(Document document)
    {
        Dictionary predicateProperties = defaultPredicatePropertiesForDocument(document);

        Dictionary predicate = new Dictionary();
        // Each config entry must hold a list; its values are deduplicated into the predicate.
        for (String propertyName: predicateProperties.allKeys())
            for (Object content: (ArrayList) predicateProperties.objectForKey(propertyName))
                addPredicate(predicate, propertyName, content);

        return pugpigPredicateTemplate(predicate);
    }

    public static Predicate<Dictionary> predicateWithPugpigPredicateCommandString(String predicateString)
    {
        Dictionary predicate = new Dictionary();

        // The format is name#value pairs joined by commas, e.g. "section#news,section#sport" gives
        // {section:[news,sport]}. The split limit of 2 keeps any further '#' inside the value.
        String[] serialisedPredicates = predicateString.split(",");
        for (String serialisedPredicate : serialisedPredicates) 
        {
            String[] components = serialisedPredicate.split("#", 2);

            String predicateProperty = components.length > 0 ? components[0] : null;
            String predicateValue = components.length > 1 ? components[1] : null;

            addPredicate(predicate, predicateProperty, predicateValue);
        }

        return pugpigPredicateTemplate(predicate);
    }

    public static Predicate<Dictionary> predicateForPageWithDefaultCategoriesFromDocument(
            PPUniquePageToken uniqueToken, Document document)
    {
        Dictionary predicate = new Dictionary();
        DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource)document.dataSource();
        int pageNumber = PPUniquePageToken.pageNumberForUniquePageToken(uniqueToken, dataSource);
        Dictionary predicateProperties = defaultPredicatePropertiesForDocument(document);

        for (String propertyName : predicateProperties.allKeys()) 
        {
            // Names come from the default config and values from this page, so the predicate
            // matches pages that carry at least all of this page's values for those names.
            ArrayList pageProperties = dataSource.propertiesForPageNumber(pageNumber, propertyName);
            if (pageProperties != null)
                for (Object value : pageProperties)
                    addPredicate(predicate, propertyName, value);
        }

        // If there are no matching categories put forward the page itself.
        if (predicate.count() == 0)
            addPredicate(predicate, "PPUniquePageToken", uniqueToken);

        return pugpigPredicateTemplate(predicate);
    }

    private static void addPredicate(Dictionary predicate, String name, Object value)
    {
        // Keeps at most one copy of each value per name, compared with equals. The list is stored
        // back so that a newly created one is kept.
        ArrayList values = (ArrayList) predicate.objectForKey(name);

        if (values == null)
            values = new ArrayList();

        if (!values.contains(value))
            values.add(value);

        predicate.setObject(values, name);
    }
}
