/*
 * Callbacks for starting or cancelling a download, each given the DownloadableViewHolder involved.
 */
package com.evlazo.screens.classroom.contract;

public interface OnDownloadClickListener {

    void onDownloadClicked(DownloadableViewHolder viewHolder);

    void onDownloadCancel(DownloadableViewHolder viewHolder);
}
