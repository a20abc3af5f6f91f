/*
 * Renders a classroom's curriculum as an expandable list. Group 0 is a fixed curriculum header,
 * and each later group g shows chapter g - 1 with its lectures as children. Each child row shows
 * the lecture's number, name, duration, watched state, note and attachment counts, and a highlight
 * when it is the activity's current lecture. Its download controls are driven by a shared map from
 * lecture id to percent downloaded. Clicks on those controls reach the OnDownloadClickListener
 * with the row's view holder, whose lecture field the bind step fills in. The map is read when a
 * row is bound and again when its download icon is clicked, so changes to it between those moments
 * are seen at click time.
 */
package com.evlazo.screens.classroom.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.database.tables.ChapterDownloaded;
import com.evlazo.database.tables.ClassroomDownloaded;
import com.evlazo.database.tables.LectureDownloadStatus;
import com.evlazo.screens.classroom.activity.ClassroomActivity;
import com.evlazo.screens.classroom.contract.DownloadEventUpdateObserver;
import com.evlazo.screens.classroom.contract.OnDownloadClickListener;
import com.evlazo.utils.DateTimeUtil;

import java.util.HashMap;

public class CourseExpandableAdapter extends ClassroomExpandableAdapter {

    /**
     * Passed to each new row's view holder together with the download map and the click listener.
     */
    DownloadEventUpdateObserver downloadEventUpdateObserver;
    /**
     * Lecture id to download percent; a value of 100 or more counts as finished, and a lecture
     * absent from the map shows the download icon.
     */
    HashMap<Long, Integer> downloadedLectures;

    public CourseExpandableAdapter(Context context,
                                   ClassroomDownloaded lClassroomDownloaded,
                                   ExpandableListView classroomListView,
                                   OnDownloadClickListener downloadClickListener,
                                   DownloadEventUpdateObserver downloadEventUpdateObserver,
                                   HashMap<Long, Integer> downloadedLectures) {
        super(context, lClassroomDownloaded, classroomListView, downloadClickListener);
        this.downloadEventUpdateObserver = downloadEventUpdateObserver;
        this.downloadedLectures = downloadedLectures;

        // The context must be a ClassroomActivity or this cast throws ClassCastException; its
        // current lecture decides which row getChildView highlights.
        ClassroomActivity classroomActivity = (ClassroomActivity) context;
        if (classroomActivity != null) {
            this.currentLecture = classroomActivity.getLecture();
        }
    }


    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        /** set group name **/
        View chapterView = LayoutInflater.from(mContext).inflate(R.layout.chapter_parent_list_item, parent, false);

        // A new view is inflated on each call and convertView is ignored, so group rows are not
        // recycled.
        TextView tvChapterTitle = (TextView) chapterView.findViewById(R.id.tv_chapter_title);
        TextView tvTotalDuration = (TextView) chapterView.findViewById(R.id.tv_chapter_duration);
        ImageView ivDownloadIcon = (ImageView) chapterView.findViewById(R.id.iv_chapter_download);

        // Group 0 has no chapter behind it, so its duration and download icon are hidden.
        if (groupPosition == 0) {
            tvTotalDuration.setVisibility(View.GONE);
            ivDownloadIcon.setVisibility(View.GONE);

            tvChapterTitle.setText(mContext.getString(R.string.curriculum));
        } else {
            // Sums the chapter's lecture durations in seconds, e.g. lectures of 600 and 900 pass
            // 1500 to getDurationHoursFromSeconds; an empty chapter passes 0.
            long totalTime = 0;
            ivDownloadIcon.setVisibility(View.GONE);

            for (LectureDownloadStatus lectureDownloadStatus : mClassroom.getChapters().get(groupPosition - 1).lectures) {
                totalTime += lectureDownloadStatus.duration;
            }

            tvTotalDuration.setText(DateTimeUtil.getDurationHoursFromSeconds(totalTime));
            // The number shown is the group position, so chapter index 1 is labelled "2." followed
            // by its name.
            tvChapterTitle.setText(groupPosition + "." + mClassroom.getChapters().get(groupPosition - 1).name);
        }

