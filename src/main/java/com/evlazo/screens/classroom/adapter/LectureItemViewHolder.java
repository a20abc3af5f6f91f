/*
 * Binds one lecture row's widgets and keeps its download controls in step with progress events.
 * The four-argument constructor registers the holder with a DownloadEventUpdateObserver and keeps
 * a lecture-id-to-percent map shared with its caller. downloadEventReceived records every event in
 * that map but redraws the row only for the bound lecture. The enable* methods reset the row to a
 * download or delete icon and drop the lecture from the map, so a later tap can start a new
 * download. setLecture must be called before any event or enable* call, because each of them reads
 * lecture.id.
 */
package com.evlazo.screens.classroom.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.database.tables.LectureDownloadStatus;
import com.evlazo.screens.classroom.contract.DownloadEventUpdateObserver;
import com.evlazo.screens.classroom.contract.DownloadUpdateListener;
import com.evlazo.screens.classroom.contract.DownloadableViewHolder;
import com.evlazo.screens.classroom.contract.OnDownloadClickListener;
import com.evlazo.views.BallView;

import java.util.HashMap;

public class LectureItemViewHolder implements DownloadUpdateListener, DownloadableViewHolder {

    TextView tvLectureName, tvLectureDuration, tvAttachementCount, tvNotesCount;

    public ImageView ivStatusCompletion;

    ImageView ivNoteImageView, ivLecturePlay, ivDownloadedLecture, ivLectureOverlay, ivAttachmentView;

    BallView bvPercentComplete;

    ImageButton ibtDownload;

    public LectureDownloadStatus lecture;

    /**
     * Lecture id mapped to the last reported percent, shared with whoever built this holder. A key
     * being present means progress has been seen for that lecture, which blocks new download
     * clicks for it. The one-argument constructor leaves this null.
     */
    HashMap<Long, Integer> downloadedLectures;

    DownloadEventUpdateObserver downloadEventUpdateObserver;

    OnDownloadClickListener downloadClickListener;

    /**
     * Full constructor; unlike the one-argument one it does not look up ivLectureOverlay, so that
     * view stays null unless setIvLectureOverlay is called. The observer must be non-null because
     * it is used right away.
     */
    public LectureItemViewHolder(View lectureItemRootView, DownloadEventUpdateObserver downloadEventUpdateObserver, HashMap<Long, Integer> downloadedLectures,
                                 OnDownloadClickListener downloadClickListener) {
        this.tvLectureName = (TextView) lectureItemRootView.findViewById(R.id.tv_lecture_name_list_item);
        this.tvLectureDuration = (TextView) lectureItemRootView.findViewById(R.id.tv_lecture_time_list_item);
        this.ivLecturePlay = (ImageView) lectureItemRootView.findViewById(R.id.iv_lecture_play);
        this.ibtDownload = (ImageButton) lectureItemRootView.findViewById(R.id.ibt_lecture_download_list_item);
        this.bvPercentComplete = (BallView) lectureItemRootView.findViewById(R.id.bv_percent_completed);
        this.ivDownloadedLecture = (ImageView) lectureItemRootView.findViewById(R.id.iv_lecture_downloaded);
        this.tvAttachementCount = (TextView) lectureItemRootView.findViewById(R.id.tv_lecture_attachement_count);
        this.ivAttachmentView = (ImageView) lectureItemRootView.findViewById(R.id.iv_lecture_attachement_list_item);
        this.tvNotesCount = (TextView) lectureItemRootView.findViewById(R.id.tv_lecture_notes_count);
        this.ivNoteImageView = (ImageView) lectureItemRootView.findViewById(R.id.iv_lecture_notes_list_item);
        this.downloadedLectures = downloadedLectures;
        this.downloadEventUpdateObserver = downloadEventUpdateObserver;
        this.downloadClickListener = downloadClickListener;
        // Registration happens here, so a holder receives events from the moment it is
        // constructed, possibly before setLecture has bound a lecture.
        downloadEventUpdateObserver.addDownloadUpdateListener(this);
    }


