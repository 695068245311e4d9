/*
 * Collects sharing services for one share session and opens a single system chooser with their
 * intents. The constructor clears the shared page image, and addSharingService keeps only services
 * whose canShare succeeds, which also loads their intent lists. share then merges those lists.
 */
package com.altero.pugpig.sharing;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.altero.pugpig.app.Application;

import java.util.ArrayList;
import java.util.List;

///////////////////////////////////////////////

public class ShareManager
{
	public ShareManager(String chooserTitle)
	{
		this.chooserTitle = chooserTitle;
		services = new ArrayList<DocumentSharingDelegate> ();
		DocumentSharingBase.resetCachedImage();
	}
	
	///////////////////////////////////////////////
	
	public void addSharingService(DocumentSharingDelegate service)
	{
		if (service.canShare())
			services.add(service);
	}
	
	///////////////////////////////////////////////
	
	public void setAttachSnapshot(boolean shouldAttach)
	{
		// A static setting: it applies to every service and manager until changed, and takes
		// effect only while no link relation is set.
		DocumentSharingBase.attachSnapshot = shouldAttach;
	}
	
	public void attachImageLinkWithRelation(String relation)
	{
		DocumentSharingBase.attachLinkRelation = relation;
	}
	
	///////////////////////////////////////////////
	
	public void share()
	{
		share(Application.topActivity());
	}
	
	public void share(Activity activity)
	{
		// Assemble list of intents from all services
		List<Intent> intents = new ArrayList<Intent> ();
		for (DocumentSharingDelegate service : services)
		{
			for (Intent i : service.getIntents())
			{
				// Exclude duplicate intents based on component name
				boolean found = false;
				for (Intent j : intents)
				{
					// When two services offer the same activity component, the one added first
					// wins.
					if (j.getComponent().equals(i.getComponent()))
					{
						found = true;
						break;
					}
				}
				if (!found)
					intents.add(i);
			}
		}
		
		if (intents.size() > 0)
		{
			// Pop the last item off the list, then supply remaining items via EXTRA_INITIAL_INTENTS
			Intent intent = Intent.createChooser(intents.remove(intents.size() - 1), chooserTitle);
			intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[0]));
			activity.startActivity(intent);
		}
	}

	///////////////////////////////////////////////

	private ArrayList<DocumentSharingDelegate> services;
	private String chooserTitle;	
}
