/*
 * Feeds an ExpandableListView of downloaded chapters, each expanding into its downloaded lectures,
 * with chapter totals and per-lecture state. Group positions index the chapter list and child
 * positions index that chapter's lectures list, so the count, getter and id methods all read the
 * same nested lists. getChildView styles each row from the lecture's download, watched and
 * playable state and the classroom's join state. It highlights the lecture set through
 * setCurrentLecture and sends delete taps to the OnDownloadClickListener. changeList and
 * removeLecture change data in place without notifying, so the caller must request a redraw
 * afterwards.
 */
package com.evlazo.screens.classroom.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.database.tables.ChapterDownloaded;
import com.evlazo.database.tables.ClassroomDownloaded;
import com.evlazo.database.tables.DownloadState;
import com.evlazo.database.tables.LectureDownloadStatus;
import com.evlazo.screens.classroom.contract.OnDownloadClickListener;
import com.evlazo.utils.DateTimeUtil;

import java.util.List;

/**
 * ExpandableListView Adapter for downloaded chapters and lectures
 */

public class DownloadedLectureExpandableAdapter extends BaseExpandableListAdapter {
    ExpandableListView mExpandableListView;
    Context mContext;
    ClassroomDownloaded mClassroom;
    List<ChapterDownloaded> mChapters;
    /**
     * Receives onDownloadCancel for both delete controls of a lecture row; when it is null, taps
     * do nothing.
     */
    OnDownloadClickListener downloadClickListener;
    /**
     * Lecture to highlight in deep orange; rows are matched by getLectureId, and null highlights
     * none.
     */
    LectureDownloadStatus currentLecture;

    public DownloadedLectureExpandableAdapter(Context context, List<ChapterDownloaded> chapterDownloaded, ExpandableListView expandableListView,OnDownloadClickListener downloadClickListener, ClassroomDownloaded classroomDownloaded){
        this.mContext = context;
        this.mChapters = chapterDownloaded;
        this.mExpandableListView = expandableListView;
        this.downloadClickListener = downloadClickListener;
        this.mClassroom = classroomDownloaded;


    }

    public LectureDownloadStatus getCurrentLecture() {
        return currentLecture;
    }

    public void setCurrentLecture(LectureDownloadStatus currentLecture) {
        this.currentLecture = currentLecture;
    }

