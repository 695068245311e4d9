/*
 * Builds an audio playlist from the "audio/" enclosure links in the Atom entries behind each page
 * of an attached PagedDocControl. It shows the playlist as a list under prev/play/next buttons and
 * plays the chosen track through one MediaPlayer. Attaching a control runs refreshTracklist, which
 * fills a list of track Dictionaries that TracklistAdapter renders. Row clicks and buttons go
 * through setTrackNumber, which resets the player, checks the URL in the background and then
 * prepares it; onPrepared starts the sound, and completion or errors may advance to the next
 * track. The control observes the attached control's "pageNumber" to recolour and scroll rows, and
 * reports its own "playing" flag to observers; release() frees the player and stops observing.
 */
package com.altero.pugpig.sounds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.PPNetworkUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.URLUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

public class SoundPlayerControl extends RelativeLayout implements Observable {

	/**
	 * playButtonTag doubles as the play button's view id, so the list is laid out BELOW it and the
	 * prev and next buttons LEFT_OF and RIGHT_OF it.
	 */
	public static final int titleLabelTag = 1;									// Tags for the views in the control
	public static final int artistLabelTag = 2;
	public static final int thumbImageTag = 3;
	public static final int playbackImageTag = 4;
	public static final int prevButtonTag = 5;
	public static final int playButtonTag = 6;
	public static final int nextButtonTag = 7;
	public static final int timerLabelTag = 8;
	public static final int scrubberTag = 9;
	
	private static final int NOCOLOR = ColorUtils.NO_COLOR_PROVIDED;									// Cannot use "0" as Android takes that as transparent
	/**
	 * Filled lazily by screenDensity(); zero means not read yet. The field is static, so it is
	 * shared by every instance.
	 */
	private static float screenDensity;					

//	
// Internal data structures
//
	
	private Dictionary thumbnailCache;
	/**
	 * URL strings already handed to fetchIcon; getView runs repeatedly, and the add() check means
	 * each uncached icon is requested at most once for the lifetime of the control.
	 */
	private final HashSet<String> requestedIcons = new HashSet<String>();
	/**
	 * True when at least one track in the current list has an icon URL; reset by refreshTracklist.
	 * Rows reserve thumbnail space only when this and showThumbnails are both true.
	 */
	private boolean hasThumbnails;
	
//
// Public properties - Run time state
//
	
	private final ArrayList<Dictionary> tracklist = new ArrayList<Dictionary>();
	
	protected boolean shouldAutoPlayNextTrack;									// Up to the client to set this	
	
	/**
	 * -1 means no track is selected; playButtonClick then starts at track 0, and
	 * toggleCurrentTrackPlayback parks the value at -1 to force a reload.
	 */
	protected int trackNumber;													// Current track number	
	protected String currentTrackTitle;											// Current track title

	/**
	 * Source of the pages and of the current page number; refreshTracklist and getView read it, so
	 * it must be set before the list is refreshed or drawn.
	 */
	private PagedDocControl attachedControl;
	protected boolean showThumbnails;

//	
// Public properties - UI Elements
//
	
	protected Label titleLabel;
	protected Label artistLabel;
	
	private ImageButton playButton;
	private ImageButton prevButton;
	private ImageButton nextButton;
	
	private Label timerLabel;						// Not used yet
	private SeekBar scrubber;						// Not used yet
	
	private ListView trackListView;
	
//
// Private implementation details
//
	
	protected int minRowHeight;
	
	private int invokeTrackCounter = 0;						// Counter to ignore stale async URL check callbacks
	/**
	 * True only between onPrepared and the next reset in setTrackNumber;
	 * toggleCurrentTrackPlayback uses it to choose between pause/resume and reloading the track.
	 */
	private boolean mediaPlayerReady;
	private MediaPlayer mediaPlayer;
	/**
	 * Consulted only while refreshTracklist builds tracks, to set each track's "locked" flag.
	 */
	private TrackPermissionsProvider permissionsProvider;	
	
	/**
	 * Holds the observers registered through addObserver; setPlaying notifies them around changes
	 * to "playing".
	 */
	private final Observable.ObservationManager om;
	
//	
// Public properties - Appearance
//
	
	protected int iconColor = NOCOLOR;							// Color to tint Play, Next, Prev buttons		
	
	protected int backgroundColor = Color.WHITE;				// Color of background (window)
	protected int selectedBackgroundColor = NOCOLOR;			// Color of currently selected track
	
	protected int activePageTextColor = NOCOLOR;				// Font color for tracks on current page
	protected int activePageBackgroundColor = Color.argb(255, 248, 237, 196);		// Background color for tracks on current page
	
	protected int playingAnimationColor = NOCOLOR;				// Tint color for playback animation
	
	protected boolean playing;													// Setting this does not start sound (use setTrackNumber)				
	protected Bitmap[] playbackImages;											// The bitmaps (tinted with playingAnimationColor)

	/**
	 * Mirrors the visibility of the three buttons, which are created visible.
	 */
	private boolean showMediaButtons = true;

//
//	Internal interfaces
//
	
	public interface TrackPermissionsProvider {
		