        return chapterView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        LectureItemViewHolder lectureItemViewHolder;
        // View-holder reuse: a new row stores its holder as the view tag and a recycled row gets
        // it back, so every widget below must be reset on each bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.lecture_child_list_item, parent, false);
            lectureItemViewHolder = new LectureItemViewHolder(convertView, downloadEventUpdateObserver, downloadedLectures,
                    downloadClickListener);
            lectureItemViewHolder.ivStatusCompletion = (ImageView) convertView.findViewById(R.id.lecture_view_status_circle);
            convertView.setTag(lectureItemViewHolder);
        } else {
            lectureItemViewHolder = (LectureItemViewHolder) convertView.getTag();
        }

        // Children read chapter groupPosition - 1, so this relies on group 0 having no children.
        ChapterDownloaded chapter = mClassroom.getChapters().get(groupPosition - 1);
        // Stamps order, classroom and section onto the chapter and lecture on each bind, so the
        // lecture the listener reads through the holder knows where it sits; e.g. the second
        // lecture of group 3 gets sectionOrder 2 and lectureOrder 1.
        chapter.sortOrder = groupPosition - 1;
        final LectureDownloadStatus lecture = chapter.lectures.get(childPosition);
        lecture.sectionOrder = groupPosition - 1;
        lecture.lectureOrder = childPosition;
        lecture.classroomId = mClassroom.id;
        lecture.classroomName = mClassroom.getUnitName();
        lecture.sectionId = chapter.id;
        lecture.sectionName = chapter.name;
        lectureItemViewHolder.lecture = lecture;
        // Numbering restarts at 1 in each chapter, so child 0 shows "1." followed by the name.
        lectureItemViewHolder.tvLectureName.setText((childPosition + 1) + "." + lecture.name);
        lectureItemViewHolder.tvNotesCount.setText(lecture.getNoteCount() + "");
        lectureItemViewHolder.tvAttachementCount.setText(lecture.attachmentCount + "");

        // The current lecture is drawn in deep orange; every other row is reset to black text and
        // a gray play icon, which recycled rows need.
        if (currentLecture != null && currentLecture.getLectureId().equals(lecture.getLectureId())) {
            lectureItemViewHolder.tvLectureName.setTextColor(mContext.getResources().getColor(R.color.deep_orange));
            lectureItemViewHolder.ivLecturePlay.setColorFilter(ContextCompat.getColor(mContext,
                    R.color.deep_orange));
        } else {
            lectureItemViewHolder.tvLectureName.setTextColor(Color.BLACK);
            lectureItemViewHolder.ivLecturePlay.setColorFilter(ContextCompat.getColor(mContext,
                    R.color.gray));
        }
        String duration = DateTimeUtil.getDurationMinutesFromSeconds(lecture.duration);

        lectureItemViewHolder.tvLectureDuration.setText(duration);

        // watchedState 0 shows an empty marker, 1 a half circle, and any other value a full
        // circle.
        if (lecture.watchedState == 0) {
            lectureItemViewHolder.ivStatusCompletion.setImageResource(R.mipmap.ic_null);
        } else if (lecture.watchedState == 1) {
            lectureItemViewHolder.ivStatusCompletion.setImageResource(R.mipmap.half_circle);
        } else {
            lectureItemViewHolder.ivStatusCompletion.setImageResource(R.mipmap.full_circle);
        }


        // A final alias of the holder so the anonymous click listeners below can capture it.
        final LectureItemViewHolder finalLectureItemViewHolder = lectureItemViewHolder;
        // At 100 percent or more the row shows a delete icon whose click calls onDownloadCancel;
        // below 100 it shows the cancel button and passes the percent, e.g. 40, to the progress
        // view.
        if (downloadedLectures.containsKey(lecture.id)) {
            int percentComplete = downloadedLectures.get(lecture.id);
            if (percentComplete >= 100) {
                /** Download Completed **/
                lectureItemViewHolder.bvPercentComplete.setVisibility(View.GONE);
                lectureItemViewHolder.ibtDownload.setVisibility(View.GONE);

                lectureItemViewHolder.ivDownloadedLecture.setVisibility(View.VISIBLE);
                lectureItemViewHolder.ivDownloadedLecture.setImageResource(R.mipmap.ic_delete_black_24dp);
                lectureItemViewHolder.ivDownloadedLecture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (downloadClickListener != null) {
                            downloadClickListener.onDownloadCancel(finalLectureItemViewHolder);
                        }
                    }
                });
            } else {
                /** In Download state **/
                lectureItemViewHolder.ivDownloadedLecture.setVisibility(View.GONE);
                lectureItemViewHolder.ibtDownload.setVisibility(View.VISIBLE);
                lectureItemViewHolder.bvPercentComplete.setVisibility(View.VISIBLE);
                lectureItemViewHolder.ibtDownload.setImageResource(R.mipmap.ic_cancel_black_24dp);
                lectureItemViewHolder.bvPercentComplete.setComplete(percentComplete);
            }
        } else {
            // When the lecture is not in the map, a click requests a download only if the lecture
            // is still absent at click time, so a click after the map gains an entry does not
            // request it again.
            lectureItemViewHolder.enableDownloadIcon();
            lectureItemViewHolder.ivDownloadedLecture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (downloadClickListener != null) {
                        if (!downloadedLectures.containsKey(lecture.id)) {
                            downloadClickListener.onDownloadClicked(finalLectureItemViewHolder);
                        }
                    }
                }
            });
        }

        // Runs after the download block so a locked lecture overrides it: joining the classroom
        // marks each bound lecture playable, playable or public lectures get the play icon, and
        // any other lecture gets a lock with download controls hidden and the completion marker
        // cleared.
        if (mClassroom.hasJoined) {
            lecture.isPlayable = true;
            lectureItemViewHolder.ivLecturePlay.setImageResource(R.mipmap.ic_play_circle_outline_black);
        } else if (lecture.isPlayable) {
            lectureItemViewHolder.ivLecturePlay.setImageResource(R.mipmap.ic_play_circle_outline_black);
        } else if (lecture.isPublic) {
            lectureItemViewHolder.ivLecturePlay.setImageResource(R.mipmap.ic_play_circle_outline_black);
        } else {
            lectureItemViewHolder.bvPercentComplete.setVisibility(View.GONE);
            lectureItemViewHolder.ibtDownload.setVisibility(View.GONE);
            lectureItemViewHolder.ivDownloadedLecture.setVisibility(View.GONE);
            lectureItemViewHolder.ivLecturePlay.setImageResource(R.mipmap.ic_lock_black);
            lectureItemViewHolder.ivStatusCompletion.setImageResource(R.mipmap.ic_null);
        }
        // A zero note count is made INVISIBLE, keeping its space in the row, while a zero
        // attachment count below is made GONE and collapses.
        if (lecture.getNoteCount() > 0) {
            lectureItemViewHolder.tvNotesCount.setVisibility(View.VISIBLE);
            lectureItemViewHolder.ivNoteImageView.setVisibility(View.VISIBLE);

        } else {
            lectureItemViewHolder.tvNotesCount.setVisibility(View.INVISIBLE);
            lectureItemViewHolder.ivNoteImageView.setVisibility(View.INVISIBLE);

        }
        if (lecture.attachmentCount > 0) {
            lectureItemViewHolder.tvAttachementCount.setVisibility(View.VISIBLE);
            lectureItemViewHolder.ivAttachmentView.setVisibility(View.VISIBLE);
        } else {
            lectureItemViewHolder.tvAttachementCount.setVisibility(View.GONE);
            lectureItemViewHolder.ivAttachmentView.setVisibility(View.GONE);
        }
        // Set on every bind whatever the download state, so this button reports onDownloadCancel
        // with the holder and the lecture just bound.
        lectureItemViewHolder.ibtDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (downloadClickListener != null) {
                    downloadClickListener.onDownloadCancel(finalLectureItemViewHolder);
                }

            }
        });

        return convertView;
    }
}
