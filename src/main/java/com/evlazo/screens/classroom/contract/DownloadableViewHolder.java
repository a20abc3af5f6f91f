/*
 * Empty marker interface that lets a holder be passed to OnDownloadClickListener.
 */
package com.evlazo.screens.classroom.contract;

public interface DownloadableViewHolder {}