		/**
		 * Returning false marks every track on that page as locked: it shows the locked icon and
		 * is never checked or loaded.
		 */
		public boolean canPlayTrackForPageNumber(final int pageNumber);		
		
	}
		
//
//	Construction
//
	
	public SoundPlayerControl(Context context) {
		super(context);
		
		// The observation manager is created before initControl; the three constructors differ
		// only in what they pass to the superclass.
		om = new Observable.ObservationManager(this);
		
		initControl();
	}
	
	public SoundPlayerControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		om = new Observable.ObservationManager(this);
		
		initControl();
	}
	
	public SoundPlayerControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		om = new Observable.ObservationManager(this);
		
		initControl();
	}

	/**
	 * Sets defaults, decodes the animation frames, builds the template labels and the MediaPlayer
	 * with its listeners, then adds the button row and the track list beneath the play button.
	 */
	protected void initControl() {
		
		// Top padding of 8dp converted to pixels through the display density, e.g. 16px at density
		// 2.0.
		super.setPadding(0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, getResources().getDisplayMetrics()), 0, 0);
		
		// Set defaults.
		
		shouldAutoPlayNextTrack = true;
		
		trackNumber = -1;
        currentTrackTitle = "";
		
		showThumbnails = true;
		
		// Decoded once per control; every playing-row animation shows these 14 frames at 33 ms
		// each, a cycle of about 462 ms.
		playbackImages = new Bitmap[] {										// The bitmaps (tinted with playingAnimationColor)
				BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_01.image),
				BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_02.image),
				BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_03.image),
				BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_04.image),
				BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_05.image),
				BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_06.image),
				BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_07.image),
				BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_08.image),
				BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_09.image),
				BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_10.image),
				BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_11.image),
				BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_12.image),
				BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_13.image),
				BitmapUtils.decodeByteArray(SoundPlayerAnimationImages.image_14.image)		
		};	
		
		// Create labels whose main job is to simply hold & configure the template we will use to generate the track-list cell labels
		
		titleLabel = new Label(getContext());
		// The two template labels are never added to a view: createLabelFromTemplate copies their
		// look onto each row's labels, and the adapter measures row height from them.
		titleLabel.setBackground(null);
		titleLabel.setEllipsize(TextUtils.TruncateAt.END);
		titleLabel.setMaxLines(1);
		// Size is 16 times the screen density, e.g. 32 at density 2.0; the artist label below uses
		// 13 the same way.
		titleLabel.setFont(new Font(Typeface.DEFAULT, 16 * screenDensity()));
		titleLabel.setTextColor(Color.BLACK);
		
		artistLabel = new Label(getContext());
		artistLabel.setBackground(null);
		artistLabel.setEllipsize(TextUtils.TruncateAt.END);
		artistLabel.setMaxLines(1);
		artistLabel.setFont(new Font(Typeface.DEFAULT, 13 * screenDensity()));
		artistLabel.setTextColor(Color.LTGRAY);
		
		// One player for the control's lifetime: setTrackNumber resets and reuses it, and
		// release() frees it.
		mediaPlayer = new MediaPlayer();
		
		// Clearing the playing flag first stops the row animation before playbackDidFinish may
		// move on to the next track.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				setPlaying(false);
				playbackDidFinish();
			}
		});
		
		// Returning true from handleError marks the error as handled, so MediaPlayer does not also
		// call the completion listener.
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return handleError("Could not play track.");
			}
		});
		
		// Called after prepareAsync in setTrackNumber; marking the player ready lets later toggles
		// pause and resume without reloading, and setPlaying(true) clears any error and redraws
		// the rows.
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				mediaPlayerReady = true;
				mediaPlayer.start();
				setPlaying(true);
			}
		});
		
		// Set while the player is still idle, before any data source is given.
		setAudioStreamType();

		createMediaPlayerView();
		
		trackListView = new ListView(getContext());
		LayoutParams  lparams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Fills the space under the play button, which is found through the id set in
		// createMediaPlayerView.
		lparams.addRule(RelativeLayout.BELOW, playButtonTag);
		this.addView(trackListView, lparams);
		
		trackListView.setAdapter(new TracklistAdapter(this));
		trackListView.setBackground(null);
		
		// Single choice lets setItemChecked in setTrackNumber mark the current row.
		trackListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		trackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping the current track pauses or resumes it; tapping any other row selects
				// and loads that track.
				if (position >= 0 && position < tracklist.size()) {
					if (trackNumber == position)
						toggleCurrentTrackPlayback();
					else
						setTrackNumber(position);
				}
			}
		});	
		
		// A 1-pixel light grey line between rows.
		trackListView.setDivider(new ColorDrawable(Color.parseColor("#DDDDDD")));
		trackListView.setDividerHeight(1);
		
		// Goes through the override, so the colour is both painted and stored as the default row
		// background.
		setBackgroundColor(backgroundColor);
	}
	
	private void setAudioStreamType() {

		// API 21 and later take the music stream as audio attributes; older versions use the
		// legacy stream-type call.
		if (Build.VERSION.SDK_INT >= 21)
			mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().
					setLegacyStreamType(AudioManager.STREAM_MUSIC).build());
		else
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

	}

	/**
	 * Stores the message under "error" in the current track, which makes its row show the error
	 * icon, then lets playbackDidFinish skip ahead when auto-play is on. Returns true for use as
	 * the onError result.
	 */
	private boolean handleError(String message) {
		Dictionary trackDict = (Dictionary)trackListView.getItemAtPosition(trackNumber);
		if (trackDict != null)
			trackDict.setObject(message, "error");
		playbackDidFinish();
		return true;
	}
	
	/**
	 * Removes the current track's "error" entry; called when a track is selected and whenever
	 * playing turns on.
	 */
	private void clearError() {
		Dictionary trackDict = (Dictionary)trackListView.getItemAtPosition(trackNumber);
		if (trackDict != null)
			trackDict.removeObjectForKey("error");
	}

	private void toggleCurrentTrackPlayback() {
		boolean current_track_has_error = false;

		// Example: if track 2 failed earlier, its "error" entry sends the call down the reload
		// branch, so setTrackNumber(2) checks and opens the URL again instead of resuming a player
		// that holds nothing.
		if (trackNumber >= 0 && 
				trackNumber < tracklist.size() &&
				tracklist.get(trackNumber).objectForKey("error") != null)
			current_track_has_error = true;

		if (mediaPlayerReady && !current_track_has_error) {
			if (playing) {
				mediaPlayer.pause();
				setPlaying(false);
			} else {
				mediaPlayer.start();
				setPlaying(true);
			}
		} else {
			// Forces a reload of the same track: setTrackNumber ignores a number equal to
			// trackNumber, so trackNumber is parked at -1 first, which no track number equals.
			int track_number = trackNumber;
			trackNumber = -1;
			setTrackNumber(track_number);
		}
	}
	
