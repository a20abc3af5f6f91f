/*
 * Displays downloaded notes in an expandable list whose data is a list of lists: each inner list
 * is one group and its notes are the children. Group 0 is drawn with its header hidden, so its
 * notes appear without a heading, and every later group is titled "Other Notes". Child rows reuse
 * convertView through a tagged NoteViewHolder. updateNotes only swaps the data, so the caller must
 * call notifyDataSetChanged for the view to change.
 */
package com.evlazo.screens.classroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.database.tables.NotesDownloaded;
import com.evlazo.utils.DateTimeUtil;

import java.util.List;

public class NoteExpandableAdapter extends BaseExpandableListAdapter {

    Context mContext;

    List<List<NotesDownloaded>> notes;

    ExpandableListView mExpandableListView;


    public NoteExpandableAdapter(Context context, ExpandableListView expandableListView,
            List<List<NotesDownloaded>> notes) {
        this.mContext = context;
        this.mExpandableListView = expandableListView;
        this.notes = notes;
    }

    @Override
    public int getGroupCount() {
        return notes.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return notes.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return notes.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return notes.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are the sum of the two positions, so (0,1) and (1,0) both give 1. This is
        // consistent with hasStableIds returning false.
        return groupPosition + childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A fresh header is inflated on every call; convertView is ignored here, unlike in
        // getChildView.
        View view = LayoutInflater.from(mContext).inflate(R.layout.chapter_parent_list_item, parent, false);
        TextView tvChapterTitle = (TextView) view.findViewById(R.id.tv_chapter_title);
        TextView tvTotalDuration = (TextView) view.findViewById(R.id.tv_chapter_duration);
        ImageView ivDownloadIcon = (ImageView) view.findViewById(R.id.iv_chapter_download);
        ivDownloadIcon.setVisibility(View.GONE);
        tvTotalDuration.setVisibility(View.GONE);
        // Hiding the whole container makes the first group headerless; its children still render
        // when the group is expanded.
        if (groupPosition == 0) {
            RelativeLayout container = (RelativeLayout) view.findViewById(R.id.rl_parent_item);
            container.setVisibility(View.GONE);
            tvChapterTitle.setVisibility(View.GONE);
        } else {
            tvChapterTitle.setText("Other Notes");
        }
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup
            parent) {

        NoteViewHolder noteViewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.class_lecture_note_item, parent, false);
            noteViewHolder = new NoteViewHolder(convertView);
            convertView.setTag(noteViewHolder);
        } else {
            // A recycled row carries its holder in the tag set when it was first inflated, so
            // findViewById runs once per inflated row.
            noteViewHolder = (NoteViewHolder) convertView.getTag();
        }

        NotesDownloaded note = notes.get(groupPosition).get(childPosition);

        // The note time is taken as seconds and formatted for display; it must be non-null because
        // longValue is called on it.
        noteViewHolder.tvTime.setText(DateTimeUtil.getDurationTimeFromSeconds(note.getTime().longValue()));
        noteViewHolder.tvLectureName.setText(note.getLectureName());
        noteViewHolder.tvNoteText.setText(note.getText());

        return convertView;
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Replaces the reference without copying or notifying, so later edits to the passed list show
     * through on the next redraw.
     */
    public void updateNotes(List<List<NotesDownloaded>> notes) {
        this.notes = notes;
    }

    class NoteViewHolder {

        TextView tvLectureName, tvNoteText, tvTime;

        ImageView ivNoteImage;

        public NoteViewHolder(View rootView) {
            tvNoteText = (TextView) rootView.findViewById(R.id.tv_lecture_note);
            tvLectureName = (TextView) rootView.findViewById(R.id.tv_lecture_title);
            tvTime = (TextView) rootView.findViewById(R.id.tv_lecture_note_time);
        }
    }

}
