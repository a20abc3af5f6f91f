/*
 * Shows downloaded attachments as list rows. Each row has a DOC or PDF badge, a title, the lecture
 * name, the size in MB and a delete button. getView binds an AttachementDownloadStatus into a
 * recycled row through DownloadItemViewHolder. A tap on the delete button hands that holder to the
 * OnDownloadClickListener given at construction, so the listener reads from the holder which
 * attachment to remove.
 */
package com.evlazo.screens.classroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.database.tables.AttachementDownloadStatus;
import com.evlazo.screens.classroom.contract.DownloadableViewHolder;
import com.evlazo.screens.classroom.contract.OnDownloadClickListener;
import com.evlazo.views.BallView;

import java.util.List;

/**
 * Adapter for Attachement list
 */

public class DownloadedAttachmentListAdapter extends ArrayAdapter<AttachementDownloadStatus> {
    /**
     * Receives onDownloadCancel from every row's delete button; when it is null, taps do nothing.
     */
    OnDownloadClickListener onDownloadClickListener;

    public DownloadedAttachmentListAdapter(Context context, int resource, List<AttachementDownloadStatus> objects,OnDownloadClickListener onDownloadClickListener) {
        super(context, resource, objects);
        this.onDownloadClickListener = onDownloadClickListener;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final AttachementDownloadStatus attachementDownloadStatus = getItem(position);
        DownloadItemViewHolder downloadItemViewHolder;
        if (convertView == null) {
            // A new row is inflated only when no recycled view is offered; its holder is stored as
            // the tag so later calls reuse the looked-up child views.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.class_lecture_attachment_item, parent, false);
            downloadItemViewHolder = new DownloadItemViewHolder(convertView);
            convertView.setTag(downloadItemViewHolder);
        } else {
            downloadItemViewHolder = (DownloadItemViewHolder) convertView.getTag();
        }
        // The holder is shared with recycled rows, so its item field is overwritten on each bind;
        // the click listener below reads the holder, so a tap reports the attachment currently
        // shown.
        downloadItemViewHolder.attachementDownloadStatus = attachementDownloadStatus;
        // The download-progress controls are hidden, and the cancel button is reused as a delete
        // button with its icon swapped.
        downloadItemViewHolder.ivAttachmentDownload.setVisibility(View.GONE);
        downloadItemViewHolder.ibtAttachmentCancel.setVisibility(View.VISIBLE);
        downloadItemViewHolder.ibtAttachmentCancel.setImageResource(R.mipmap.ic_delete_black_24dp);
        downloadItemViewHolder.bvBallView.setVisibility(View.GONE);
        // The badge is chosen by the URL suffix alone and is case-sensitive: "notes.docx" gives
        // DOC, while "notes.DOC" or "sheet.xls" gives PDF.
        if (attachementDownloadStatus.getUrl().endsWith("doc") || attachementDownloadStatus.getUrl().endsWith("docx")) {
            downloadItemViewHolder.tvAttachmentTypeText.setText("DOC");
            downloadItemViewHolder.tvAttachmentTypeText.setBackgroundResource(R.drawable.rounded_bubble_blue);
        } else {
            downloadItemViewHolder.tvAttachmentTypeText.setText("PDF");
            downloadItemViewHolder.tvAttachmentTypeText.setBackgroundResource(R.drawable.rounded_bubble_red);
        }


        downloadItemViewHolder.tvAttacmentTitle.setText(attachementDownloadStatus.getName());
        downloadItemViewHolder.tvAttachmentLecture.setText(attachementDownloadStatus.getLectureName());
        // Convert the size in bytes to MB
        double fileSize = attachementDownloadStatus.getSize();
        // Bytes become megabytes by two divisions by 1024, e.g. 5,242,880 bytes gives 5.0.
        double attachementSize = (fileSize / 1024) / 1024;
        // A size of exactly zero shows nothing; otherwise one decimal is shown with no leading
        // space under 100 MB, one space from 100 to under 1000, and two spaces from 1000 up, e.g.
        // 150.0 gives " 150.0MB".
        String size = attachementSize == 0 ? "" : attachementSize < 100 ? String.format("%.1fMB", attachementSize) : attachementSize < 1000 ? String.format(" %.1fMB", attachementSize) : String.format("  %.1fMB", attachementSize);
        downloadItemViewHolder.tvAttachmentSize.setText(size);
        final DownloadItemViewHolder holder = downloadItemViewHolder;
        downloadItemViewHolder.ibtAttachmentCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDownloadClickListener != null){
                    onDownloadClickListener.onDownloadCancel(holder);
                }
            }
        });
        return convertView;
    }

    /**
     * Caches the row's child views and the bound attachment; this object is what onDownloadCancel
     * receives.
     */
    public class DownloadItemViewHolder implements DownloadableViewHolder {

        TextView tvAttachmentTypeText;
        TextView tvAttacmentTitle;
        TextView tvAttachmentLecture;
        TextView tvAttachmentSize;
        ImageView ivAttachmentDownload;
        ImageButton ibtAttachmentCancel;
        BallView bvBallView;
        public AttachementDownloadStatus attachementDownloadStatus;

        public DownloadItemViewHolder (View convertView){
            tvAttachmentTypeText = (TextView)convertView.findViewById(R.id.tv_attachment_type);
            tvAttacmentTitle = (TextView)convertView.findViewById(R.id.tv_lecture_attachement_title);
            tvAttachmentLecture = (TextView)convertView.findViewById(R.id.tv_lecture_attachement_lecture);
            tvAttachmentSize = (TextView)convertView.findViewById(R.id.tv_lecture_attachement_download_size);
            ivAttachmentDownload = (ImageView)convertView.findViewById(R.id.iv_attachment_download);
            ibtAttachmentCancel = (ImageButton)convertView.findViewById(R.id.ibt_attachment_download_list_item);
            bvBallView = (BallView) convertView.findViewById(R.id.bv_attachment_percent_completed);
        }

    }
}
