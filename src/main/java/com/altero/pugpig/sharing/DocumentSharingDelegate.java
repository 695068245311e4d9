/*
 * getIntents may return several intents, and all of them end up as choices in the one chooser.
 */
package com.altero.pugpig.sharing;

import android.content.Intent;

import java.util.List;

/**
 * A sharing service: ShareManager adds it only if canShare(), then merges its intents into one
 * chooser.
 */
public interface DocumentSharingDelegate
{
	boolean canShare();
	
	List<Intent> getIntents();
}