    @Override
    public int getGroupCount() {
        return this.mChapters.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each chapter's lectures list must be non-null, since counts, getters and views read it
        // directly.
        return this.mChapters.get(groupPosition).lectures.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.mChapters.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.mChapters.get(groupPosition).lectures.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return this.mChapters.get(groupPosition).id;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return this.mChapters.get(groupPosition).lectures.get(childPosition).id;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // Group rows are inflated anew on each call; convertView is ignored.
        View rView = LayoutInflater.from(mContext).inflate(R.layout.chapter_parent_list_item,parent,false);
        TextView tvChapterTitle = (TextView)rView.findViewById(R.id.tv_chapter_title);
        ImageView ivChapterDownload = (ImageView)rView.findViewById(R.id.iv_chapter_download);
        TextView tvTotalDuration = (TextView)rView.findViewById(R.id.tv_chapter_duration);


        // INVISIBLE hides the chapter download icon but keeps its space, so the title and duration
        // keep their positions.
        ivChapterDownload.setVisibility(View.INVISIBLE);

        // Chapters are numbered from 1 by position, e.g. the first chapter named Intro shows
        // "1.Intro".
        tvChapterTitle.setText((groupPosition+1)+"."+mChapters.get(groupPosition).name);

        long totalTime = 0;
        // Durations are summed in seconds over the chapter's lectures, e.g. 600 and 1200 give 1800
        // for DateTimeUtil to format as hours.
        for(LectureDownloadStatus lectureDownloadStatus: mChapters.get(groupPosition).lectures){
            totalTime +=lectureDownloadStatus.duration;
        }
        tvTotalDuration.setText(DateTimeUtil.getDurationHoursFromSeconds(totalTime));
        return rView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
             LectureItemViewHolder lectureItemViewHolder;
        if(convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.lecture_child_list_item,parent,false);
            lectureItemViewHolder = new LectureItemViewHolder(convertView);
            // The status circle is assigned after the holder is built and is kept in the tag, so
            // recycled rows reuse it without another lookup.
            lectureItemViewHolder.ivStatusCompletion = (ImageView)convertView.findViewById(R.id.lecture_view_status_circle);
            convertView.setTag(lectureItemViewHolder);
        }else{
            lectureItemViewHolder = (LectureItemViewHolder)convertView.getTag();
        }
        final LectureDownloadStatus lecture = this.mChapters.get(groupPosition).lectures.get(childPosition);
        // The holder's lecture is replaced on every bind and both click listeners read the holder,
        // so a tap reports the lecture currently shown in a recycled row.
        lectureItemViewHolder.lecture = lecture;
        lectureItemViewHolder.tvLectureName.setText((childPosition + 1) + "." + lecture.name);
        lectureItemViewHolder.tvLectureDuration.setText(DateTimeUtil.getDurationMinutesFromSeconds(lecture.duration));
        lectureItemViewHolder.tvNotesCount.setText(""+lecture.getNoteCount());
        lectureItemViewHolder.tvAttachementCount.setText(""+lecture.attachmentCount);
        final LectureItemViewHolder holder = lectureItemViewHolder;
        lectureItemViewHolder.ibtDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloadClickListener != null){
                    downloadClickListener.onDownloadCancel(holder);
                }
            }
        });
        lectureItemViewHolder.ivDownloadedLecture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloadClickListener != null){
                    downloadClickListener.onDownloadCancel(holder);
                }
            }
        });
        // A watchedState of 0 shows an empty marker, 1 shows a half circle, and any other value
        // shows a full circle.
        if(lecture.watchedState==0){
            lectureItemViewHolder.ivStatusCompletion.setImageResource(R.mipmap.ic_null);
        }
        else if(lecture.watchedState==1){
            lectureItemViewHolder.ivStatusCompletion.setImageResource(R.mipmap.half_circle);
        }

        else{
            lectureItemViewHolder.ivStatusCompletion.setImageResource(R.mipmap.full_circle);
        }

        if(lecture.attachmentCount > 0){
            lectureItemViewHolder.tvAttachementCount.setVisibility(View.VISIBLE);
            lectureItemViewHolder.ivAttachmentView.setVisibility(View.VISIBLE);
        }else{
            lectureItemViewHolder.tvAttachementCount.setVisibility(View.GONE);
            lectureItemViewHolder.ivAttachmentView.setVisibility(View.GONE);
        }
        // Note visibility follows the notesCount field, while the number shown comes from
        // getNoteCount().
        if(lecture.notesCount > 0){
            lectureItemViewHolder.tvNotesCount.setVisibility(View.VISIBLE);
            lectureItemViewHolder.ivNoteImageView.setVisibility(View.VISIBLE);
        }else{
            lectureItemViewHolder.tvNotesCount.setVisibility(View.GONE);
            lectureItemViewHolder.ivNoteImageView.setVisibility(View.GONE);
        }
        // A completed download shows at full opacity with a delete icon. Otherwise the row is
        // dimmed to half opacity under the overlay with a lock icon, and every download control is
        // hidden. Each view is set in both branches because rows are recycled.
        if(lectureItemViewHolder.lecture.isCompleted()){
            lectureItemViewHolder.ivLectureOverlay.setVisibility(View.INVISIBLE);
            convertView.setAlpha(1f);
            lectureItemViewHolder.ivLecturePlay.setImageResource(R.mipmap.ic_play_circle_outline_black);
            lectureItemViewHolder.bvPercentComplete.setVisibility(View.GONE);
            lectureItemViewHolder.ibtDownload.setVisibility(View.GONE);
            lectureItemViewHolder.ivDownloadedLecture.setVisibility(View.VISIBLE);
            lectureItemViewHolder.ivDownloadedLecture.setImageResource(R.mipmap.ic_delete_black_24dp);

        }else{
            lectureItemViewHolder.ivLectureOverlay.setVisibility(View.VISIBLE);
            lectureItemViewHolder.ivLecturePlay.setImageResource(R.mipmap.ic_lock_black);
            convertView.setAlpha(0.5f);
            lectureItemViewHolder.bvPercentComplete.setVisibility(View.GONE);
            lectureItemViewHolder.ibtDownload.setVisibility(View.GONE);
            lectureItemViewHolder.ivDownloadedLecture.setVisibility(View.GONE);
        }


       // This block runs after the completion block and overrides its play icon: a completed
       // lecture still shows the lock unless the classroom is joined or the lecture is playable or
       // public. It also sets isPlayable to true on the shared lecture object, so the flag stays
       // set for later binds and other readers.
       if(mClassroom.hasJoined || lecture.isPlayable || lecture.isPublic){
           lecture.isPlayable = true;
           lectureItemViewHolder.ivLecturePlay.setImageResource(R.mipmap.ic_play_circle_outline_black);
        }else{
           lectureItemViewHolder.ivLecturePlay.setImageResource(R.mipmap.ic_lock_black);
       }
        // Only the current lecture gets deep orange text and play tint; all others reset to black
        // and gray so recycled rows lose an old highlight.
        if(currentLecture != null && currentLecture.getLectureId().equals(lecture.getLectureId()) ){
            lectureItemViewHolder.tvLectureName.setTextColor(ContextCompat.getColor(mContext,R.color.deep_orange));
            lectureItemViewHolder.ivLecturePlay.setColorFilter(ContextCompat.getColor(mContext, R.color.deep_orange));
        }else{
            lectureItemViewHolder.tvLectureName.setTextColor(Color.BLACK);
            lectureItemViewHolder.ivLecturePlay.setColorFilter(ContextCompat.getColor(mContext, R.color.gray));
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Replaces the chapter list reference without notifying, so the list redraws only after the
     * caller calls notifyDataSetChanged; the parameter is a raw List, so its elements must be
     * ChapterDownloaded.
     */
    public void changeList(List newList){
        this.mChapters = newList;
    }

   // Resets the download state of the lecture with the given ids
   public void removeLecture(long lectureId, long chapterId){
      // Every chapter with the given id is searched, and the loop does not stop at the first
      // match.
      for(int i = 0; i < mChapters.size(); i++){
          if(mChapters.get(i).id != chapterId){
              continue;
          }
          List<LectureDownloadStatus> status = mChapters.get(i).lectures;
          // Only the lecture whose id matches is reset. No change notification is sent.
          for(LectureDownloadStatus lecture : status){
              if(lecture.id != lectureId){
                  continue;
              }
              // The next getChildView draws this lecture in the dimmed, locked style when
              // isCompleted then returns false.
              lecture.setCompleted(false);
              lecture.setStatus(DownloadState.STATUS_INITIAL);
              lecture.setPercentCompleted(0);
              lecture.setCompletePath("");

          }
      }


    }
}
