/*
 * Receives integer progress updates while an install is running.
 */
package com.velterio.skynav.ui.downloads;

public interface IInstallProgressCallback {
    void reportProgress(int progress);
}