//	
// Public interface
//	
	
	public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {

		// Only page changes are handled. The adapter is notified so active-page colours move, then
		// the list scrolls to the first track on the new page; stored track numbers equal list
		// positions, e.g. page 3 holding tracks 4 and 5 scrolls to row 4.
		if (keyPath.equals("pageNumber")) {
			((BaseAdapter)trackListView.getAdapter()).notifyDataSetChanged();
			
			int page_number = attachedControl.pageNumber();
			int track_no_to_hilight = -1;
			
			for (Dictionary track : tracklist) {
				if (page_number == (Integer)track.objectForKey("pageNumber")) {
					track_no_to_hilight = (Integer)track.objectForKey("trackNumber");
					break;
				}
			}
			
			if (track_no_to_hilight != -1) {
				trackListView.smoothScrollToPosition(track_no_to_hilight);
			}
		}
		
	}
	
	/**
	 * setAttachedControl refreshes only when the control changes, so the extra refresh also covers
	 * passing the same control again.
	 */
	public void initWithPageControl(PagedDocControl pageControl) {
		setAttachedControl(pageControl);
		refreshTracklist();
	}
	
	/**
	 * Rebuilds the list so every track's "locked" flag reflects the new provider; this reads the
	 * attached control's data source, so a control must already be attached.
	 */
	public void setPermissionsProvider(TrackPermissionsProvider provider) {
		permissionsProvider = provider;
		refreshTracklist();
	}
	
	/**
	 * Lower bound used by computeCellHeight; it takes effect on the next redraw.
	 */
	public void setMinRowHeight(int height) {
		minRowHeight = height;
	}
	
	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);		// Call base implementation
		backgroundColor = color;				
	}

	public void setAttachedControl(PagedDocControl ctrl) {
		// The observer is removed from the old control before the swap, so its page changes stop
		// arriving; the list is rebuilt, then the new control is observed.
		if (attachedControl != ctrl) {
			if (attachedControl != null) { 
				attachedControl.removeObserver(this, "pageNumber");
			}
			
			attachedControl = ctrl;
			refreshTracklist();
			
			if (attachedControl != null) {				
				attachedControl.addObserver(this, "pageNumber", 1, null);
			}
		}		
	}	

	/**
	 * Not redrawn here; getView reads the colour when rows are next built.
	 */
	public void setSelectedBackgroundColor(int color) {
		selectedBackgroundColor = color;
	}
	
	public void setIconColor(int color) {
		iconColor = color;
		// Alpha is forced to 255 so the tint is opaque, e.g. 0x80FF0000 becomes 0xFFFF0000;
		// SRC_ATOP tints only the icon's non-transparent pixels.
		int tint_color = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));	
		
		playButton.setColorFilter(tint_color, PorterDuff.Mode.SRC_ATOP);
		nextButton.setColorFilter(tint_color, PorterDuff.Mode.SRC_ATOP);
		prevButton.setColorFilter(tint_color, PorterDuff.Mode.SRC_ATOP);
	}
	
	public void setActivePageTextColor(int color) { 
		activePageTextColor = color;
	}
	
	public void setActivePageBackgroundColor(int color) { 
		activePageBackgroundColor = color;
	}
	
	public void setPlaybackImages(Bitmap[] images) {
		// With null frames, unlocked rows get no indicator view at all, since getView adds one
		// only when frames exist or the track is locked.
		playbackImages = images;
	}
	
	public void setPlayingAnimationColor(int tintColor) {
		// The colour's alpha becomes the animation's alpha and its RGB an opaque tint; NOCOLOR
		// leaves the frames untinted. Applies on the next redraw.
		playingAnimationColor = tintColor;
	}
	
	// Access for clients who want to modify titleLabel and artistLabel appearance
	// Keep in mind that those 2 labels will not be displayed, as they are only here to give their look to the dynamically generated ones
	
	public Label titleLabel() {
		return titleLabel;
	}
	
	public Label artistLabel() {
		return artistLabel;
	}
	
	public boolean hasTracks() {
		return !tracklist.isEmpty();
	}

    public boolean pageNumberHasTracks(int page_number) {

        // Linear scan of every track's stored page number.
        for (Dictionary track : tracklist) {
            if (page_number == (Integer)track.objectForKey("pageNumber")) {
                return true;
            }
        }

        return false;
    }

	public void setShowThumbnails(boolean flag) {
		// Redraws only when the flag actually changes.
		if (showThumbnails != flag) {
			showThumbnails = flag; 
			redrawTracklist();
		}
	}
	
	public boolean showThumbnails() {
		return showThumbnails;
	}
	
	public void setPlaying(boolean flag) {
		// Does nothing unless the value changes. The change is wrapped in will/did notifications
		// for "playing", and turning on clears the current error. Rows are redrawn to show or hide
		// the animation, and the play button icon is swapped. No sound is started or stopped here.
		if (flag != playing) {
			willChangeValueForKey("playing");
			playing = flag;
			if (playing) {
				// Set the error back to null, so we always attempt to play
				clearError();
			}

			redrawTracklist();							// Currently playing track shows a little animation in it's icon
			didChangeValueForKey("playing");
			
			// Keep buttons in sync with the new playing state
			updateButtons();
	
		}
	}
	
	public boolean playing() {
		return playing;
	}
	
	public void setTrackNumber(final int number) {
		// Set the current track number - also sets the playing track title
		if (hasTracks() && number != trackNumber && number >= 0 && number < tracklist.size()) {
		
			// The track's resolved "href" URL from refreshTracklist, parsed into a Uri for the
			// player.
			final URL url = (URL)tracklist.get(number).objectForKey("href");
			final Uri contentUri = Uri.parse(url.toString());
			final int currentInvoke;
			
			setPlaying(false);
			mediaPlayerReady = false;
			// Resetting returns the player to idle so a new data source can be set; the ready flag
			// is cleared with it.
			mediaPlayer.reset();
			
			trackNumber = number;
			
			String trackTitle = (String)tracklist.get(number).objectForKey("title");

			currentTrackTitle = trackTitle != null ? trackTitle : "";
            trackListView.setItemChecked(trackNumber, true);

			// Reset the error
			clearError();

			// Example: selecting track 1 sets the counter to 5, then selecting track 2 before that
			// check returns sets it to 6; the late callback for track 1 sees 6 rather than 5 and
			// does nothing.
			currentInvoke = ++invokeTrackCounter;
			if (!(Boolean)tracklist.get(number).objectForKey("locked")) {
				PPNetworkUtils.asyncCheckURL(url, new RunnableWith<Boolean>() {
		
					public void run(Boolean parameter) {
						if (invokeTrackCounter == currentInvoke) {				// Ignore callbacks regarding tracks other than the most recently requested
							// A null result counts as failure, as does an IOException from
							// setDataSource below; both end in handleError.
							boolean ok = parameter != null && parameter.booleanValue();
							if (ok) {
								try {
									mediaPlayer.setDataSource(getContext(), contentUri);
									mediaPlayer.prepareAsync();	// Will trigger MediaPlayer.OnPreparedListener's onPrepared() callback when ready
								} catch (IOException ioe) {
									ok = false;
								}
							}
							
							if (!ok) {
								// Because the counter matched, trackNumber here is still the track
								// whose check just failed, so the error lands on the right row.
								handleError("Track could not be opened.");
							}
						}
					}
				});
			}
			
		}
	}
	
	public int trackNumber() {
		return trackNumber;
	}
	
	public int numberOfTracks() {
		return tracklist.size();
	}
	
    public String currentTrackTitle() {
        return currentTrackTitle;
    }	
	
	private void playbackDidFinish() {
		if (shouldAutoPlayNextTrack) {
			// Advances only, with no wrap-around: with 3 tracks, finishing track 2 gives 3 < 3, so
			// playback stops.
			if (trackNumber + 1 < tracklist.size())
				setTrackNumber(trackNumber + 1);
		}
	}
	
	// Syncs up tracklist with current PagedDocControl data
	
	public void refreshTracklist() {
		
		// Clear out old data
		
		tracklist.clear();
		// The list is rebuilt from scratch, but the selected trackNumber is left as it was.
		hasThumbnails = false;
		
		// Inspect datasource to generate new tracklist

		DocumentDataSource dataSource = attachedControl.dataSource();
		// Data sources without a public entryForPageNumber(int) method yield an empty track list.
		if (!supportsEntryForPageNumber(dataSource)) {
			// A data source without the lookup leaves the list empty and the buttons disabled.
			updateButtons();
			redrawTracklist();
			return;
		}

		AtomFeed feed = null;
		// This local shadows the field and numbers tracks 0, 1, 2 in list order, so each stored
		// "trackNumber" equals its position in the list.
		int trackNumber = 0;

// Pages are walked in order; the first page that yields no entry ends the whole scan, not just
// that page.
PAGE_FOR: 	for (int pageNumber = 0; pageNumber < dataSource.numberOfPages(); pageNumber++) {
			
			AtomEntry entry = entryForPageNumber(dataSource, pageNumber);
			if (entry == null) {
				break PAGE_FOR;
			}
			
			// The feed of the first entry supplies the base URL used to resolve every track's
			// relative icon and href.
			if (feed == null) {
				feed = feedForAtomEntry(entry);
			}
			
			// Attribute dictionaries of the entry's enclosure links; each one that passes the type
			// check becomes one track.
			ArrayList<Dictionary> rels = entry.attributesForNodeFromQuery("atom:link[@rel='enclosure']");
			if (rels != null) {

REL_FOR:		for (Dictionary rel : rels) {
					
					// Only collect tracks with types starting with "audio/"
					
				    String type = (String)rel.objectForKey("type");
				    // A link without a type is skipped just like one whose type is not
				    // "audio/...".
				    if (type != null) {
				    	if (!type.startsWith("audio/")) {
				    		continue REL_FOR;
				    	}
				    } else {
					    continue REL_FOR;
				    }
				    
				    Dictionary track = new Dictionary();

				    String title = (String)rel.objectForKey("title");
					String artist = (String)rel.objectForKey("dcterms:creator");

					String iconURL = (String)rel.objectForKey("icon");
					// Relative links are resolved against the feed base URL; a missing attribute
					// leaves that key out of the track.
					URL iconHref = iconURL != null ? URLUtils.URLWithString(iconURL, feed.baseURL()) : null;

					String href = (String)rel.objectForKey("href");
					URL musicHref = href != null ? URLUtils.URLWithString(href, feed.baseURL()) : null;				
					
					if (title != null)	track.setObject(title, "title");
					if (artist != null)	track.setObject(artist, "artist");
					if (iconHref != null) track.setObject(iconHref, "icon");
					if (musicHref != null) track.setObject(musicHref, "href");
                    track.setObject(pageNumber, "pageNumber");
                    track.setObject(trackNumber, "trackNumber");
                    // The lock is fixed at build time, so a change in permissions only shows after
                    // another refresh.
                    track.setObject(permissionsProvider != null && !permissionsProvider.canPlayTrackForPageNumber(pageNumber), "locked");
                    trackNumber++;
					
				    tracklist.add(track);
				    
				    // One icon anywhere in the list is enough to reserve thumbnail space in every
				    // row.
				    hasThumbnails |= (iconHref != null);
				}
			}
		}

		updateButtons();

		redrawTracklist();
		
	}
	

	