    /**
     * Lightweight constructor with no map, observer or click listener. Of the download-state
     * methods, only enableDownloadIcon(boolean) checks for a null map; the others need the map
     * from the full constructor.
     */
    public LectureItemViewHolder(View lectureItemRootView) {
        this.tvLectureName = (TextView) lectureItemRootView.findViewById(R.id.tv_lecture_name_list_item);
        this.tvLectureDuration = (TextView) lectureItemRootView.findViewById(R.id.tv_lecture_time_list_item);
        this.ivLecturePlay = (ImageView) lectureItemRootView.findViewById(R.id.iv_lecture_play);
        this.ibtDownload = (ImageButton) lectureItemRootView.findViewById(R.id.ibt_lecture_download_list_item);
        this.bvPercentComplete = (BallView) lectureItemRootView.findViewById(R.id.bv_percent_completed);
        this.ivDownloadedLecture = (ImageView) lectureItemRootView.findViewById(R.id.iv_lecture_downloaded);
        this.ivLectureOverlay = (ImageView) lectureItemRootView.findViewById(R.id.iv_lecture_overlay);
        this.tvAttachementCount = (TextView) lectureItemRootView.findViewById(R.id.tv_lecture_attachement_count);
        this.ivAttachmentView = (ImageView) lectureItemRootView.findViewById(R.id.iv_lecture_attachement_list_item);
        this.tvNotesCount = (TextView) lectureItemRootView.findViewById(R.id.tv_lecture_notes_count);
        this.ivNoteImageView = (ImageView) lectureItemRootView.findViewById(R.id.iv_lecture_notes_list_item);
    }

