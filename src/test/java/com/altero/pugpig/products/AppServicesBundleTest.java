/*
 * Checks the remote configuration bundle from end to end. Each test writes a
 * Publish_properties.json and a zipped bundle into a temporary directory, serves them from a
 * second content server, and points PPDynamicBundleManager at that server through useRemoteDomain
 * before it calls updateBundle. Results are read from the manager's pathForResource and
 * loadedBundleVersion, from the strings that PPStringUtils resolves, from the app's log and from
 * the dialogs recorded by ShadowDialog. AppServicesTest supplies the launch intent, the delegate,
 * the log search and a planted earlier bundle. The finally blocks revert to the built-in bundle so
 * that the next test starts from it.
 */
package com.altero.pugpig.products;

import android.app.Dialog;
import android.widget.TextView;

import com.altero.pugpig.AppRunner;
import com.altero.pugpig.TestContent;
import com.altero.pugpig.net.PPDynamicBundleManager;
import com.altero.pugpig.net.PPFileURLCache;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.stubs.ContentServer;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.UserDefaults;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.altero.pugpig.products.AppServicesTest.app;
import static com.altero.pugpig.products.AppServicesTest.link;
import static com.altero.pugpig.products.AppServicesTest.logged;
import static com.altero.pugpig.products.AppServicesTest.plantBundle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// The remote configuration bundle and the "please update" prompt. The app's static state stays with the first
// test's application: the test that runs the app's screens runs first.
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppServicesBundleTest {

    // With a remote domain set, the bundle update reads the publish properties, downloads and unpacks the active
    // version's bundle and, the app's build being below the minimum, asks once (over the edition list) to update;
    // the bundle's strings apply when the app next comes to the foreground, which runs the splash pass again.
    @Test
    public void a_remoteBundleAppliesOnForegroundAndAsksOnceToUpdate() throws Exception {
        // The bundle files get their own server, whose port useRemoteDomain reads back; the sample
        // content server is still needed to reach the edition list.
        File dir = Files.createTempDirectory("bundles").toFile();
        // A minimum build of 999.0 lies above the app's build, so the prompt is expected; active
        // version 7 names the directory the zip is fetched from.
        write(new File(dir, "Publish_properties.json"), "{\"active_version\":7,\"min_supported_build_versions\":{\"min_build_version_google\":\"999.0\"}}");
        // A valid colour, so this bundle passes the theme check, and an account title that differs
        // from the built-in one.
        writeBundle(new File(dir, "publish/config/7/google/config.zip"), "#FF0000", "Your account");
        ContentServer bundles = TestContent.startServer(dir, 0);
        ContentServer server = TestContent.startServer();
        try {
            AppRunner runner = new AppRunner();
            runner.launch(link(null));
            runner.runUntil(DocumentPickerViewController.class, 30000);
            // Extra run time lets start-up work finish before the domain is switched.
            runner.runFor(2000);
            useRemoteDomain(bundles.port());
            // Reset so that updatePrompts counts only the dialogs from this update.
            ShadowDialog.reset();

            PPDynamicBundleManager.updateBundle();
            // A theme path means that the bundle was unpacked and installed.
            Screens.waitFor(runner, 20000, () -> "bundle not installed", () -> PPDynamicBundleManager.pathForResource("assets/Theme.plist") != null);
            Screens.waitFor(runner, 10000, () -> "no update prompt", () -> updatePrompts() == 1);
            // Installing is not loading: the built-in string and a loaded version of 0 hold until
            // the app comes to the foreground.
            assertEquals("Account", PPStringUtils.get(R.string.pugpig_title_account));
            assertEquals(0, PPDynamicBundleManager.loadedBundleVersion());

            // Screens started after this count belong to the splash pass.
            int before = runner.started.size();
            app().willEnterForeground();
            assertEquals(7, PPDynamicBundleManager.loadedBundleVersion());
            assertEquals("Your account", PPStringUtils.get(R.string.pugpig_title_account));
            // the splash pass (on the splash screen the host still keeps) ends on a new edition list
            Screens.waitFor(runner, 10000, () -> "no splash pass after " + runner.started, () -> {
                for (int i = before; i < runner.started.size(); i++)
                    if (runner.started.get(i) instanceof DocumentPickerViewController)
                        return true;
                return false;
            });
            runner.runFor(3000);
            // The three seconds give a second prompt time to appear; a count still at one means
            // the splash pass did not ask again.
            assertEquals("asked again within a day", 1, updatePrompts());
        } finally {
            // Drops the bundle's string overrides and the stored minimum version, so later tests
            // see built-in strings and no pending prompt.
            StringUtils.localizedOverrides = null;
            PPDynamicBundleManager.revertToDefaultBundle();
            new UserDefaults().remove("PPMinSupportedVersion");
            server.stop();
            bundles.stop();
        }
    }

    // Rules: a bundle whose theme has no valid primary colour, or that is not a zip, is not installed (the active
    // one stays); a build at or above the minimum is not asked to update; properties with no active version reset
    // to the built-in bundle.
    @Test
    public void b_badBundlesAreRefusedAndNoActiveVersionResets() throws Exception {
        File dir = Files.createTempDirectory("bundles").toFile();
        // Minimum build 0 means no prompt is due, and the zip's theme holds text that is not a
        // colour.
        write(new File(dir, "Publish_properties.json"), "{\"active_version\":8,\"min_supported_build_versions\":{\"min_build_version_google\":\"0\"}}");
        writeBundle(new File(dir, "publish/config/8/google/config.zip"), "no colour", "Bad");
        ContentServer bundles = TestContent.startServer(dir, 0);
        try {
            AppRunner runner = new AppRunner();
            ShadowDialog.reset();
            // Version 5 is planted and loaded first as the active bundle; the refused updates
            // below must leave its directory in place.
            File planted = plantBundle(5);
            useRemoteDomain(bundles.port());
            // Cleared so that logged sees only this update's lines.
            ShadowLog.clear();
            PPDynamicBundleManager.updateBundle();
            Screens.waitFor(runner, 20000, () -> "no refusal", () -> logged("Bundle update 8 failed with invalid bundle"));
            runner.runFor(300);
            assertTrue("the active bundle stays", planted.isDirectory());
            assertNotNull(PPDynamicBundleManager.pathForResource(""));
            // A refused version leaves no directory beside the planted one.
            assertFalse(new File(planted.getParentFile(), "8").exists());
            assertEquals(0, updatePrompts());

            write(new File(dir, "Publish_properties.json"), "{\"active_version\":9}");
            // Plain text stored where the zip is expected.
            write(new File(dir, "publish/config/9/google/config.zip"), "not a zip");
            PPDynamicBundleManager.updateBundle();
            Screens.waitFor(runner, 20000, () -> "no refusal", () -> logged("Bundle update 9 failed: bad zip"));
            runner.runFor(300);
            assertTrue(planted.isDirectory());
            assertFalse(new File(planted.getParentFile(), "9").exists());

            // The properties parse but carry no active_version key.
            write(new File(dir, "Publish_properties.json"), "{\"latest_version\":8}");
            ShadowLog.clear();
            PPDynamicBundleManager.updateBundle();
            Screens.waitFor(runner, 20000, () -> "no reset", () -> logged("forcing reset to internal bundle"));
            // A null root path means that no downloaded bundle is in use.
            assertNull(PPDynamicBundleManager.pathForResource(""));
        } finally {
            PPDynamicBundleManager.revertToDefaultBundle();
            bundles.stop();
        }
    }

    /**
     * Counts the alert dialogs whose message is the update text among all dialogs shown since the
     * last ShadowDialog.reset; other dialogs are ignored.
     */
    private static int updatePrompts() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof android.app.AlertDialog && d.findViewById(android.R.id.message) != null
                    && "A new version of this app is available.".equals(String.valueOf(((TextView) d.findViewById(android.R.id.message)).getText())))
                n++;
        return n;
    }

    // The remote domain as the string pugpig_remote_config_domain would set it; its https requests are served
    // by the test's plain-http server on the port (no TLS server here).
    private static void useRemoteDomain(final int port) throws Exception {
        // The shared manager sits in a static field, read with a null target; its domain and cache
        // are replaced in place, so the next updateBundle uses them.
        Field shared = PPDynamicBundleManager.class.getDeclaredField("PPSharedDynamicBundleManager");
        shared.setAccessible(true);
        Object manager = shared.get(null);
        Field domain = PPDynamicBundleManager.class.getDeclaredField("domain");
        domain.setAccessible(true);
        // The host is never contacted, because the cache below keeps only the path of each URL.
        domain.set(manager, "bundles.example");
        Field cache = PPDynamicBundleManager.class.getDeclaredField("cache");
        cache.setAccessible(true);
        // The same base directory that plantBundle uses, so the replacement cache files its
        // downloads where the manager looks.
        String base = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "PPAppBundles");
        cache.set(manager, new PPFileURLCache(base) {
            @Override
            public void downloadURL(final URL url, final RunnableWith<Boolean> completion) {
                try {
                    // the cache files a URL by its path alone, so the http copy is the https one's
                    super.downloadURL(new URL("http://127.0.0.1:" + port + url.getFile()), completion);
                } catch (Exception e) {
                    // A URL that cannot be built reports failure through the completion instead of
                    // throwing into the manager.
                    completion.run(false);
                }
            }
        });
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // Every write, including a rewrite of the same file within one test, goes through
        // TestContent.touch.
        TestContent.touch(file);
    }

    private static void writeBundle(File zip, String primaryColor, String accountTitle) throws Exception {
        zip.getParentFile().mkdirs();
        // Starts from the shipped theme and replaces only the PrimaryColor string's text; groups 1
        // and 2 keep the key and the string tags around it.
        String theme = new String(Files.readAllBytes(new File("src/main/assets/Theme.plist").toPath()), StandardCharsets.UTF_8)
                .replaceFirst("(<key>PrimaryColor</key>\\s*<string>)[^<]*(</string>)", "$1" + primaryColor + "$2");
        // try-with-resources closes the stream, which finishes the zip before any request can
        // fetch it.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            out.putNextEntry(new ZipEntry("assets/Config.plist"));
            out.write(Files.readAllBytes(new File("src/main/assets/Config.plist").toPath()));
            out.putNextEntry(new ZipEntry("assets/Theme.plist"));
            out.write(theme.getBytes(StandardCharsets.UTF_8));
            // Two strings: the account title that the tests read, and a contents header.
            out.putNextEntry(new ZipEntry("res/values/strings.xml"));
            out.write(("<resources><string name=\"pugpig_label_tableofcontents_header\">Contents</string>"
                    + "<string name=\"pugpig_title_account\">" + accountTitle + "</string></resources>").getBytes(StandardCharsets.UTF_8));
        }
    }

}
