/*
 * Lists a classroom's chapters and their lectures in an expandable list, with an extra first group
 * that only shows the curriculum heading and never has children. Group positions from 1 upward map
 * to chapter index position minus one, and every chapter lookup depends on that offset. Headers
 * and lecture rows are inflated fresh on each call. Lecture rows show name, duration, note and
 * attachment counts and a play or lock icon chosen from the classroom's join state and the
 * lecture's flags, and updateClassroom swaps the classroom these methods read.
 */
package com.evlazo.screens.classroom.adapter;

import android.content.Context;
import android.os.Build;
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
import com.evlazo.database.tables.LectureDownloadStatus;
import com.evlazo.screens.classroom.contract.OnDownloadClickListener;
import com.evlazo.utils.DateTimeUtil;

public class ClassroomExpandableAdapter extends BaseExpandableListAdapter {

    protected Context mContext;
    protected ClassroomDownloaded mClassroom;
    protected ExpandableListView mExpandableListView;
    protected OnDownloadClickListener downloadClickListener;
    protected LectureDownloadStatus currentLecture;

    public ClassroomExpandableAdapter(Context context, ClassroomDownloaded classroom, ExpandableListView mExpandablePlaylistView, OnDownloadClickListener downloadClickListener){

        mContext =context;
        mClassroom = classroom;
        mExpandableListView=mExpandablePlaylistView;

        this.downloadClickListener = downloadClickListener;

    }


    @Override
    public int getGroupCount() {

       // The extra group is the curriculum heading, so a classroom with no chapters still yields
       // one group.
       return mClassroom.getChapters().size()+1;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if(groupPosition==0)return 0;
        return mClassroom.getChapters().get(groupPosition-1).lectures.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Group 0 gets a new empty ChapterDownloaded on each call rather than a stored chapter.
        if(groupPosition==0)return new ChapterDownloaded();
        return mClassroom.getChapters().get(groupPosition-1);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Only called for groups that have children, which excludes group 0, so groupPosition-1 is
        // a valid chapter index here and in getChildId.
        return mClassroom.getChapters().get(groupPosition-1).lectures.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
       // Group 0 gets a fixed id; every other group uses its chapter's own id.
       return groupPosition==0?123:mClassroom.getChapters().get(groupPosition-1).id;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return mClassroom.getChapters().get(groupPosition-1).lectures.get(childPosition).id;
    }


    @Override
    public boolean hasStableIds() {
        return false;
    }

    void updateTextViewLeftDrawable(TextView textView, int resourceId) {

        // relative compound drawables need API 17
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(resourceId, 0, 0, 0);
        }

    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        View layout = LayoutInflater.from(mContext).
                inflate(R.layout.chapter_parent_list_item, parent, false);

        TextView tvChapterTitle = (TextView) layout.findViewById(R.id.tv_chapter_title);
        TextView tvTotalDuration =(TextView) layout.findViewById(R.id.tv_chapter_duration);
        ImageView ivDownloadIcon = (ImageView)layout.findViewById(R.id.iv_chapter_download);

        if(groupPosition==0){
            ivDownloadIcon.setVisibility(View.GONE);
            tvTotalDuration.setVisibility(View.GONE);
            tvChapterTitle.setText(mContext.getString(R.string.curriculum));
        }
        else{
            ivDownloadIcon.setVisibility(View.INVISIBLE);

            long duration = 0;
            // Durations are summed into a long before formatting; lectures of 600 and 900 give
            // 1500.
            for(LectureDownloadStatus lecture: mClassroom.getChapters().get(groupPosition-1).lectures){
                duration +=lecture.duration;
            }
            tvTotalDuration.setText(DateTimeUtil.getDurationHoursFromSeconds(duration));
            // The chapter number is groupPosition itself because group 0 is the heading, so the
            // chapter at index 0 shows as "1.".
            tvChapterTitle.setText((groupPosition)+"."+mClassroom.getChapters().get(groupPosition-1).name);
        }


        return layout;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {


        LayoutInflater inflater = LayoutInflater.from(mContext);
        View itemView = inflater.inflate(R.layout.classroom_lecture_child_list_item, parent, false);

        TextView tvLectureName = (TextView) itemView.findViewById(R.id.tv_lecture_name_list_item);
        TextView tvLectureLength = (TextView) itemView.findViewById(R.id.tv_lecture_time_list_item);
        ImageView ivLecturePlay = (ImageView)itemView.findViewById(R.id.iv_lecture_play);

        TextView tvAttachmenttCount = (TextView) itemView.findViewById(R.id.tv_lecture_attachement_count);
        ImageView ivAttachmentCount = (ImageView)itemView.findViewById(R.id.iv_lecture_attachement_list_item);
        TextView tvNotesCount = (TextView) itemView.findViewById(R.id.tv_lecture_notes_count);
        ImageView ivNoteImageView = (ImageView)itemView.findViewById(R.id.iv_lecture_notes_list_item);

        final LectureDownloadStatus lecture = mClassroom.getChapters().get(groupPosition-1).lectures.get(childPosition);

        // childPosition is zero-based, so the first lecture shows as "1.".
        tvLectureName.setText((childPosition+1)+"."+lecture.name);

        tvAttachmenttCount.setText("" + lecture.attachmentCount);
        tvNotesCount.setText("" + lecture.getNoteCount());

        tvLectureLength.setText(DateTimeUtil.getDurationMinutesFromSeconds(lecture.duration));

        // members of the classroom can play every lecture
        if(mClassroom.hasJoined ){
            // The flag is written onto the lecture object itself, so it stays true for any later
            // reader of that object.
            lecture.isPlayable=true;
            ivLecturePlay.setImageResource(R.mipmap.ic_play_circle_outline_black);
        }
        else  if(lecture.isPlayable){
            ivLecturePlay.setImageResource(R.mipmap.ic_play_circle_outline_black);
        }
        else  if(lecture.isPublic){
            ivLecturePlay.setImageResource(R.mipmap.ic_play_circle_outline_black);
        }
        else{
            ivLecturePlay.setImageResource(R.mipmap.ic_lock_black);
        }


        // Notes use INVISIBLE and keep their space when empty, while attachments below use GONE
        // and collapse.
        if(lecture.getNoteCount()>0){
            ivNoteImageView.setVisibility(View.VISIBLE);
            tvNotesCount.setVisibility(View.VISIBLE);
        }
        else{
            ivNoteImageView.setVisibility(View.INVISIBLE); tvNotesCount.setVisibility(View.INVISIBLE);
        }

        if(lecture.attachmentCount>0){
            tvAttachmenttCount.setVisibility(View.VISIBLE);
            ivAttachmentCount.setVisibility(View.VISIBLE);
        }
        else{
            tvAttachmenttCount.setVisibility(View.GONE); ivAttachmentCount.setVisibility(View.GONE);
        }



        return itemView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void setCurrentLecture(LectureDownloadStatus lecture){
        this.currentLecture = lecture;
    }

    public void updateClassroom(ClassroomDownloaded classroomDownloaded){
        // Only the reference changes; the list is not notified here, so rows already drawn keep
        // the old data until the list asks for views again.
        mClassroom = classroomDownloaded;

    }

}
