/*
 * Builds the account settings menu in a fixed order: one entry per Pugpig authorisation in the
 * shared purchases manager, replaced by a matching configured custom provider where one matches;
 * then an in-app purchase entry when subscriptions can be bought; then leftover configured
 * providers; then one entry per bundled account_N.html asset. The menu is rebuilt by setup() and
 * on each KGAuthChangeNotification while the view is loaded.
 */
package com.altero.pugpig.products.settings;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.fragments.BaseFragment;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;

public class AccountViewController extends SettingsViewController {

	@Override
	public void init() {
		super.init();
	}

	@Override
	void setup() {
		populateMenu(menuOptions);
	}

	public static void populateMenu(MenuOptions menuOptions) {

		PPPurchasesManager purchasesManager = PPPurchasesManager.sharedManager();

		menuOptions.clear();

        ArrayList<Dictionary> configProviders = PPConfig.sharedConfig().accountProviders();
        //need to clone this so the list always contains the original datasource
        if (configProviders != null) {
            // Matched providers are removed from this list below, so working on a copy keeps them
            // in the shared config for the next rebuild.
            configProviders = (ArrayList<Dictionary>) configProviders.clone();
        }

		for (int i = 0; i < purchasesManager.pugpigAuths.size(); i++) {
			PPPugpigAuthorisation pugpigAuth = purchasesManager.pugpigAuths.get(i);

			String login = null;

			boolean customProviderAdded = false;

			if (configProviders != null) {
				for (Dictionary customProvider : configProviders) {
	                boolean success = addCustomAuthorisation(menuOptions, customProvider, pugpigAuth.name(), i, pugpigAuth.hasLoggedIn());
					if (success) {
						// Removing the match keeps it from matching a later authorisation or
						// reappearing in the leftover loop, and the break right after stops
						// iteration before the modified list can throw.
						configProviders.remove(customProvider);
						customProviderAdded = true;
						break;
					}
				}
			}

			if (!customProviderAdded) {

				// The title falls back from the logged-in indexed string to the indexed
				// third-party string, then to the plain one; indexes are shown from 1, so
				// authorisation 0 appears as 1.
				if (pugpigAuth.hasLoggedIn())
                    login = PPStringUtils.getLocalizedStringIndexed(R.string.pugpig_title_account_loggedinthirdparty, i+1);

				if (login == null || login.isEmpty())
                    login = PPStringUtils.getLocalizedStringIndexed(R.string.pugpig_title_account_thirdparty, i+1);

				if (login == null || login.length() == 0) {
					login = PPStringUtils.get(R.string.pugpig_title_account_thirdparty);
				}

				menuOptions.add(StringUtils.machineFormat("account_existing_subscribers:%d", i), login);
			}
		}

		if (purchasesManager.canBuySubscription()) {
			menuOptions.add("account_inapp_purchases", PPStringUtils.get(R.string.pugpig_title_account_appstore));
		}

		int index = 0;
		if (configProviders != null) {
			// Leftover providers are numbered from the authorisation count plus one, so with two
			// authorisations they start at 3, and the number advances only when a call returns
			// true.
			index = purchasesManager.pugpigAuths.size() + 1;

			for (Dictionary customProvider : configProviders) {
                // Passing the provider's own Authorisation Provider value makes the match test
                // always pass, so each leftover is added through its Class or Action.
                boolean success = addCustomAuthorisation(menuOptions, customProvider, (String)customProvider.objectForKey("Authorisation Provider"), index, false);
                if (success) index++;
			}
		}

		boolean hasAccountsPage = true;
		// Probes account_1.html, account_2.html and so on, stopping at the first that cannot be
		// opened, so a gap in the numbering hides every later page.
		for (index = 1; hasAccountsPage; index++) {

			String accountFilename = StringUtils.machineFormat("account_%d.html", index);
			try {
				Application.assets().open(accountFilename);

				menuOptions.add(StringUtils.machineFormat("account_webcontent_%d", index),
                        PPStringUtils.getLocalizedStringIndexed( R.string.pugpig_title_account, index));

			} catch (IOException e) {
				hasAccountsPage = false;
			}
		}
	}

	/**
	 * Returns true only when the provider matches authorisationProvider (both null or equal) and
	 * PPCustomClassHelper returns an object for its Class, after adding a
	 * settings_custom_<class>:<index> entry. A provider with an Action but no Class adds a
	 * settings_customaction_<action> entry and returns false.
	 */
	private static boolean addCustomAuthorisation(MenuOptions menuOptions, Dictionary customProvider, String authorisationProvider, int index, boolean loggedIn) {

		String customAuthorisation = (String)customProvider.objectForKey("Authorisation Provider");
		if ((customAuthorisation == null && authorisationProvider == null) || customAuthorisation != null && customAuthorisation.equals(authorisationProvider)) {
			String action = (String)customProvider.objectForKey("Action");
			String className = (String)customProvider.objectForKey("Class");
			String title = null;

			if (className != null && (className = className.trim()) != null) {
				Object customController = PPCustomClassHelper.classFromName(className, "com.altero.pugpig.products.settings.fragments", BaseFragment.class);
				if (customController != null) {

					if (loggedIn)
						title = (String) customProvider.objectForKey("Logged In Title");

					if (title == null || title.isEmpty())
						title = (String) customProvider.objectForKey("Title");

					menuOptions.add(StringUtils.machineFormat("settings_custom_%s:%s", className, index), title);
					return true;
				}
			} else if (action != null) {
                title = (String)customProvider.objectForKey("Title");
                menuOptions.add(StringUtils.machineFormat("settings_customaction_%s", action), title);
			}

		}

		return false;
	}

	@Override
	String screenTitle() {
		return PPStringUtils.get(R.string.pugpig_title_account);
	}

	@Override
	String screenSubtitle() {
		return PPStringUtils.get(R.string.pugpig_subtitle_account);
	}

	@Override
	public MenuOptions menuOptions() {
		return menuOptions;
	}

    @Override
    protected String screenName() {
        return "/" + PPStringUtils.get(R.string.pugpig_title_account);
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        NotificationCenter.addObserver(this, "authChangeNotification", "KGAuthChangeNotification", null);
    }

    @Override
    public void viewDidUnload() {
        super.viewDidUnload();

        NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
    }

    /**
     * Called by name through NotificationCenter; setup() refills the same list the fragment's
     * adapter displays, so a change notification is all it needs to redraw.
     */
    private void authChangeNotification() {
        setup();

        ((ListFragment)getSupportFragmentManager().findFragmentById(R.id.settings_list)).dataChanged();

    }

	@Override
	String subtitleThemeKey() {
		return "Account.Menu.Subtitle";
	}
}