//	
// Updating the tracklist
//
	
	protected void redrawTracklist() {
		((BaseAdapter)trackListView.getAdapter()).notifyDataSetChanged();
	}
	
//	
// Utility methods
//
	
	private Bitmap imageForTrack(Dictionary track) {

		// Decoded icons are cached by URL string for the control's lifetime.
		if (thumbnailCache == null)
			thumbnailCache = new Dictionary();
		
		Bitmap image = null;
		URL icon_url = (URL)track.objectForKey("icon");
		
		if (icon_url != null) {
			// Lookup order is the decoded cache, then the current document's data cache, then a
			// one-time network fetch; null is returned while an icon is missing, so the row shows
			// no image.
			image = (Bitmap)thumbnailCache.objectForKey(icon_url.toString());
			if (image == null) {
				byte[] source_data = DocumentManager.sharedManager().currentlyReadingDocument().cache().dataForURL(icon_url);
				// Tries the current document's cache first; an icon that is not cached is fetched
				// once in the background and the list is redrawn when it arrives.
				if (source_data == null) {
					if (requestedIcons.add(icon_url.toString()))
						fetchIcon(icon_url);
					return null;
				}
				// Data found in the document cache is decoded and kept, so later redraws skip
				// decoding.
				image = BitmapUtils.decodeByteArray(source_data);				
				thumbnailCache.setObject(image, icon_url.toString());
			}
		}

		return image;
	}

	/**
	 * Downloads on a new thread, then decodes and stores the icon on the UI thread through post()
	 * and redraws. If decoding gives no image nothing is cached, and the URL stays in
	 * requestedIcons, so it is not requested again.
	 */
	private void fetchIcon(final URL icon_url) {
		new Thread(new Runnable() {
			public void run() {
				final byte[] source_data = DataUtils.dataWithContentsOfURL(icon_url);				// Fall back for online icons
				post(new Runnable() {
					public void run() {
						Bitmap image = BitmapUtils.decodeByteArray(source_data);
						if (image != null) {
							thumbnailCache.setObject(image, icon_url.toString());
							redrawTracklist();
						}
					}
				});
			}
		}).start();
	}

	private AtomFeed feedForAtomEntry(AtomEntry entry) {
		AtomFeed feed = null;

		try {
			// Reaches the entry's declared feed() method even when it is not public; any
			// reflection failure returns null.
			Method feed_method = AtomEntry.class.getDeclaredMethod("feed");
			feed_method.setAccessible(true);
			feed = (AtomFeed)feed_method.invoke(entry);
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) { }

		return feed;
	}

	//
	// entryForPageNumber is looked up by reflection and cached per data source

	private Method cachedEntryForPageNumber = null;
	private DocumentDataSource cachedReflectionDataSource = null;
	private boolean supportsEntryForPageNumber(DocumentDataSource dataSource) {

		// The lookup is repeated only when a different data source object is passed. getMethod
		// finds public methods only, inherited ones included, and a null source yields false.
		if (cachedReflectionDataSource != dataSource) {
			cachedReflectionDataSource = dataSource;
			cachedEntryForPageNumber = null;

			if (dataSource != null) {
				try {
					cachedEntryForPageNumber = dataSource.getClass().
							getMethod("entryForPageNumber", int.class);
				} catch (NoSuchMethodException e) { }
			}
		}

		return cachedEntryForPageNumber != null;
	}

	private AtomEntry entryForPageNumber(DocumentDataSource dataSource, int pageNumber) {
		AtomEntry entry = null;

		try {
			// Relies on supportsEntryForPageNumber having cached the method for this same source;
			// any invocation failure returns null, which ends refreshTracklist's page scan.
			if (cachedEntryForPageNumber != null)
				entry = (AtomEntry)cachedEntryForPageNumber.invoke(dataSource, pageNumber);
		} catch (IllegalAccessException | InvocationTargetException e) { }

		return entry;
	}

	private Label createLabelFromTemplate(Label srcLabel) {
		Label dstLabel = new Label(getContext());
		dstLabel.setFont(srcLabel.getFont());
		dstLabel.setTextColor(srcLabel.getTextColors());

		// Shadow and max-line getters are used only from API 16 up; older versions get a single
		// line and no copied shadow.
		if (Build.VERSION.SDK_INT >= 16) {
			dstLabel.setShadowLayer(srcLabel.getShadowRadius(),
					srcLabel.getShadowDx(), srcLabel.getShadowDy(), srcLabel.getShadowColor());
			dstLabel.setMaxLines(srcLabel.getMaxLines());
		} else
			dstLabel.setMaxLines(1);

		dstLabel.setEllipsize(srcLabel.getEllipsize());
		dstLabel.setRotation(srcLabel.getRotation());
		dstLabel.setGravity(srcLabel.getGravity());
		dstLabel.setEdgeInsets(srcLabel.getEdgeInsets());

		return dstLabel;
	}

