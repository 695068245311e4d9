/*
 * Performs a one-time wipe of leftover app data across two launches, driven by marker files in the
 * app's files directory. On the first check, unwanted top-level entries in the app's storage
 * directories get a ".KGSandboxReset" suffix, and a "started" marker is written. On a later launch
 * that sees this marker, a background thread deletes the renamed entries and writes the "done"
 * marker. Once "done" exists, later launches only register the files directory. If a "KGDocuments"
 * entry is present, the wipe is skipped and "done" is written at once.
 */
package com.altero.pugpig.net;

import android.content.Context;
import android.os.Build;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.PPLog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SandboxReset {
    private static SandboxReset sharedInstance;

    /**
     * Marker names start with "KG", so the files-directory scan below never renames them.
     */
    private static final String MARK_DONE = "KGSandboxReset.done";
    private static final String MARK_STARTED = "KGSandboxReset.started";
    private static final String MARK_TO_CLEAN = ".KGSandboxReset";

    private static final String FILES_DIR = "FilesDir";

    /**
     * Keyed by directory role. The files directory is registered first because every marker path
     * is built from it.
     */
    private Map<String, File> fileDirs = new HashMap<String, File>();

    public static SandboxReset sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new SandboxReset();
        }

        return sharedInstance;
    }

    public void onApplicationCreate(Context context) {
        // Makes repeat calls on the same instance do nothing, since the map is non-empty after the
        // first call.
        if (fileDirs.size() == 0) {
            PPLog.Log("SandboxReset: Checking");

            fileDirs.put(FILES_DIR, context.getFilesDir());

            if (!FileManager.fileExistsAtPath(getFilesDirPath() + MARK_DONE)) {
                initFileDirs(context);

                if (!FileManager.fileExistsAtPath(getFilesDirPath() + MARK_STARTED)) {

                    if (FileManager.fileExistsAtPath(getFilesDirPath() + "KGDocuments")) {
                        PPLog.Log("SandboxReset: KGDocuments found");
                        markAsDone();
                    } else {
                        // Files are renamed now and deleted on a later launch, so nothing is
                        // deleted during the launch that marks them.
                        int marked = markAllUnwantedFiles();

                        if (marked > 0) {
                            markAsStarted();
                        } else {
                            markAsDone();
                        }
                    }

                } else {
                    // Deletion runs off the calling thread, so this method logs and returns before
                    // the cleanup finishes.
                    new Thread(new Runnable() {
                        public void run() {
                            sharedInstance.cleanUp();
                        }
                    }).start();
                }
            }

            PPLog.Log("SandboxReset: Done");
        }
    }

    private void initFileDirs(Context context) {
        fileDirs.put("CacheDir", context.getCacheDir());
        fileDirs.put("ObbDir", context.getObbDir());
        // These entries may be null when external storage is unavailable; the scan and cleanUp
        // skip null directories.
        fileDirs.put("ExternalFilesDir", context.getExternalFilesDir(null));
        fileDirs.put("ExternalCacheDir", context.getExternalCacheDir());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fileDirs.put("CodeCacheDir", context.getCodeCacheDir());
            fileDirs.put("NoBackupFilesDir", context.getNoBackupFilesDir());
        }
    }

    /**
     * Scans only the immediate children of each directory and counts only successful renames.
     * Example: a files directory holding "PPConfig" and "foo.db", plus a cache directory holding
     * "img", gives 2, for "foo.db" and "img".
     */
    private int markAllUnwantedFiles() {
        int mark = 0;
        PPLog.Log("SandboxReset: Mark all files start");

        for (String fileDirKey : fileDirs.keySet()) {
            File fileDir = fileDirs.get(fileDirKey);

            if (fileDir == null) {
                continue;
            }

            File[] files = fileDir.listFiles();

            if (files != null) {
                for (File file : files) {
                    if (file.getName().endsWith(".dex")) {
                        continue;
                    }

                    // These exclusions apply only in the files directory; the same names in other
                    // directories are still marked.
                    if (fileDirKey.equals(FILES_DIR) && (
                            file.getName().equals("instant-run") ||
                                    file.getName().startsWith("KG") ||
                                    file.getName().startsWith("PP") ||
                                    file.getName().equals("Library")
                    )) {
                        continue;
                    }

                    if (file.getAbsolutePath().contains("urbanairship")) {
                        continue;
                    }

                    if (file.getName().equals("acsCookies")) {
                        continue;
                    }

                    Helper.Log("SandboxReset: Mark clean = %s", file.getAbsolutePath());

                    if (file.renameTo(new File(file.getAbsolutePath() + MARK_TO_CLEAN))) {
                        ++mark;
                    }
                }
            }
        }

        PPLog.Log("SandboxReset: Mark all files done = %s", mark);

        return mark;
    }

    /**
     * Deletes only entries that carry the suffix, so files created after marking survive. A
     * failure on one entry is logged and the remaining entries are still tried.
     */
    private void removeDir(File dir) {
        if (dir != null && dir.exists()) {
            String[] files = dir.list();

            if (files != null) {
                for (String file : files) {
                    if (file.endsWith(MARK_TO_CLEAN)) {
                        try {
                            PPLog.Log("SandboxReset: Clearing %s", dir.getName() + "/" + file.replace(MARK_TO_CLEAN, ""));

                            FileManager.removeItemAtPath(dir.getAbsolutePath() + "/" + file);

                        } catch (Exception e) {
                            PPLog.Log("SandboxReset: Error %s", e.getMessage());
                        }
                    }
                }
            }
        }
    }

    private void cleanUp() {
        PPLog.Log("SandboxReset: Clean up start");

        for (File dir : fileDirs.values()) {
            if (dir != null) {
                removeDir(dir);
            }
        }

        // Reached after every directory is processed, even if some deletions failed, so failed
        // entries are not retried on later launches.
        markAsDone();

        PPLog.Log("SandboxReset: Clean up done");
    }

    private void markAsStarted() {
        DataUtils.writeToFile(new byte[]{}, getFilesDirPath() + MARK_STARTED);
    }

    /**
     * The done marker is written before the started marker is removed, and done is checked first
     * on launch.
     */
    private void markAsDone() {
        DataUtils.writeToFile(new byte[]{}, getFilesDirPath() + MARK_DONE);

        FileManager.removeItemAtPath(getFilesDirPath() + MARK_STARTED);
    }

    /**
     * The trailing slash lets marker names be appended directly.
     */
    private String getFilesDirPath() {
        return fileDirs.get(FILES_DIR).getPath() + "/";
    }

}
