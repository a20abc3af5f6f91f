/*
 * Turns a flat list of one lecture's attachments into rows, creating an AttachementItemViewHolder
 * for each inflated view and getting it back through the view tag when a recycled view is passed
 * in. All rows share the observer, click listener and percent map given to the constructor, and
 * every row is linked to the same lecture with id type 0. On each bind the holder gets the item
 * and its texts, and updateDownloadImage then chooses which controls show and what they do.
 */
package com.evlazo.screens.classroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.evlazo.R;
import com.evlazo.database.tables.LectureDownloadStatus;
import com.evlazo.models.classroom.Attachment;
import com.evlazo.screens.classroom.contract.DownloadEventUpdateObserver;
import com.evlazo.screens.classroom.contract.OnDownloadClickListener;

import java.util.HashMap;
import java.util.List;

public class AttachementListAdapter extends ArrayAdapter<Attachment> {

    LectureDownloadStatus lecture;
    DownloadEventUpdateObserver downloadEventUpdateObserver;
    OnDownloadClickListener downloadClickListener;
    HashMap<Long,Integer> downloadedAttachments;//attachment id -> download percent


    public AttachementListAdapter(Context context, int resource, List<Attachment> attachements, DownloadEventUpdateObserver downloadEventUpdateObserver, OnDownloadClickListener downloadClickListener, HashMap<Long,Integer> downloadedAttachments, LectureDownloadStatus lecture){
        super(context,resource,attachements);
        this.downloadEventUpdateObserver = downloadEventUpdateObserver;
        this.downloadClickListener = downloadClickListener;
        this.downloadedAttachments = downloadedAttachments;
        // A null lecture is replaced by a new LectureDownloadStatus so getView can read its id and
        // name without checks; those then hold that class's default values.
        this.lecture = lecture==null?new LectureDownloadStatus():lecture;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final AttachementItemViewHolder attachementItemViewHolderFinal;

        AttachementItemViewHolder attachementItemViewHolder;

        if (convertView == null) {

            convertView = LayoutInflater.from(getContext()).
                    inflate(R.layout.class_lecture_attachment_item, parent, false);

            // The holder registers itself with the observer in its constructor, so this happens
            // once per inflated view, not on every bind.
            attachementItemViewHolder = new AttachementItemViewHolder(convertView, downloadEventUpdateObserver, downloadedAttachments,downloadClickListener);

            convertView.setTag(attachementItemViewHolder);

        }
        else
        {
            attachementItemViewHolder = (AttachementItemViewHolder)convertView.getTag();

        }
        final Attachment lectureAttachement = getItem(position);

        // Set on every bind because a recycled holder still carries the values of the row it
        // showed before.
        attachementItemViewHolder.id = lecture.id;
        attachementItemViewHolder.idName = lecture.name;
        attachementItemViewHolder.idType = 0;

        attachementItemViewHolder.lectureAttachement=lectureAttachement;

        attachementItemViewHolder.tvAttacmentTitle.setText(lectureAttachement.name);
        attachementItemViewHolder.tvAttachmentLecture.setText(lecture.name);
        attachementItemViewHolder.tvAttachmentSize.setText(String.valueOf(lectureAttachement.size/1024)+"KB");

        attachementItemViewHolderFinal = attachementItemViewHolder;
        attachementItemViewHolder.ivAttachmentDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(downloadClickListener!=null){
                    downloadClickListener.onDownloadClicked(attachementItemViewHolderFinal);
                }
            }
        });

        // Runs after the item and link fields are assigned because it reads lectureAttachement.id
        // and the shared map to pick the row's state.
        attachementItemViewHolder.updateDownloadImage();

        return convertView;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

}
