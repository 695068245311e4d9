/*
 * Adds an event to the device calendar from a bridge URL's query parameters. Start and end are
 * read as Unix seconds and converted to milliseconds. An insert intent on the events content URI
 * is tried first, then an edit intent by MIME type, and whichever one resolves to an activity is
 * launched.
 */
package com.altero.pugpig.jsbridge;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.PPLog;

import java.net.URL;
import java.util.Map;

public class addToCalendar implements JavascriptBridgeInterface {

    @Override
    public void didExecuteCommand(PagedDocControl ctrl, URL url) {

        Map<String,String> params = JavascriptBridge.parametersFromURL(url);
        String  title       = params.get("title");
        String  location    = params.get("location");
        String  notes       = params.get("notes");
        // allday is true when present with no value, or with "yes" or "1" in any case; it is false
        // when absent or set to any other value.
        boolean allday      = params.containsKey("allday");

        if(allday)
        {
            String allDayVal = params.get("allday");
            allday = ((allDayVal==null) || allDayVal.equalsIgnoreCase("yes") || allDayVal.equalsIgnoreCase("1"));
        }

        // Missing, malformed or overflowing values give -1, as does a literal "-1", which is
        // therefore treated as absent.
        long start          = safeParseLong(params.get("startdate"), 10, -1);
        long end            = safeParseLong(params.get("enddate"), 10, -1);

        if(start == -1)
        {
            PPLog.Log("Failed to add event "+title+" to calendar - no start date.");
            return;
        }

        long startMillis = start * 1000;
        // With no end, the event lasts one hour: startdate=1000 gives 1,000,000 to 4,600,000 ms.
        long endMillis   = end == -1 ? (start+3600)*1000 : end * 1000;
        Intent intent = createCalendarIntentV14(title, location, notes, allday, startMillis, endMillis);
        // Falls back to the edit intent when no activity handles the insert intent.
        if((intent == null) || !canResolveIntent(intent))
            intent = createCalendarIntent(title, location, notes, allday, startMillis, endMillis);
        if(canResolveIntent(intent))
            launchCalendarIntent(intent);
        else
            PPLog.Log("Failed to add event "+title+" to calendar.");

    }

    static long safeParseLong(String numberStr, int radix, int defaultVal) {
        long retVal = defaultVal;
        try {
            // Long.parseLong also throws NumberFormatException on null, so a missing parameter
            // yields defaultVal.
            retVal = Long.parseLong(numberStr, radix);
        } catch (NumberFormatException e) {
            retVal = defaultVal;
        }
        return retVal;
    }

    protected Intent createCalendarIntentV14(String title, String location,
                                             String notes, boolean allDay,
                                             long startMillis, long endMillis) {

        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis);
        // Optional extras are added only when present, so absent parameters leave those fields
        // unset.
        if(title!=null)
            intent.putExtra(CalendarContract.Events.TITLE, title);
        if(location!=null)
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        if(notes!=null)
            intent.putExtra(CalendarContract.Events.DESCRIPTION, notes);
        if(allDay)
            intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
        return intent;
    }

    protected Intent createCalendarIntent(String title, String location, String notes, boolean allDay, long startMillis, long endMillis)
    {
        // Carries the same extras as the insert intent but targets an editor by MIME type instead
        // of a data URI.
        Intent intent = new Intent(Intent.ACTION_EDIT)
                .setType("vnd.android.cursor.item/event")
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis);
        if(title!=null)
            intent.putExtra(CalendarContract.Events.TITLE, title);
        if(location!=null)
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        if(notes!=null)
            intent.putExtra(CalendarContract.Events.DESCRIPTION, notes);
        if(allDay)
            intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);

        return intent;
    }

    protected void launchCalendarIntent(Intent intent)
    {
        Context ctx;
        // Prefers the top view controller's context; the application context needs
        // FLAG_ACTIVITY_NEW_TASK to start an activity, and setFlags replaces any flags already
        // set.
        if(Application.topViewController() != null)  {
            ctx = Application.topViewController().getContext();
        }
        else  {
            ctx = Application.context();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    protected boolean canResolveIntent(Intent intent)
    {
        // True when the package manager finds an activity for the intent.
        return intent.resolveActivity(Application.context().getPackageManager()) != null;
    }

}
