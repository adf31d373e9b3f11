/*
 * Callback for progress, completion and status; Downloader's constructor rejects a null one.
 */
package com.mediatek.ctrl.fota.downloader;

public interface IDownloadInterface {

	public abstract void onProgressUpdated(int progress);

	public abstract void onDownloadFinished();

	public abstract void onStatus(int status);

}
