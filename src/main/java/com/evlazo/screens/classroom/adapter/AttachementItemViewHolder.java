/*
 * Binds one attachment row's views and keeps its download controls in step with a percent map
 * shared with the adapters that create it. The constructor looks up the row's views and registers
 * the holder with the download event observer, so later events arrive at downloadEventReceived,
 * which records the percent and redraws the row when the event matches its attachment.
 * updateDownloadImage picks one of three states from the map, and each state installs a click
 * handler that passes this holder to the download click listener. The link id, id name and id type
 * fields are set by the adapter on every bind and read back through the getters.
 */
package com.evlazo.screens.classroom.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.models.classroom.Attachment;
import com.evlazo.screens.classroom.contract.DownloadEventUpdateObserver;
import com.evlazo.screens.classroom.contract.DownloadUpdateListener;
import com.evlazo.screens.classroom.contract.DownloadableViewHolder;
import com.evlazo.screens.classroom.contract.OnDownloadClickListener;
import com.evlazo.views.BallView;

import java.util.HashMap;

public class AttachementItemViewHolder implements DownloadUpdateListener, DownloadableViewHolder {

    //XML VIEWS FOR REF

    public BallView bvBallView;
    public TextView tvAttacmentTitle;
    public TextView tvAttachmentTypeText;
    public TextView tvAttachmentLecture;
    public TextView tvAttachmentSize;
    public ImageView ivAttachmentDownload;
    public ImageButton ibtAttachmentCancel;

    /**
     * Registered with in the constructor so that its download events reach downloadEventReceived.
     */
    DownloadEventUpdateObserver downloadEventUpdateObserver;
    OnDownloadClickListener downloadClickListener;

    /**
     * The attachment currently shown by this row. The adapter reassigns it when a recycled row
     * shows another item, and it must be set before updateDownloadImage or a download event runs,
     * since both read its id.
     */
    public Attachment lectureAttachement;

    public long id;
    /**
     * The adapters set idType to 0 for lecture attachments, with id and idName from the lecture,
     * and to 2 for classroom-level ones, with the classroom id and the attachment's entity name.
     */
    public String idName;
    public int idType;

    /**
     * The adapter hands every holder the same map instance, so a percent written by one row is
     * seen by all rows.
     */
    HashMap<Long,Integer> downloadedAttachments;//attachment id -> download percent

    public AttachementItemViewHolder(View itemView, DownloadEventUpdateObserver downloadEventUpdateObserver, HashMap<Long, Integer> downloadedAttachments,OnDownloadClickListener downloadClickListener) {

        tvAttachmentTypeText = (TextView)itemView.findViewById(R.id.tv_attachment_type);
        tvAttacmentTitle = (TextView) itemView.findViewById(R.id.tv_lecture_attachement_title);
        tvAttachmentLecture = (TextView) itemView.findViewById(R.id.tv_lecture_attachement_lecture);
        tvAttachmentSize = (TextView) itemView.findViewById(R.id.tv_lecture_attachement_download_size);
        ivAttachmentDownload = (ImageView) itemView.findViewById(R.id.iv_attachment_download);
        ibtAttachmentCancel=(ImageButton) itemView.findViewById(R.id.ibt_attachment_download_list_item);
        bvBallView=(BallView)itemView.findViewById(R.id.bv_attachment_percent_completed);

        this.downloadEventUpdateObserver = downloadEventUpdateObserver;
        // Every holder ever inflated is registered, including rows later recycled for other items,
        // which is why downloadEventReceived compares the event id with the attachment bound now.
        this.downloadEventUpdateObserver.addDownloadUpdateListener(this);
        this.downloadedAttachments = downloadedAttachments;

        this.downloadClickListener = downloadClickListener;

    }

    /**
     * Stores the download percent for the attachment id and refreshes the view.
     */

    @Override
    public void downloadEventReceived(long id, int percent) {
        // The percent is stored for whatever id arrives, not only this row's attachment. The
        // row is redrawn from its own entry only when the event is for its attachment.
        downloadedAttachments.put(id,percent);
        if(lectureAttachement.id==id) updateDownloadImage();
    }

    /**
     * Each branch sets the visibility of all four controls, so a recycled row left in another
     * state is fully reset. Example: an entry of 100 or more shows the delete icon and size; an
     * entry of 40 hides the image and size and shows the ball at 40 with the cancel button; no
     * entry shows the download icon and size.
     */
    public void updateDownloadImage(){
       if( downloadedAttachments.containsKey(lectureAttachement.id) && downloadedAttachments.get(lectureAttachement.id)>=100){
            ivAttachmentDownload.setVisibility(View.VISIBLE);
           ivAttachmentDownload.setImageResource(R.mipmap.ic_delete_black_24dp);
            tvAttachmentSize.setVisibility(View.VISIBLE);
            ibtAttachmentCancel.setVisibility(View.GONE);
            bvBallView.setVisibility(View.GONE);
            // A finished download's click also goes to onDownloadCancel, so the listener gets the
            // same call for deleting a finished file as for cancelling one in progress.
            ivAttachmentDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(downloadClickListener!=null)downloadClickListener.onDownloadCancel(AttachementItemViewHolder.this);
                }
            });
       }else if( downloadedAttachments.containsKey(lectureAttachement.id) && downloadedAttachments.get(lectureAttachement.id)<100){
            ivAttachmentDownload.setVisibility(View.GONE);
           ibtAttachmentCancel.setVisibility(View.VISIBLE);
           ibtAttachmentCancel.setOnClickListener(new View.OnClickListener(){
               @Override
               public void onClick(View v) {
                   if(downloadClickListener!=null)downloadClickListener.onDownloadCancel(AttachementItemViewHolder.this);
               }
           });
           bvBallView.setVisibility(View.VISIBLE);
           // An entry of 0 lands here too, so a download that has just started shows the ball
           // rather than the download icon.
           bvBallView.setComplete(downloadedAttachments.get(lectureAttachement.id));
            tvAttachmentSize.setVisibility(View.GONE);
        }else {
            ivAttachmentDownload.setVisibility(View.VISIBLE);
            ivAttachmentDownload.setImageResource(R.mipmap.ic_file_download_black_24dp);
           ibtAttachmentCancel.setVisibility(View.GONE);bvBallView.setVisibility(View.GONE);
           tvAttachmentSize.setVisibility(View.VISIBLE);
            ivAttachmentDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   if(downloadClickListener!=null)downloadClickListener.onDownloadClicked(AttachementItemViewHolder.this);
                }
            });
        }
    }

    /**
     * Gives the row the same look as the no-entry branch of updateDownloadImage without touching
     * the map, so if the map still holds 100 for this attachment, the next updateDownloadImage
     * shows it as downloaded again.
     */
    public void updateDeleteAttachmentComplete(){
        ivAttachmentDownload.setVisibility(View.VISIBLE);
        ivAttachmentDownload.setImageResource(R.mipmap.ic_file_download_black_24dp);
        ibtAttachmentCancel.setVisibility(View.GONE);bvBallView.setVisibility(View.GONE);
        tvAttachmentSize.setVisibility(View.VISIBLE);
        ivAttachmentDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(downloadClickListener!=null)downloadClickListener.onDownloadClicked(AttachementItemViewHolder.this);
            }
        });

    }

    public long getAttachmentId() {
        // Falls back to the link id when no attachment has been bound yet.
        return lectureAttachement!=null?lectureAttachement.id:id;
    }

    public long getLinkId() {
        return id;
    }

    public int getLinkIdType() {
        return idType;
    }

    public String getIdName() {
        return idName;
    }
}
