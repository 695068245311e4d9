/*
 * Checks the utility classes directly under Robolectric. Each test builds values and calls
 * Dictionary, XMLDOMParser and its feed subclasses, URLUtils, PPStringUtils, NotificationCenter or
 * UserDefaults, then checks both results and error paths. Files go in a TemporaryFolder that JUnit
 * clears after each test. Tests share nothing but the preferences behind UserDefaults and the
 * static NotificationCenter, whose observer is removed in finally; the XML tests all read the one
 * FEED string, which declares Atom, dcterms, app and tombstone namespaces.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.container.OPDSEntry;
import com.altero.pugpig.container.OPDSFeed;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Node;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The utility layer (Dictionary, XMLDOMParser, URLUtils, PPStringUtils, NotificationCenter,
 * UserDefaults) as the app's code calls it. One class, so one JVM start; the app's process start (Application.initialise,
 * AppDelegate.init: preferences, URL stream handlers) runs before each test.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilLayerTest {

    /**
     * JUnit makes a fresh folder before each test and deletes it afterwards, so file names never
     * clash between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // ---- Dictionary

    /** Job: header fields, bundle and promo state are kept in dictionary files (PugpigURLCache, PPDynamicBundleManager). */
    @Test
    public void dictionaryFileRoundTripKeepsLongDateUrlAndNestedDictionary() throws Exception {
        // The non-zero milliseconds show that the file round trip keeps full precision.
        Date date = new Date(1709251200123L);
        // Arguments go value then key: "text/html" under Content-Type and 3 under count, as the
        // reads below confirm.
        Dictionary nested = Dictionary.withObjectsAndKeys("text/html", "Content-Type", 3, "count");
        Dictionary d = new Dictionary();
        d.setObject(1234567890123L, "size");
        d.setObject(date, "modified");
        d.setObject(new URL("http://127.0.0.1:8089/opds.xml?x=1"), "source");
        // A custom-scheme URL stored with setURLString reads back as a URL whose host is the
        // command name.
        d.setURLString(URLUtils.URLWithString("pugpig://pugpigPredicate?url=a"), "command");
        d.setObject(nested, "headers");
        d.setObject(new ArrayList<>(Arrays.asList("a", "b")), "list");
        d.setBool(true, "flag");
        d.setFloat(1.5f, "ratio");

        // writeToFile reports success as true; the same path is reused for the second write below.
        String path = new File(tmp.getRoot(), "headers.plist").getPath();
        assertTrue(d.writeToFile(path));
        Dictionary back = Dictionary.withContentsOfFile(path);

        assertNotNull(back);
        // Whole-dictionary equality first, then each value's type: the Long stays a Long and is
        // not narrowed, and the Date, URL and nested Dictionary come back as themselves.
        assertEquals(d, back);
        assertEquals(Long.valueOf(1234567890123L), (Long) back.objectForKey("size"));
        assertEquals(date, (Date) back.objectForKey("modified"));
        assertEquals("http://127.0.0.1:8089/opds.xml?x=1", ((URL) back.objectForKey("source")).toExternalForm());
        assertEquals("pugpigPredicate", ((URL) back.objectForKey("command")).getHost());
        Dictionary backNested = (Dictionary) back.objectForKey("headers");
        assertEquals("text/html", backNested.stringForKey("Content-Type"));
        assertEquals(3, backNested.integerForKey("count"));
        assertTrue(back.boolForKey("flag"));
        assertEquals(1.5f, back.floatForKey("ratio"), 0f);

        // A second write replaces the file's content.
        Dictionary other = Dictionary.withObject("v", "k");
        // The same path is rewritten, and the file then holds only the new entry, with no merge
        // with the old one.
        assertTrue(other.writeToFile(path));
        assertEquals(other, Dictionary.withContentsOfFile(path));
    }

    /** Missing, unreadable and foreign files read as null (KGAnalyticsHelper relies on it); bad paths do not write. */
    @Test
    public void dictionaryFileErrorPathsGiveNullOrFalse() throws Exception {
        File dir = tmp.getRoot();
        // A missing file, a directory and a null path all give null rather than an exception.
        assertNull(Dictionary.withContentsOfFile(new File(dir, "missing.plist").getPath()));
        assertNull(Dictionary.withContentsOfFile(dir.getPath()));
        assertNull(Dictionary.withContentsOfFile(null));

        File garbage = new File(dir, "garbage.plist");
        try (FileOutputStream out = new FileOutputStream(garbage)) {
            // XML plist text, though it holds an empty dict, reads as null.
            out.write("<plist><dict/></plist>".getBytes(StandardCharsets.UTF_8));
        }
        assertNull(Dictionary.withContentsOfFile(garbage.getPath()));

        File list = new File(dir, "list.ser");
        // A readable Java object stream holding the wrong type also reads as null.
        assertTrue(writeSerialized(new ArrayList<>(Arrays.asList("x")), list));
        assertNull(Dictionary.withContentsOfFile(list.getPath()));

        Dictionary d = Dictionary.withObject("v", "k");
        // Writing into directories that do not exist returns false, so parents are not created; a
        // null path is refused the same way.
        assertFalse(d.writeToFile(new File(dir, "no/such/dir/h.plist").getPath()));
        assertFalse(d.writeToFile(null));
    }

    /**
     * Writes one object with Java serialisation and reports whether the file now exists.
     */
    private static boolean writeSerialized(Object o, File f) throws Exception {
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(new FileOutputStream(f))) {
            out.writeObject(o);
        }
        return f.isFile();
    }

    /** Typed getters convert Number and String values; missing keys give 0/false/null; keys/map semantics callers rely on. */
    @Test
    public void dictionaryTypedGettersConvertAndMissingKeysGiveZero() {
        // Arguments go value then key: "12.7" under s, 2L under l, "yes" under y, and so on.
        Dictionary d = Dictionary.withObjectsAndKeys("12.7", "s", 2L, "l", "yes", "y", "0", "zero", "no", "no", "TRUE", "t");
        // The string "12.7" gives 12 as an int, with the fraction dropped, and 12.7 as a float.
        assertEquals(12, d.integerForKey("s"));
        assertEquals(12.7f, d.floatForKey("s"), 1e-6f);
        assertEquals(2, d.integerForKey("l"));
        // The number 2 reads true; "yes" and "TRUE" read true whatever their case, while "0" and
        // "no" read false.
        assertTrue(d.boolForKey("l"));
        assertTrue(d.boolForKey("y"));
        assertTrue(d.boolForKey("t"));
        assertFalse(d.boolForKey("zero"));
        assertFalse(d.boolForKey("no"));
        assertEquals("2", d.stringForKey("l"));
        // A string that is not a number, such as "no", gives 0.
        assertEquals(0, d.integerForKey("no"));

        // Missing keys (KGAnalyticsHelper relies on 0).
        assertNull(d.objectForKey("missing"));
        assertNull(d.stringForKey("missing"));
        assertEquals(0, d.integerForKey("missing"));
        assertEquals(0f, d.floatForKey("missing"), 0f);
        assertFalse(d.boolForKey("missing"));

        // Null value removes and does not throw (Observable); case-insensitive lookup (PPPredicate).
        d.setObject(null, "s");
        assertNull(d.objectForKey("s"));
        // Key "Y" finds the value stored under "y".
        assertEquals("yes", d.objectForCaseInsensitiveStringKey("Y"));
        assertNull(d.objectForCaseInsensitiveStringKey("absent"));

        // allKeys is a copy (AppDelegate removes while looping); map() writes through (SimpleAnalytics).
        for (String key : d.allKeys())
            d.removeObjectForKey(key);
        assertEquals(0, d.count());
        // The map returned is the backing store, so a put on it is seen by objectForKey.
        d.map().put("m", "v");
        assertEquals("v", d.objectForKey("m"));
        Dictionary more = Dictionary.withObject("w", "n");
        // One entry already in d plus one from more gives 2.
        d.addEntriesFromDictionary(more);
        assertEquals(2, d.count());
    }

    // ---- XMLDOMParser

    private static final String FEED =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:dcterms=\"http://purl.org/dc/terms/\"\n"
            + "      xmlns:app=\"http://www.w3.org/2007/app\" xmlns:at=\"http://purl.org/atompub/tombstones/1.0\">\n"
            + "  <id>urn:feed</id><title>Editions</title>\n"
            + "  <link rel=\"http://type.pugpig.com/things/promos\" href=\"promos/feed.xml\" dcterms:modified=\"2024-03-05T10:20:30+01:00\"/>\n"
            + "  <entry>\n"
            + "    <id>urn:ed:2</id><title>Edition 2</title><author><name>Desk</name></author>\n"
            + "    <updated>2024-02-01T00:00:00Z</updated>\n"
            + "    <dcterms:issued>2024-02-01T08:30:00.25Z</dcterms:issued>\n"
            + "    <terms:valid xmlns:terms=\"http://purl.org/dc/terms/\">2025-01-01</terms:valid>\n"
            + "    <app:control><app:draft>YES</app:draft></app:control>\n"
            + "    <category scheme=\"http://schema.pugpig.com/attributes\" term=\"private\"/>\n"
            + "    <category term=\"news\"/>\n"
            + "    <link rel=\"http://opds-spec.org/image\" type=\"image/png\" href=\"ed2/cover.png\"/>\n"
            + "    <link rel=\"http://opds-spec.org/acquisition\" type=\"application/atom+xml\" href=\"../other/ed2.xml\"/>\n"
            + "    <link href=\"http://example.com/ed2.html\"/>\n"
            + "  </entry>\n"
            + "  <at:deleted-entry ref=\"urn:ed:1\" when=\"2024-01-15T12:00:00-0500\"/>\n"
            + "  <entry><id>urn:ed:3</id><title>Edition 3</title></entry>\n"
            + "</feed>\n";

    /** Job: the edition list. DocumentManager builds an OPDSFeed from the fetched bytes and sets the base URL. */
    @Test
    public void opdsFeedReadsEditionsThroughDctermsAndAppQueries() throws Exception {
        // Relative links resolve only against a base URL, which setBaseURL supplies for the link
        // getters below.
        OPDSFeed feed = new OPDSFeed(FEED.getBytes(StandardCharsets.UTF_8));
        feed.setBaseURL(new URL("http://127.0.0.1:8089/feeds/opds.xml"));

        // The tombstone counts as an entry, sitting between the two editions at index 1.
        assertEquals(3, feed.numberOfEntries());
        OPDSEntry e = feed.entryAtIndex(0);
        assertEquals("Edition 2", e.title());
        assertEquals("Desk", e.author());
        assertEquals("urn:ed:2", e.uniqueId());
        // dcterms:issued carries .25 s, so it equals the whole-second time plus 250 ms.
        assertEquals(XMLDOMParser.dateFromString("2024-02-01T08:30:00Z").getTime() + 250, e.issuedDate().getTime());
        assertEquals(1735689600000L, e.validityDate().getTime()); // another prefix, same namespace; bare date is UTC
        // app:draft holds YES.
        assertTrue(e.draft());
        // Resolved against the base: from /feeds/, ../other/ed2.xml climbs to /other/ed2.xml.
        assertEquals("http://127.0.0.1:8089/other/ed2.xml", e.acquisitionLink().toExternalForm());
        assertEquals("http://127.0.0.1:8089/other/ed2.xml", e.acquisitionLinkOfType("application/atom+xml").toExternalForm());
        // No acquisition link of that type gives null.
        assertNull(e.acquisitionLinkOfType("application/pdf"));
        // The relative cover path resolves under /feeds/.
        assertEquals("http://127.0.0.1:8089/feeds/ed2/cover.png", e.imageLink().toExternalForm());
        // A link with no rel is the alternate link, as in Atom.
        assertEquals("http://example.com/ed2.html", e.alternateLink().toExternalForm());
        assertEquals("private", e.categoryWithScheme("http://schema.pugpig.com/attributes"));
        // Terms listed in document order, whether or not they have a scheme.
        assertEquals(Arrays.asList("private", "news"), e.categories());

        AtomEntry tomb = feed.entryAtIndex(1);
        assertTrue(tomb.deletedEntry());
        assertEquals("urn:ed:1", tomb.deletedUniqueId());
        // The -0500 offset is added to reach UTC: 12:00 local becomes 17:00 Z.
        assertEquals(XMLDOMParser.dateFromString("2024-01-15T17:00:00Z"), tomb.deletedDate());

        OPDSEntry plain = feed.entryAtIndex(2);
        assertFalse(plain.draft());
        // Without these elements an entry reads as not draft with no issued date, and categories
        // gives null, not an empty list.
        assertNull(plain.issuedDate());
        assertNull(plain.categories());

        // PromoSlotsManager's feed-level queries (attribute with the dcterms prefix).
        assertEquals("http://127.0.0.1:8089/feeds/promos/feed.xml",
                feed.urlFromQuery("//atom:link[@rel='http://type.pugpig.com/things/promos']/@href").toExternalForm());
        // The +01:00 offset is subtracted: 10:20:30 becomes 09:20:30 Z.
        assertEquals(XMLDOMParser.dateFromString("2024-03-05T09:20:30Z"),
                feed.dateFromQuery("//atom:link[@rel='http://type.pugpig.com/things/promos']/@dcterms:modified"));

        // A plain AtomFeed (edition feeds, search results) registers no dcterms/app itself.
        AtomFeed atom = new AtomFeed(FEED.getBytes(StandardCharsets.UTF_8));
        // The entry's terms: prefix declares its own namespace, so the validity date still reads;
        // the app: query is evaluated with the entry node as context.
        assertEquals(1735689600000L, atom.entryAtIndex(0).validityDate().getTime());
        assertEquals("YES", atom.stringFromQuery("app:control/app:draft", atom.entryAtIndex(0).node()));
    }

    /** Bad XML, no data, bad queries and no match give null, never an exception; DTDs are not fetched; dictionaryFromQuery. */
    @Test
    public void xmlParserErrorPathsAndDictionaryQuery() throws Exception {
        // An unclosed entry makes the XML invalid: zero entries and null from queries, with no
        // exception.
        AtomFeed bad = new AtomFeed("<feed><entry></feed>".getBytes(StandardCharsets.UTF_8));
        assertEquals(0, bad.numberOfEntries());
        assertNull(bad.stringFromQuery("/atom:feed/atom:title"));
        assertNull(bad.nodesFromQuery("//*"));
        // Null bytes and a missing file both give an empty feed.
        assertEquals(0, new AtomFeed((byte[]) null).numberOfEntries());
        assertEquals(0, new AtomFeed(new File(tmp.getRoot(), "missing.xml").getPath()).numberOfEntries());

        // The DOCTYPE names a DTD on a port where nothing answers; the queries below still work,
        // so parsing does not depend on fetching it.
        XMLDOMParser p = new XMLDOMParser((
                "<?xml version=\"1.0\"?>\n"
                + "<!DOCTYPE credentials PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://127.0.0.1:1/none.dtd\">\n"
                + "<credentials><header name=\"X-Token\">abc</header><header name=\"X-User\">u1</header>"
                + "<link>rel/x.html</link><when>not a date</when></credentials>").getBytes(StandardCharsets.UTF_8));
        // Each matched node becomes one entry, keyed by its @name attribute, with the node's text
        // as the value.
        Dictionary headers = p.dictionaryFromQuery("/credentials/header", "@name");
        assertEquals(2, headers.count());
        assertEquals("abc", headers.objectForKey("X-Token"));
        assertEquals("u1", headers.objectForKey("X-User"));
        // No match gives an empty dictionary, not null.
        assertEquals(0, p.dictionaryFromQuery("/credentials/none", "@name").count());

        assertNull(p.stringFromQuery("/credentials/missing"));
        assertEquals(0, p.nodesFromQuery("/credentials/missing").length);
        // A malformed XPath and an unbound prefix both give null.
        assertNull(p.stringFromQuery("/credentials[["));
        assertNull(p.stringFromQuery("/nope:credentials"));
        // Text that does not parse as a date gives null.
        assertNull(p.dateFromQuery("/credentials/when"));
        assertNull(p.urlFromQuery("/credentials/link")); // relative with no base URL
        p.setBaseURL(new URL("http://h/base/doc.xml"));
        // With a base set, the relative text resolves against the base's directory, /base/.
        assertEquals("http://h/base/rel/x.html", p.urlFromQuery("/credentials/link").toExternalForm());
        // XPath indexes from 1, so header[2] is the second header.
        Node header = p.nodeFromQuery("/credentials/header[2]");
        // Evaluated with that node as context, so @name reads its own attribute.
        assertEquals("X-User", p.stringFromQuery("@name", header));

        // Month 13 is out of range, so the result is null, as it is for a null string.
        assertNull(XMLDOMParser.dateFromString("2024-13"));
        assertNull(XMLDOMParser.dateFromString(null));
    }

    // ---- URLUtils

    /** Resolution, path helpers, query parameters, decoding and malformed input. */
    @Test
    public void urlUtilsResolveAndReadQueries() throws Exception {
        // Malformed input gives null; app schemes registered at the app's start parse.
        assertNull(URLUtils.URLWithString(null));
        assertNull(URLUtils.URLWithString(""));
        assertNull(URLUtils.URLWithString("no scheme here"));
        assertNull(URLUtils.URLWithString("nosuchscheme://x"));
        assertNotNull(URLUtils.URLWithString("http:///"));
        // Each scheme parses because the app's start registered handlers for the app schemes.
        for (String s : new String[]{"pugpig://open", "tel:+441234", "internal-http://h/p", "external-https://h/p", "mailto:a@b.c"})
            assertNotNull(s, URLUtils.URLWithString(s));

        URL base = new URL("http://h:8089/a/d/e.xml?q=1");
        // Resolved as java.net.URL does it: ../ from /a/d/ reaches /a/, and the base's query is
        // replaced by the new one.
        assertEquals("http://h:8089/a/b/c.html?x=1", URLUtils.URLWithString("../b/c.html?x=1", base).toExternalForm());
        // A leading slash resolves from the host root.
        assertEquals("http://h:8089/root.png", URLUtils.URLWithString("/root.png", base).toExternalForm());
        // An absolute URL ignores the base.
        assertEquals("https://o/p", URLUtils.URLWithString("https://o/p", base).toExternalForm());
        assertNull(URLUtils.URLWithString("nosuchscheme:x", base));
        assertNull(URLUtils.URLWithString(null, base));

        // Drops e.xml but keeps the trailing slash, so relative names resolve inside /a/d/.
        URL dir = URLUtils.URLByDeletingLastPathComponent(new URL("http://h:8089/a/d/e.xml"));
        assertEquals("http://h:8089/a/d/", dir.toExternalForm());
        assertEquals("http://h:8089/a/d/img.png", URLUtils.URLWithString("img.png", dir).toExternalForm());
        // The space in the path reads back unencoded through getPath.
        URL file = URLUtils.fileURLWithPath("/data/my docs/feed.xml");
        assertEquals("/data/my docs/feed.xml", file.getPath());
        assertEquals("/data/my docs/other.json",
                URLUtils.URLByAppendingPathComponent(URLUtils.URLByDeletingLastPathComponent(file), "other.json").getPath());
        // For a directory URL the last component is the directory's name without its slash.
        assertEquals("e.xml", URLUtils.URLLastPathComponent(base));
        assertEquals("d", URLUtils.URLLastPathComponent(dir));
        assertEquals("xml", URLUtils.URLPathExtension(base));
        // Two nulls are equal and one null is not; separately built URLs with the same text, query
        // included, compare equal.
        assertTrue(URLUtils.URLIsEqualToURL(null, null));
        assertFalse(URLUtils.URLIsEqualToURL(base, null));
        assertTrue(URLUtils.URLIsEqualToURL(new URL("http://h:8089/a/d/e.xml?q=1"), base));
        assertFalse(URLUtils.URLIsEqualToURL(dir, base));

        // DocumentViewController's pugpigPredicate command.
        URL command = URLUtils.URLWithString("pugpig://pugpigPredicate?predicate=section%3D%27News%27&url=http%3A%2F%2Fh%2Fp%201.html&flag&");
        // Percent escapes are decoded; "flag" with no = maps to an empty string and the trailing &
        // adds nothing, giving three parameters.
        assertEquals("pugpigPredicate", command.getHost());
        Dictionary params = URLUtils.URLQueryParameters(command);
        assertEquals("section='News'", params.objectForKey("predicate"));
        assertEquals("http://h/p 1.html", params.objectForKey("url"));
        assertEquals("", params.objectForKey("flag"));
        assertEquals(3, params.count());
        // A URL with no query, or a null URL, gives an empty dictionary rather than null.
        assertEquals(0, URLUtils.URLQueryParameters(dir).count());
        assertEquals(0, URLUtils.URLQueryParameters(null).count());

        assertEquals("/latest issues", URLUtils.decode("/latest%20issues"));
        // An invalid escape leaves the input as it was instead of throwing.
        assertEquals("100%zz", URLUtils.decode("100%zz"));
    }

    // ---- PPStringUtils

    /** Property strings as pages, categories and toolbar icons write them. */
    @Test
    public void propertyStringsParseIntoKeysAndValues() {
        // Semicolon, comma and space all separate items; a bare key such as autoopen maps to
        // "yes".
        Dictionary attrs = PPStringUtils.dictionaryFromPugpigPropertyString("autoopen;color=#ff0000, image(thumb) private");
        assertEquals("yes", attrs.objectForKey("autoopen"));
        assertEquals("#ff0000", attrs.objectForKey("color"));
        assertNotNull(attrs.objectForKey("image(thumb)"));
        assertNotNull(attrs.objectForKey("private"));
        // Four items give four entries, including the bare image(thumb) and private.
        assertEquals(4, attrs.count());

        // PPToolbarURLActions strips "openlink(" and ")".
        String icon = "openlink(url=http://h/a?b=c,localisable_string=pugpig_share,icon=ic_share,requirescontent = yes)";
        // Pairs split on commas and each pair on its first =, so the value keeps "b=c"; the spaces
        // around " = " are trimmed from key and value.
        Dictionary link = PPStringUtils.dictionaryFromPugpigPropertyString(icon.substring("openlink(".length(), icon.length() - 1));
        assertEquals("http://h/a?b=c", link.objectForKey("url"));
        assertEquals("pugpig_share", link.objectForKey("localisable_string"));
        assertEquals("ic_share", link.objectForKey("icon"));
        assertEquals("yes", link.objectForKey("requirescontent"));

        // A colon also separates key from value.
        assertEquals("3", PPStringUtils.dictionaryFromPugpigPropertyString("display:3").objectForKey("display"));
        assertEquals(0, PPStringUtils.dictionaryFromPugpigPropertyString("").count());
        // An empty string gives an empty dictionary; null gives null.
        assertNull(PPStringUtils.dictionaryFromPugpigPropertyString(null));
    }

    /** Formatting the screens use: ages and durations, versions, numbers, paths, indexed strings, HTML. */
    @Test
    public void stringFormattingRules() {
        long now = System.currentTimeMillis();
        // Under a minute reads "now"; beyond that whole units show, so 5 min 1 s gives 5m, 3 h
        // gives 3h and 2 d gives 2d. The extra second keeps each value just past its boundary.
        assertEquals("now", PPStringUtils.getShortDurationString(now - 10_000));
        assertEquals("5m", PPStringUtils.getShortDurationString(now - 5 * 60_000 - 1000));
        assertEquals("3h", PPStringUtils.getShortDurationString(now - 3 * 3_600_000L - 1000));
        assertEquals("2d", PPStringUtils.getShortDurationString(now - 2 * 86_400_000L - 1000));
        // Thirty days no longer reads in days.
        String old = PPStringUtils.getShortDurationString(now - 30 * 86_400_000L);
        assertFalse(old, old.endsWith("d"));
        assertEquals("", PPStringUtils.getRelativeStringSince(0)); // never refreshed
        // Five minutes and one second ago reads with a 5 in it; a duration of two hours reads with
        // a 2.
        assertTrue(PPStringUtils.getRelativeStringSince(now - 5 * 60_000 - 1000).contains("5"));
        assertTrue(PPStringUtils.getDurationString(2 * 3_600_000L + 1000).contains("2"));

        // Parts compare as numbers, so 10 beats 9 and 1.10 is later; missing parts count as 0, so
        // 2.0 equals 2 and 1.2 comes before 1.2.1.
        assertTrue(PPStringUtils.versionCompare("1.10", "1.9") > 0);
        assertEquals(0, PPStringUtils.versionCompare("2.0", "2"));
        assertTrue(PPStringUtils.versionCompare("1.2", "1.2.1") < 0);
        // A suffix after equal numbers does not make the version earlier.
        assertTrue(PPStringUtils.versionCompare("3.0.0-beta", "3.0.0") >= 0);

        // Whitespace is trimmed; unparsable input or null gives the supplied default.
        assertEquals(3, PPStringUtils.intFromString(" 3 ", -1));
        assertEquals(-1, PPStringUtils.intFromString("x", -1));
        assertEquals(-1, PPStringUtils.intFromString(null, -1));
        assertEquals(1709251200123L, PPStringUtils.longFromString("1709251200123", 0));
        assertEquals(0, PPStringUtils.longFromString("", 0));

        // Several leading slashes collapse to one, and a single one is left as it is.
        assertEquals("/data/x", PPStringUtils.removeUnwantedLeadingSlashes("///data/x"));
        assertEquals("/data/x", PPStringUtils.removeUnwantedLeadingSlashes("/data/x"));
        // Only a dot in the last component counts: a dotted directory or a dot-leading name is
        // left unchanged.
        assertEquals("a/b", PPStringUtils.stringByRemovingFileExtension("a/b.html"));
        assertEquals("a.d/b", PPStringUtils.stringByRemovingFileExtension("a.d/b"));
        assertEquals("a/.hidden", PPStringUtils.stringByRemovingFileExtension("a/.hidden"));

        // SettingsViewController's indexed titles fall back to the base string.
        assertEquals("General", PPStringUtils.getLocalizedStringIndexed(R.string.pugpig_title_settings, "general"));
        assertEquals("Settings", PPStringUtils.getLocalizedStringIndexed(R.string.pugpig_title_settings, 7));
        assertEquals("Settings", PPStringUtils.get(R.string.pugpig_title_settings));

        // Entity text is treated as HTML and decoded into a CharSequence; plain text with a raw &
        // comes back equal to the input string.
        assertEquals("a & b", PPStringUtils.processIfHTML("a &amp; b").toString());
        assertEquals("a & b", PPStringUtils.processIfHTML("a & b"));
        // Tags are stripped and only their text remains.
        assertEquals("bold", PPStringUtils.processIfHTML("<b>bold</b>").toString());
    }

    // ---- NotificationCenter

    /** Observers that a handler adds while posts are nested (two posts inside one) leave the running posts whole. */
    @Test
    public void observersAddedInNestedPostsLeaveThePostsWhole() {
        // One object observes both names; its handlers post and add observers while deliveries are
        // running.
        Nesting observer = new Nesting();
        NotificationCenter.addObserver(observer, "outer", "outer", null);
        NotificationCenter.addObserver(observer, "inner", "inner", null);
        try {
            // Expected order: outer first, then each of its two inner posts delivered once. The
            // second inner post is unaffected by the observer added during the first, and late
            // receives nothing because no "late" is ever posted.
            NotificationCenter.postNotification("outer", null);
            assertEquals(Arrays.asList("outer", "inner", "inner"), observer.seen);
        } finally {
            // Null name and object remove the observer from every notification, late included, so
            // the static center holds nothing after the test.
            NotificationCenter.removeObserver(observer, null, null);
        }
    }

    /**
     * Public, with public handler methods, because they are registered with the center by method
     * name.
     */
    public static class Nesting {
        final ArrayList<String> seen = new ArrayList<>();

        public void outer(Notification note) {
            seen.add("outer");
            NotificationCenter.postNotification("inner", null);
            NotificationCenter.postNotification("inner", null);
        }

        public void inner(Notification note) {
            seen.add("inner");
            // Adds an observer from inside a delivery, the case that must leave the running post's
            // list whole.
            NotificationCenter.addObserver(this, "late", "late", null);
        }

        public void late(Notification note) {
            seen.add("late");
        }
    }

    // ---- UserDefaults

    /** Job: section order and last-opened dates survive through the app's preferences (TiledTableOfContents, AppDelegate). */
    @Test
    public void userDefaultsStoreListsAndDictionaries() {
        // Each UserDefaults reads and writes the app's preferences, so a second instance sees what
        // the first wrote.
        UserDefaults defaults = new UserDefaults();
        // One value contains a comma, showing that stored lists are not split on commas.
        ArrayList<String> order = new ArrayList<>(Arrays.asList("News", "Arts, Culture", "12"));
        defaults.setObject(order, "PPTiledTableOfContentsProviderSectionOrder-ed1");

        Dictionary dates = new Dictionary();
        dates.setObject(new ArrayList<>(Arrays.asList("1709251200123")), "uuid-1");
        dates.setObject(Dictionary.withObject("v", "k"), "nested");
        defaults.setObject(dates, "PPDocumentLastOpenedDates");
        defaults.setLong(1709251200123L, "lastUpdatedAt");
        defaults.setObject("http://127.0.0.1:8089/opds.xml", "KGActiveEndpoint");
        // Called after the writes and before a second instance reads them back.
        defaults.synchronize();

        // State lives in the preferences, not the instance.
        UserDefaults other = new UserDefaults();
        assertEquals(order, other.stringsForKey("PPTiledTableOfContentsProviderSectionOrder-ed1"));
        Dictionary back = other.dictionaryForKey("PPDocumentLastOpenedDates");
        @SuppressWarnings("unchecked")
        ArrayList<String> list = (ArrayList<String>) back.objectForKey("uuid-1");
        assertEquals(1709251200123L, PPStringUtils.longFromString(list.get(0), 0));
        assertEquals("v", ((Dictionary) back.objectForKey("nested")).objectForKey("k"));
        assertEquals(1709251200123L, other.longForKey("lastUpdatedAt"));
        assertEquals("http://127.0.0.1:8089/opds.xml", other.stringForKey("KGActiveEndpoint"));
        assertTrue(other.keyExists("KGActiveEndpoint"));

        // Missing keys and values of another kind.
        assertNull(other.stringsForKey("none"));
        assertNull(other.dictionaryForKey("none"));
        // A key holding a string reads as null through the dictionary and list getters.
        assertNull(other.dictionaryForKey("KGActiveEndpoint"));
        assertNull(other.stringsForKey("KGActiveEndpoint"));
        assertNull(other.stringForKey("none"));
        // Missing keys give 0, 0f, false or null, and keyExists is false.
        assertEquals(0L, other.longForKey("none"));
        assertEquals(0, other.integerForKey("none"));
        assertEquals(0f, other.floatForKey("none"), 0f);
        assertFalse(other.boolForKey("none"));
        assertFalse(other.keyExists("none"));

        // Removing, by remove() or a null value.
        other.remove("lastUpdatedAt");
        other.setObject(null, "KGActiveEndpoint");
        assertFalse(defaults.keyExists("lastUpdatedAt"));
        assertNull(defaults.stringForKey("KGActiveEndpoint"));

        // Scalars through setObject read back with the typed getters.
        defaults.setObject(Boolean.TRUE, "b");
        defaults.setObject(7, "i");
        defaults.setObject(2.5, "f");
        defaults.setInteger(3, "PPLaunchNumber");
        defaults.setFloat(1.25f, "fontSize");
        assertTrue(other.boolForKey("b"));
        assertEquals(7, other.integerForKey("i"));
        assertEquals(7L, other.longForKey("i"));
        assertEquals(2.5f, other.floatForKey("f"), 0f);
        assertEquals(3, other.integerForKey("PPLaunchNumber"));
        assertEquals(1.25f, other.floatForKey("fontSize"), 0f);
    }
}