//	
// Create buttons
//
	
	private void createMediaPlayerView() {
		
		// Create next / play / prev buttons
		
		prevButton = new ImageButton(getContext());
		// Only the play button gets a view id; prev and next are positioned relative to it.
		prevButton.setTag(prevButtonTag);
		prevButton.setImageResource(android.R.drawable.ic_media_previous);
		prevButton.setBackground(null);
		prevButton.setEnabled(false);									// .. until the list is initialised
		prevButton.setOnClickListener(new OnClickListener() {
			public void onClick(View ctx) {
				prevButtonClick();
			}
		});
		RelativeLayout.LayoutParams lparam = 
				new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lparam.addRule(LEFT_OF, playButtonTag);
		addView(prevButton, lparam);
		
		playButton = new ImageButton(getContext());
		playButton.setId(playButtonTag);
		playButton.setTag(playButtonTag);
		playButton.setEnabled(false);									// .. until the list is initialised
		
		// This starting icon is replaced by updateButtons as soon as the list or playing state
		// changes.
		playButton.setImageResource(android.R.drawable.ic_media_pause);
		playButton.setBackground(null);
		playButton.setOnClickListener(new OnClickListener() {
			public void onClick(View ctx) {
				playButtonClick();
			}
		});
		lparam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lparam.addRule(CENTER_HORIZONTAL);
		// 32dp side margins keep prev and next apart from play, with 8dp below, e.g. 48px and 12px
		// at density 1.5.
		int marg = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32f, getResources().getDisplayMetrics());
		lparam.setMargins(marg, 0, marg, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, getResources().getDisplayMetrics()));
		addView(playButton, lparam);
		
		nextButton = new ImageButton(getContext());
		nextButton.setTag(nextButtonTag);
		nextButton.setImageResource(android.R.drawable.ic_media_next);
		nextButton.setBackground(null);
		nextButton.setEnabled(false);									// .. until the list is initialised
		nextButton.setOnClickListener(new OnClickListener() {
			public void onClick(View ctx) {
				nextButtonClick();
			}
		});
		lparam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lparam.addRule(RIGHT_OF, playButtonTag);
		addView(nextButton, lparam);	
		
	}	
	
	//
	// Button management
	//
	
	public void nextButtonClick() {
		
		// Wraps to the start: with 4 tracks, track 3 gives (3 + 1) % 4 = 0.
		setTrackNumber((trackNumber + 1) % tracklist.size());
	}
	
	public void prevButtonClick() {
		
		// Wraps to the end: from track 0, or with no selection (-1), the target is size - 1, e.g.
		// 3 of 4 tracks.
		int dstTrack = (trackNumber >  0 ? trackNumber : tracklist.size()) - 1;
		setTrackNumber(dstTrack);
	}

	public void playButtonClick() {

		// The first press with nothing selected loads track 0; later presses pause, resume or
		// reload.
		if (trackNumber == -1) {
			setTrackNumber(0);
		} else {
			toggleCurrentTrackPlayback();
		}
	}

	private void updateButtons() {

		// Prev and next need at least two tracks, play needs one.
		prevButton.setEnabled(tracklist.size() > 1);
		nextButton.setEnabled(tracklist.size() > 1);
		playButton.setEnabled(tracklist.size() > 0);

		if (playing)
			playButton.setImageResource(android.R.drawable.ic_media_pause);
		else
			playButton.setImageResource(android.R.drawable.ic_media_play);

	}

	private static float screenDensity() {
		if (screenDensity == 0) {
			// Read from the application context rather than this view, so the static value is
			// available before any instance is laid out.
			screenDensity = Application.context().getResources().getDisplayMetrics().density;
		}
		return screenDensity;
	}

	public void release() {
		if (mediaPlayer != null) {
			// The player is not usable afterwards; call this when the control is discarded.
			mediaPlayer.release();
		}
		if (attachedControl != null) {
			attachedControl.removeObserver(this, "pageNumber");
		}
	}
	
