/*
 * Builds the general settings view by inflating its layout, setting the title, and then wiring
 * four groups of controls. Each group reads its current value from the shared config, the content
 * settings or the app delegate, and writes user changes straight back. The fragment keeps no
 * fields of its own; the listeners capture what they need, such as the app delegate and the list
 * of archive durations. Controls whose feature is off in the config are hidden, not removed, so
 * the layout's IDs always resolve.
 */
package com.altero.pugpig.products.settings.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.PugpigProducts;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The "General" settings page: text size and night mode (when enabled in the config), how long
 * editions are kept before auto-archiving, and automatic downloads on Wi-Fi and mobile data.
 */
public class SettingsGeneralFragment extends BaseFragment {

	/**
	 * Auto-archive choices in days; 0 means never.
	 */
	private static final int[] AUTO_ARCHIVE_DAYS = { 0, 7, 14, 30, 60, 90 };

	protected ViewGroup init(LayoutInflater inflater, ViewGroup root) {

		// Inflated without attaching to root (false), so the caller adds the returned view itself.
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.settings_general, root, false);
		PPStringUtils.setTextView(R.string.pugpig_title_settings_general, rootView.findViewById(R.id.settings_title));

		AppDelegate appDelegate = (AppDelegate) Application.delegate();
		PPConfig config = PPConfig.sharedConfig();

		setupTextSize(rootView, config);
		setupNightMode(rootView, config);
		setupAutoArchive(rootView, appDelegate);
		setupAutomaticDownloads(rootView, appDelegate);

		return rootView;
	}

	/**
	 * One seek bar step per configured font size; hidden unless resizing is on with 2+ sizes.
	 */
	private void setupTextSize(ViewGroup rootView, PPConfig config) {
		TextView label = rootView.findViewById(R.id.text_resize_label);
		SeekBar seekBar = rootView.findViewById(R.id.text_resize_seekbar);
		// fontSizes() never returns an empty list, so the count is at least 1.
		int fontSizesCount = config.fontSizes().size();

		if (config.enableTextResize() && fontSizesCount > 1) {
			PPStringUtils.setTextView(R.string.pugpig_title_textresize_dynamic, label);
			label.setVisibility(View.VISIBLE);
			seekBar.setVisibility(View.VISIBLE);
			// Max is count minus one, so progress runs from 0 to count minus one and indexes the
			// font size list; with three sizes the bar has positions 0, 1 and 2.
			seekBar.setMax(fontSizesCount - 1);
			// The progress is set before the listener, so restoring it saves nothing.
			seekBar.setProgress(PugpigProducts.contentFontSize());
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags are saved; programmatic setProgress calls also fire this
					// listener, with fromUser false.
					if (fromUser) {
						PugpigProducts.setContentFontSize(progress);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
		} else {
			label.setVisibility(View.GONE);
			seekBar.setVisibility(View.GONE);
		}
	}

	private void setupNightMode(ViewGroup rootView, PPConfig config) {
		Switch nightModeToggle = rootView.findViewById(R.id.night_mode_toggle);

		if (config.enableNightMode()) {
			PPStringUtils.setTextView(R.string.pugpig_toolbar_icon_nightmode, nightModeToggle);
			nightModeToggle.setVisibility(View.VISIBLE);
			// The switch is checked before its listener is attached, so showing the stored value
			// does not write it back.
			nightModeToggle.setChecked(PugpigProducts.contentNightMode());
			nightModeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
					PugpigProducts.setContentNightMode(isChecked);
				}
			});
		} else {
			nightModeToggle.setVisibility(View.GONE);
		}
	}

	/**
	 * A stored duration that is not one of the choices is added to them, so it stays selected.
	 */
	private void setupAutoArchive(ViewGroup rootView, final AppDelegate appDelegate) {
		PPStringUtils.setTextView(R.string.pugpig_title_autoarchive, rootView.findViewById(R.id.auto_archive_label));
		Spinner spinner = rootView.findViewById(R.id.auto_archive_spinner);

		// The stored duration; a negative value is treated as 0 (never) when it is matched against
		// the choices below.
		int current = appDelegate.autoArchiveDuration();
		final ArrayList<Integer> days = new ArrayList<>();
		for (int d : AUTO_ARCHIVE_DAYS) {
			days.add(d);
		}
		// Example: a stored 45 is not a choice, so the list becomes 0, 7, 14, 30, 45, 60, 90 and
		// 45 is selected. A negative value matches 0 and adds nothing.
		if (!days.contains(Math.max(current, 0))) {
			days.add(current);
			Collections.sort(days);
		}

		ArrayList<String> titles = new ArrayList<>();
		for (int d : days) {
			// Any value of 0 or less is labelled never; other values use the days format with the
			// number filled in.
			titles.add(d <= 0 ? PPStringUtils.get(R.string.pugpig_autoarchive_never)
					: PPStringUtils.userFormat(PPStringUtils.get(R.string.pugpig_autoarchive_days), d));
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<>(rootView.getContext(), android.R.layout.simple_spinner_item, titles);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// indexOf always finds an entry because the block above made sure it is present; a
		// negative stored value selects never.
		spinner.setSelection(days.indexOf(Math.max(current, 0)));

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner reports its initial selection too; only a change is saved.
				int selected = days.get(position);
				if (selected != appDelegate.autoArchiveDuration()) {
					appDelegate.setAutoArchiveDuration(selected);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * The two switches are independent, and each writes its own flag on every change without
	 * checking the other.
	 */
	private void setupAutomaticDownloads(ViewGroup rootView, final AppDelegate appDelegate) {
		PPStringUtils.setTextView(R.string.pugpig_title_automatic_downloads, rootView.findViewById(R.id.automatic_downloads_label));

		Switch wifiToggle = rootView.findViewById(R.id.wifi_downloads_toggle);
		PPStringUtils.setTextView(R.string.pugpig_label_wifi_downloads, wifiToggle);
		// As with night mode, the switch is checked before its listener is set, so the initial
		// state is not written back; the mobile switch below works the same way.
		wifiToggle.setChecked(appDelegate.allowWifiAutomaticDownloads());
		wifiToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				appDelegate.setAllowWifiAutomaticDownloads(isChecked);
			}
		});

		Switch mobileToggle = rootView.findViewById(R.id.mobile_downloads_toggle);
		PPStringUtils.setTextView(R.string.pugpig_label_mobile_downloads, mobileToggle);
		mobileToggle.setChecked(appDelegate.allowMobileAutomaticDownloads());
		mobileToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				appDelegate.setAllowMobileAutomaticDownloads(isChecked);
			}
		});
	}
}