    @Override
    public void downloadEventReceived(long lectureId, int percent) {

        // Stored for every lecture, not just the bound one, so the shared map tracks all progress
        // reported to this holder.
        downloadedLectures.put(lectureId, percent);
        if (lecture.id == lectureId) {
            // 100 or more counts as finished. For example, (id 7, 100) on a row bound to lecture 7
            // shows the delete icon and hides the progress ball and button. (7, 40) instead shows
            // the ball at 40 with the cancel image.
            if (percent >= 100) {
                ivDownloadedLecture.setVisibility(View.VISIBLE);
                ivDownloadedLecture.setImageResource(R.mipmap.ic_delete_black_24dp);
                bvPercentComplete.setVisibility(View.GONE);
                ibtDownload.setVisibility(View.GONE);
                // The click listener is replaced on each finished event; tapping the delete icon
                // reports onDownloadCancel with this holder, and does nothing if no listener was
                // given.
                ivDownloadedLecture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (downloadClickListener != null) {
                            downloadClickListener.onDownloadCancel(LectureItemViewHolder.this);
                        }
                    }
                });
            } else {
                ivDownloadedLecture.setVisibility(View.GONE);
                bvPercentComplete.setVisibility(View.VISIBLE);
                ibtDownload.setVisibility(View.VISIBLE);
                // Only the image changes here; no click listener is attached to ibtDownload in
                // this class.
                ibtDownload.setImageResource(R.mipmap.ic_cancel_black_24dp);
                bvPercentComplete.setComplete(percent);
            }
        }
    }

    /**
     * Resets the row to the download state. Removing the map entry is what re-enables the click
     * below, since the click is ignored while the lecture id is still a key.
     */
    public void enableDownloadIcon() {
        bvPercentComplete.setVisibility(View.GONE);
        ibtDownload.setVisibility(View.GONE);
        ivDownloadedLecture.setVisibility(View.VISIBLE);
        downloadedLectures.remove(lecture.id);
        ivDownloadedLecture.setImageResource(R.mipmap.ic_file_download_black);

        ivDownloadedLecture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked at tap time rather than when the listener is installed. If a progress
                // event for this lecture arrives after the reset, further taps do nothing until
                // the icon is reset again.
                if (downloadClickListener != null && !downloadedLectures.containsKey(lecture.id)) {
                    downloadClickListener.onDownloadClicked(LectureItemViewHolder.this);
                }
            }
        });

    }

    /**
     * Like enableDownloadIcon(), but showDownload false hides the icon entirely; the click
     * listener is installed either way.
     */
    public void enableDownloadIcon(boolean showDownload) {
        bvPercentComplete.setVisibility(View.GONE);
        ibtDownload.setVisibility(View.GONE);
        if (showDownload) {
            ivDownloadedLecture.setImageResource(R.mipmap.ic_file_download_black);
            ivDownloadedLecture.setVisibility(View.VISIBLE);
        } else {
            ivDownloadedLecture.setVisibility(View.GONE);
        }
        // This guard lets the method run on a holder built with the one-argument constructor.
        if (downloadedLectures != null) {
            downloadedLectures.remove(lecture.id);
        }

        ivDownloadedLecture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloadClickListener != null && !downloadedLectures.containsKey(lecture.id)) {
                    downloadClickListener.onDownloadClicked(LectureItemViewHolder.this);
                }
            }
        });

    }

    /**
     * Shows the delete icon for a lecture already on the device and clears its map entry. It does
     * not replace the icon's click listener, so whichever listener was set last stays attached.
     */
    public void enableDeviceIcon() {
        bvPercentComplete.setVisibility(View.GONE);
        ibtDownload.setVisibility(View.GONE);
        ivDownloadedLecture.setVisibility(View.VISIBLE);
        downloadedLectures.remove(lecture.id);
        ivDownloadedLecture.setImageResource(R.mipmap.ic_delete_black_24dp);
    }

    public ImageView getIvStatusCompletion() {
        return ivStatusCompletion;
    }

    public void setIvStatusCompletion(ImageView ivStatusCompletion) {
        this.ivStatusCompletion = ivStatusCompletion;
    }

    public TextView getTvLectureName() {
        return tvLectureName;
    }

    public void setTvLectureName(TextView tvLectureName) {
        this.tvLectureName = tvLectureName;
    }

    public TextView getTvLectureDuration() {
        return tvLectureDuration;
    }

    public void setTvLectureDuration(TextView tvLectureDuration) {
        this.tvLectureDuration = tvLectureDuration;
    }

    public TextView getTvAttachementCount() {
        return tvAttachementCount;
    }

    public void setTvAttachementCount(TextView tvAttachementCount) {
        this.tvAttachementCount = tvAttachementCount;
    }

    public ImageView getIvNoteImageView() {
        return ivNoteImageView;
    }

    public void setIvNoteImageView(ImageView ivNoteImageView) {
        this.ivNoteImageView = ivNoteImageView;
    }

    public TextView getTvNotesCount() {
        return tvNotesCount;
    }

    public void setTvNotesCount(TextView tvNotesCount) {
        this.tvNotesCount = tvNotesCount;
    }

    public ImageButton getIbtDownload() {
        return ibtDownload;
    }

    public void setIbtDownload(ImageButton ibtDownload) {
        this.ibtDownload = ibtDownload;
    }

    public ImageView getIvLecturePlay() {
        return ivLecturePlay;
    }

    public void setIvLecturePlay(ImageView ivLecturePlay) {
        this.ivLecturePlay = ivLecturePlay;
    }

    public ImageView getIvDownloadedLecture() {
        return ivDownloadedLecture;
    }

    public void setIvDownloadedLecture(ImageView ivDownloadedLecture) {
        this.ivDownloadedLecture = ivDownloadedLecture;
    }

    public BallView getBvPercentComplete() {
        return bvPercentComplete;
    }

    public void setBvPercentComplete(BallView bvPercentComplete) {
        this.bvPercentComplete = bvPercentComplete;
    }

    public ImageView getIvLectureOverlay() {
        return ivLectureOverlay;
    }

    public void setIvLectureOverlay(ImageView ivLectureOverlay) {
        this.ivLectureOverlay = ivLectureOverlay;
    }

    public LectureDownloadStatus getLecture() {
        return lecture;
    }

    public void setLecture(LectureDownloadStatus lecture) {
        // Rebinding changes which lecture id later events and clicks compare against; the map
        // entries for the previous lecture are left untouched.
        this.lecture = lecture;
    }

    public DownloadEventUpdateObserver getDownloadEventUpdateObserver() {
        return downloadEventUpdateObserver;
    }

    public void setDownloadEventUpdateObserver(DownloadEventUpdateObserver downloadEventUpdateObserver) {
        this.downloadEventUpdateObserver = downloadEventUpdateObserver;
    }

    public OnDownloadClickListener getDownloadClickListener() {
        return downloadClickListener;
    }

    public void setDownloadClickListener(OnDownloadClickListener downloadClickListener) {
        this.downloadClickListener = downloadClickListener;
    }

    public HashMap<Long, Integer> getDownloadedLectures() {
        return downloadedLectures;
    }

    public void setDownloadedLectures(HashMap<Long, Integer> downloadedLectures) {
        // Installed click listeners read this field when tapped, so they see a replacement map
        // rather than the one present when they were created.
        this.downloadedLectures = downloadedLectures;
    }
}
