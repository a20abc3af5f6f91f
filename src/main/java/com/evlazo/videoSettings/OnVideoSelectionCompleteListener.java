/*
 * Callback the quality dialog uses to report its outcome: the confirmed video with its auto flag,
 * or a cancel, each with the row holder, lecture and status code.
 */
package com.evlazo.videoSettings;

import com.evlazo.database.tables.LectureDownloadStatus;
import com.evlazo.models.Video;
import com.evlazo.screens.classroom.adapter.LectureItemViewHolder;

public interface OnVideoSelectionCompleteListener
{
  void onPositiveButtonClicked(LectureItemViewHolder lectureItemViewHolder, LectureDownloadStatus lectureDownloadStatus, Video video, int statusCode, boolean isAuto);

  void onCancelled(LectureItemViewHolder lectureItemViewHolder, LectureDownloadStatus lectureDownloadStatus, int statusCode);
}
