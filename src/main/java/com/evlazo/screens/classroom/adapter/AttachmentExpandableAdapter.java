/*
 * Shows attachments in an expandable list split into groups: group 0 holds the current lecture's
 * attachments with no visible header, and each later group is headed "Other Attachment". Child
 * rows reuse AttachementItemViewHolder through the view tag and share the observer, click listener
 * and percent map, and each bind links the holder either to the lecture (type 0) or to the
 * classroom (type 2). Download controls are driven by updateDownloadImage only when the classroom
 * has been joined and are hidden otherwise. Group headers are inflated fresh on every call.
 */
package com.evlazo.screens.classroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.database.tables.ClassroomDownloaded;
import com.evlazo.database.tables.LectureDownloadStatus;
import com.evlazo.models.classroom.Attachment;
import com.evlazo.screens.classroom.contract.DownloadEventUpdateObserver;
import com.evlazo.screens.classroom.contract.OnDownloadClickListener;

import java.util.ArrayList;
import java.util.HashMap;

public class AttachmentExpandableAdapter extends BaseExpandableListAdapter {

    LectureDownloadStatus lecture;
    DownloadEventUpdateObserver downloadEventUpdateObserver;
    OnDownloadClickListener downloadClickListener;
    HashMap<Long,Integer> downloadedAttachments;//attachment id -> download percent

    /**
     * Outer list holds the groups and each inner list that group's children; getChildView binds
     * index 0 to the lecture and every later index to the classroom.
     */
    ArrayList<ArrayList<Attachment>> attachmentList;

    Context mContext;

    ClassroomDownloaded classroom;



    public AttachmentExpandableAdapter(Context context, ArrayList<ArrayList<Attachment>> attachements, DownloadEventUpdateObserver downloadEventUpdateObserver, OnDownloadClickListener downloadClickListener, HashMap<Long,Integer> downloadedAttachments, LectureDownloadStatus lecture, ClassroomDownloaded classroom){
        mContext=context;
        attachmentList = attachements;
        this.classroom = classroom;
        this.downloadEventUpdateObserver = downloadEventUpdateObserver;
        this.downloadClickListener = downloadClickListener;
        this.downloadedAttachments = downloadedAttachments;
        // Only the lecture gets a default; classroom is used as given and is read on every child
        // bind, both for its id and its join flag.
        this.lecture = lecture==null?new LectureDownloadStatus():lecture;
    }

    @Override
    public int getGroupCount() {
        return attachmentList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return attachmentList.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return attachmentList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return attachmentList.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return groupPosition+childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // A new header is inflated on each call and convertView is ignored, so no header state
        // carries over between groups.
        View layout = LayoutInflater.from(mContext).
                inflate(R.layout.chapter_parent_list_item, parent, false);

        TextView tvChapterTitle = (TextView) layout.findViewById(R.id.tv_chapter_title);
        TextView tvTotalDuration =(TextView) layout.findViewById(R.id.tv_chapter_duration);
        ImageView ivDownloadIcon = (ImageView)layout.findViewById(R.id.iv_chapter_download);

        ivDownloadIcon.setVisibility(View.GONE);
        tvTotalDuration.setVisibility(View.GONE);

        // Both the container and the title are hidden, so the lecture's own attachments appear
        // with no heading above them.
        if(groupPosition==0){
            RelativeLayout rl = (RelativeLayout)layout.findViewById(R.id.rl_parent_item);
            rl.setVisibility(View.GONE);
            tvChapterTitle.setVisibility(View.GONE);
        }
        else{
            tvChapterTitle.setText("Other Attachment");
        }

        return layout;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        AttachementItemViewHolder attachementItemViewHolder;

        if (convertView == null) {

            convertView = LayoutInflater.from(mContext).
                    inflate(R.layout.class_lecture_attachment_item, parent, false);

            attachementItemViewHolder = new AttachementItemViewHolder(convertView, downloadEventUpdateObserver, downloadedAttachments,downloadClickListener);

            convertView.setTag(attachementItemViewHolder);

        }
        else
        {
            attachementItemViewHolder = (AttachementItemViewHolder)convertView.getTag();

        }
        final Attachment lectureAttachement = attachmentList.get(groupPosition).get(childPosition);

        // Group 0 rows link to the lecture with type 0 and show the lecture name; rows in later
        // groups link to the classroom id with type 2 and show the attachment's own entity and
        // link names.
        if(groupPosition==0) {
            attachementItemViewHolder.id = lecture.id;
            attachementItemViewHolder.idName = lecture.name;
            attachementItemViewHolder.idType = 0;

            attachementItemViewHolder.tvAttachmentLecture.setText(lecture.name);
        }
        else {
            attachementItemViewHolder.id = classroom.getId();
            attachementItemViewHolder.idName = lectureAttachement.entityName;
            attachementItemViewHolder.idType = 2;

            attachementItemViewHolder.tvAttachmentLecture.setText(lectureAttachement.getLinkeName());
        }

        attachementItemViewHolder.lectureAttachement=lectureAttachement;

        attachementItemViewHolder.tvAttacmentTitle.setText(lectureAttachement.name);

        // An empty MIME type is labelled PDF as well. Example: "application/pdf" gets the red PDF
        // bubble, while "application/msword" does not end in "pdf" and gets the blue DOC bubble.
        if(lectureAttachement.getMimeType().endsWith("pdf") || lectureAttachement.getMimeType().isEmpty()) {
            attachementItemViewHolder.tvAttachmentTypeText.setText("PDF");
            attachementItemViewHolder.tvAttachmentTypeText.setBackgroundResource(R.drawable.rounded_bubble_red);
        }
        else {
            attachementItemViewHolder.tvAttachmentTypeText.setText("DOC");
            attachementItemViewHolder.tvAttachmentTypeText.setBackgroundResource(R.drawable.rounded_bubble_blue);
        }

        // size in MB, larger values get leading spaces
        double mbSize = (lectureAttachement.getSize() / 1024.0) / 1024.0;
        String size = "";
        // A size of zero leaves the text empty. Example: 5242880 bytes is 5.0 and shows "5.0MB";
        // 104857600 bytes is 100.0 and shows " 100.0MB". String.format uses the default locale, so
        // the decimal mark can be a comma.
        if(mbSize!=0) {
            if (mbSize < 100)
                size = String.format("%.1fMB", mbSize);
            else if (mbSize < 1000)
                size = String.format(" %.1fMB", mbSize);
            else
                size = String.format("  %.1fMB", mbSize);
        }
        attachementItemViewHolder.tvAttachmentSize.setText(size);

        // Rows of a classroom not yet joined skip the map and listeners; INVISIBLE keeps the
        // download image's space so the text does not shift, while the cancel button and ball are
        // removed from layout.
        if(classroom.hasJoined) {
            attachementItemViewHolder.updateDownloadImage();
        }
        else{
            attachementItemViewHolder.ivAttachmentDownload.setVisibility(View.INVISIBLE);
            attachementItemViewHolder.ibtAttachmentCancel.setVisibility(View.GONE);
            attachementItemViewHolder.bvBallView.setVisibility(View.GONE);

        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }




}