//	
// Trackist Adapter
//
	
	class TracklistAdapter extends BaseAdapter {
		
		/**
		 * The adapter reads the control's track list directly, so notifyDataSetChanged after each
		 * rebuild is enough to resync it.
		 */
		private final SoundPlayerControl playerControl;	
		
		public TracklistAdapter(SoundPlayerControl ctrl) {
			super();
			playerControl = ctrl;
		}
		
		@Override
		public int getCount() {
			return playerControl.tracklist.size();
		}
		
		@Override
		public Object getItem(int position) {
			return playerControl.tracklist.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// Positions serve as ids; the list is only replaced as a whole and then redrawn.
			return position;
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}
		
		// To be safe, compute cell size based on cells requirements, not on total available space
		
		private int computeLabelHeight(Label label) {
		
			// Height is the line count (1 when unset or below API 16) times the line height, plus
			// the extra room between top and ascent and between descent and bottom. E.g. top -17,
			// ascent -15, descent 4, bottom 5, line height 19: 2 + 1 + 19 = 22.
			int maxLineCnt = 0;
			if (Build.VERSION.SDK_INT >= 16)
				maxLineCnt = label.getMaxLines();
			maxLineCnt = maxLineCnt != 0 ? maxLineCnt : 1;						// Ensure we can see at least one line
			Paint.FontMetricsInt metrics = label.getPaint().getFontMetricsInt();
			return (int)Math.ceil(metrics.ascent - metrics.top + metrics.bottom - metrics.descent + (float)maxLineCnt * label.getLineHeight());		
		}
		    
		private int computeCellHeight() {    
		    final int titleLabelHeight  = computeLabelHeight(titleLabel);
		    final int artistLabelHeight = computeLabelHeight(artistLabel);
		    // Both label heights plus 12, never below minRowHeight; e.g. 22 + 18 + 12 = 52.
		    return Math.max(minRowHeight, titleLabelHeight + artistLabelHeight + 12);
		}
		
		@Override
		public View getView(int position, View rowView, ViewGroup parent) {		
			final int marg = 0;
			// A new row is built on every call and rowView is never reused, so every setting below
			// applies afresh each time.
			final int uniformHeight = computeCellHeight();
			
			RelativeLayout cellLayoutView = new RelativeLayout(parent.getContext());
			cellLayoutView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, uniformHeight));
			Dictionary trackDict = tracklist.get(position);
			
			// The selected track's colour wins over the active-page colour; when no selected
			// colour is set, the selected row keeps the plain background even on the active page.
			boolean isOnActivePage = (Integer)trackDict.objectForKey("pageNumber") == attachedControl.pageNumber();
			boolean isSelectedTrack = (position == trackNumber);
			
			int backgroundColor = playerControl.backgroundColor;
			if (isSelectedTrack) {
				if (playerControl.isValidColor(selectedBackgroundColor))
					backgroundColor = selectedBackgroundColor;
			} else if (isOnActivePage && playerControl.isValidColor(activePageBackgroundColor))
				backgroundColor = activePageBackgroundColor;
			
			cellLayoutView.setBackgroundColor(backgroundColor);
			
			//
			// Add image
			//
			
			int xoffset = 0;
			int yoffset = 0;
			
			// The thumbnail is a square of the row height, and the text shifts right by that
			// height plus a sixth, e.g. 52 + 8 = 60.
			if (hasThumbnails && showThumbnails) {
				ImageView thumbnailView = new ImageView(getContext());
				thumbnailView.setImageBitmap(imageForTrack(trackDict));
				thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				thumbnailView.setTag(thumbImageTag);
				
				int imgWidth = uniformHeight, imgHeight = uniformHeight;		// In real device pixels 
				RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(imgWidth, imgHeight);
				lparams.setMargins(0, marg, 0, marg);	
				cellLayoutView.addView(thumbnailView, lparams);
				
				xoffset = uniformHeight / 6;	
				xoffset += imgWidth;
			}
			
			//
			// Add text
			//
			
			final int leftMarg = xoffset;
			// Text gets the same margin on the right as on the left.
			final int rightMarg = xoffset;
			final int topMarg = yoffset;
			final int bottomMarg = marg;
			
			// Adjust label heights

			final int titleLabelHeight  = computeLabelHeight(titleLabel);
			final int artistLabelHeight = computeLabelHeight(artistLabel);
			// Spare height is split so the title sits a third of it from the top. E.g. row 52 with
			// labels 22 and 18 leaves 12, so the title is 4 from the top and the artist 4 + 18/8 =
			// 6 from the bottom.
			final int heightLeft = uniformHeight - (marg + topMarg + (titleLabelHeight + artistLabelHeight) + marg + bottomMarg);
			final int textMarg = heightLeft / 3;
	
			Label titleView = createLabelFromTemplate(titleLabel);
			titleView.setTag(titleLabelTag);

			titleView.setText((String)trackDict.objectForKey("title"));
			if (isOnActivePage && playerControl.isValidColor(activePageTextColor))
			    titleView.setTextColor(activePageTextColor);
			RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, titleLabelHeight);
			lparams.setMargins(0 + leftMarg, textMarg, 0 + rightMarg, 0);
			cellLayoutView.addView(titleView, lparams);
			
			Label artistView = createLabelFromTemplate(artistLabel);
			artistView.setTag(artistLabelTag);

			artistView.setText((String)trackDict.objectForKey("artist"));
			if (isOnActivePage && playerControl.isValidColor(activePageTextColor))
				artistView.setTextColor(activePageTextColor);
			lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, artistLabelHeight);
			lparams.setMargins(0 + leftMarg, 0, 0 + rightMarg, textMarg + artistLabelHeight / 8);
			lparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			cellLayoutView.addView(artistView, lparams);
			
			//
			// Add playback image
			//
			
			final boolean locked = (Boolean)trackDict.objectForKey("locked");
			final String error = (String) trackDict.objectForKey("error");

			// Indicator priority is the error icon, then the locked icon, then the playback
			// animation.
			if (playbackImages != null || locked) {

                final ImageView playbackImageView = new ImageView(getContext());
                playbackImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                playbackImageView.setTag(playbackImageTag);

                int imgWidth = uniformHeight / 2, imgHeight = uniformHeight / 2;                // In real device pixels
                lparams = new RelativeLayout.LayoutParams(imgWidth, imgHeight);
                // Half the row height, vertically centred, inset a quarter of the row from the
                // right, e.g. 26px with 13px margins for a 52px row.
                lparams.setMargins(0, (uniformHeight - imgHeight) / 2, imgWidth / 2, 0);
                lparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                cellLayoutView.addView(playbackImageView, lparams);

                if (error != null) {
                    playbackImageView.setImageResource(R.drawable.error);
                } else if (locked) {
					playbackImageView.setImageResource(R.drawable.locked);
				} else {
					// Every unlocked row gets the animation, but it is visible only on the current
					// track while playing.
					playbackImageView.setVisibility((playing && position == trackNumber) ? View.VISIBLE : View.INVISIBLE);
					AnimationDrawable animation = new AnimationDrawable();
					animation.setOneShot(false);

					if (playingAnimationColor != NOCOLOR) {
						animation.setAlpha(Color.alpha(playingAnimationColor));
						animation.setColorFilter(Color.argb(255, Color.red(playingAnimationColor),
								Color.green(playingAnimationColor), Color.blue(playingAnimationColor)), PorterDuff.Mode.SRC_ATOP);
					}

					for (Bitmap image : playbackImages) {
						BitmapDrawable bd = new BitmapDrawable(getContext().getResources(), image);
						// Each frame is shown for 33 ms, and the loop repeats because the
						// animation is not one-shot.
						animation.addFrame(bd, 33);
					}

					// Add animation
					playbackImageView.setBackground(animation);
					// The animation is started from a posted runnable, which runs after the row
					// has been returned to the list.
					post(new Runnable() {
						public void run() {
							((AnimationDrawable) playbackImageView.getBackground()).start();
						}
					});
				}
            }
			
			return cellLayoutView;			
		}	
	}

	public void setShowMediaButtons(boolean flag) {
		if (showMediaButtons != flag) {
			showMediaButtons = flag;

			// GONE rather than INVISIBLE, so the buttons take no space in the layout.
			prevButton.setVisibility(showMediaButtons ? View.VISIBLE : View.GONE);
			playButton.setVisibility(showMediaButtons ? View.VISIBLE : View.GONE);
			nextButton.setVisibility(showMediaButtons ? View.VISIBLE : View.GONE);
		}
	}

//	
// Observable implementation
//

	@Override
	public void addObserver(Object observer, String keyPath, int options, Object context) {		
		// All Observable calls are forwarded to the observation manager made in the constructor.
		om.addObserver(observer, keyPath, options, context);		
	}
	
	@Override
	public void removeObserver(Object observer, String keyPath) {
		om.removeObserver(observer, keyPath);		
	}
	
	@Override
	public void willChangeValueForKey(String key) {
		om.willChangeValueForKey(key);
	}
	
	@Override
	public void didChangeValueForKey(String key) {
		om.didChangeValueForKey(key);
	}	
	
// 
// Utility methods
//

	private static boolean isValidColor(int col) {
		// Compares against the sentinel because 0 is a real colour (transparent) on Android.
		return col != NOCOLOR;
	}
}
