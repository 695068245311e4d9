/*
 * Receives snapshot progress as a page number and an animate flag.
 */
package com.altero.pugpig.panemanagement;

public interface SnapshotProgressCallback {
    void run(int pageNum, boolean animated);
}
