/*
 * Holds one row of the other-classes list. It looks up the subject name, unit name and circular
 * subject icon once, when the row is created, so the adapter can fill them on every bind without
 * searching the view tree again.
 */
package com.evlazo.screens.professor.viewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evlazo.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class OtherClassViewHolder extends RecyclerView.ViewHolder {

    private View mainView;
    private TextView subjectNameView;
    private TextView unitNameView;
    private CircleImageView imageView;

    public OtherClassViewHolder(View itemView) {
        super(itemView);
        this.mainView = itemView;
        subjectNameView = (TextView)itemView.findViewById(R.id.subject_name);
        unitNameView = (TextView)itemView.findViewById(R.id.unit_name);
        imageView = (CircleImageView)itemView.findViewById(R.id.subject_icon);
    }

    /**
     * Static factory that does the same as the constructor; getMainView later returns the row view
     * passed in here.
     */
    public static OtherClassViewHolder getInstance(View itemView){
        return new OtherClassViewHolder(itemView);
    }

    public View getMainView() {
        return mainView;
    }

    public TextView getSubjectNameView() {
        return subjectNameView;
    }

    public TextView getUnitNameView() {
        return unitNameView;
    }

    public CircleImageView getImageView() {
        return imageView;
    }
}
