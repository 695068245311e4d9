/*
 * Keeps a single shared list of issues. On first use it loads the list from an index file under
 * the caches directory, and after each change to the list or the reading issue it rewrites the
 * whole index. Each issue's folder is named by StringUtils.MD5DigestString of its name, so the
 * same name always finds the same folder. One semaphore, with a permit per allowed connection, is
 * shared by every issue's download workers. Changing the limit adds or takes permits to match.
 */
package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Semaphore;

/**
 * The issues kept on this device, each with a content folder, persisted across launches. Also
 * limits the number of asset connections open at once across all issues.
 */
public class Library {

    private static Library StaticSharedLibrary;

    protected String libraryPath;
    protected ArrayList<Issue> issues = new ArrayList<Issue>();
    protected Issue currentlyReadingIssue;
    protected int activeConnectionCountLimit = 4;
    /**
     * Starts with 4 permits to match activeConnectionCountLimit; setActiveConnectionCountLimit
     * keeps the two in step.
     */
    protected Semaphore connectionSlots = new Semaphore(4);

    public static synchronized Library sharedLibrary() {
        // Created lazily under the class lock, so concurrent first calls get the same instance.
        if (StaticSharedLibrary == null)
            StaticSharedLibrary = new Library();
        return StaticSharedLibrary;
    }

    Library() {
        libraryPath = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "Library");
        FileManager.createDirectoryAtPath(libraryPath, true);

        // the index keeps name -> date; the reading issue under its own key
        Dictionary index = Dictionary.withContentsOfFile(indexPath());
        if (index != null) {
            Dictionary dates = (Dictionary) index.objectForKey("Issues");
            if (dates != null) {
                for (String name : dates.allKeys())
                    issues.add(new Issue(this, name, (Date) dates.objectForKey(name)));
            }
            String reading = index.stringForKey("CurrentlyReading");
            // Resolved only after all issues are loaded, so it points at an entry in the list; an
            // unknown name leaves it null.
            if (reading != null)
                currentlyReadingIssue = issueWithName(reading);
        }
    }

    private String indexPath() {
        return StringUtils.stringByAppendingPathComponent(libraryPath, "KGLibraryIndex");
    }

    private void synchronize() {
        // The index is rebuilt from memory and written over the file each time, so the file
        // mirrors the current list and reading issue.
        Dictionary dates = new Dictionary();
        for (Issue issue : issues)
            dates.setObject(issue.date(), issue.name());
        Dictionary index = new Dictionary();
        index.setObject(dates, "Issues");
        if (currentlyReadingIssue != null)
            index.setObject(currentlyReadingIssue.name(), "CurrentlyReading");
        index.writeToFile(indexPath());
    }

    String folderPathForName(String name) {
        return StringUtils.stringByAppendingPathComponent(libraryPath, StringUtils.MD5DigestString(name));
    }

    // a copy, so callers may remove issues while iterating
    public ArrayList<Issue> issues() {
        return new ArrayList<Issue>(issues);
    }

    public Issue issueWithName(String name) {
        for (Issue issue : issues) {
            if (issue.name().equals(name))
                return issue;
        }
        return null;
    }

    public Issue addIssueWithName(String name, Date date) {
        Issue issue = issueWithName(name);
        // Adding an existing name returns that issue and keeps its first date. The folder is still
        // created, so a deleted folder comes back.
        if (issue == null) {
            issue = new Issue(this, name, date);
            issues.add(issue);
            synchronize();
        }
        FileManager.createDirectoryAtPath(issue.contentURL().getPath(), true);
        return issue;
    }

    public void removeIssue(Issue issue) {
        // Cancelled first, so no delegate calls arrive for this issue's downloads after it is
        // removed.
        issue.cancelAllDownloads();
        issues.remove(issue);
        FileManager.removeItemAtPath(issue.contentURL().getPath());
        // Cleared before the index is written, so a removed issue is never saved as the reading
        // one.
        if (currentlyReadingIssue == issue)
            currentlyReadingIssue = null;
        synchronize();
    }

    public Issue currentlyReadingIssue() {
        return currentlyReadingIssue;
    }

    public void setCurrentlyReadingIssue(Issue issue) {
        currentlyReadingIssue = issue;
        synchronize();
    }

    public synchronized void setActiveConnectionCountLimit(int limit) {
        // Limits below 1 become 1, so at least one download can always run.
        if (limit < 1)
            limit = 1;
        // grow or shrink the pool of free slots by the difference
        if (limit > activeConnectionCountLimit)
            connectionSlots.release(limit - activeConnectionCountLimit);
        else if (limit < activeConnectionCountLimit)
            connectionSlots.acquireUninterruptibly(activeConnectionCountLimit - limit);
        // Updated only after the permits have changed. Going from 4 to 2 first waits for and takes
        // 2 permits; going from 4 to 6 releases 2 more.
        activeConnectionCountLimit = limit;
    }

    public int activeConnectionCountLimit() {
        return activeConnectionCountLimit;
    }

    void acquireConnection() {
        // Waits, ignoring interrupts, until a permit is free. Each call must be paired with
        // releaseConnection, as the finally block in download does.
        connectionSlots.acquireUninterruptibly();
    }

    void releaseConnection() {
        connectionSlots.release();
    }
}
