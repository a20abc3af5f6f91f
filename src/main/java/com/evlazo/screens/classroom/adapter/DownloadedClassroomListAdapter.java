/*
 * Shows downloaded classrooms with unit name, professor, language and icon, and greys the rows
 * whose ids are in a shared selection map. The map is held by reference, so a caller that edits it
 * through getSelectedClassrooms or swaps it with setSelectedClassrooms sees the change on the next
 * redraw.
 */
package com.evlazo.screens.classroom.adapter;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.database.tables.ClassroomDownloaded;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Downloaded Classroom List Adapater
 */

public class DownloadedClassroomListAdapter extends ArrayAdapter<ClassroomDownloaded> {
    /**
     * Selected classrooms keyed by classroom id; null means no row is highlighted.
     */
    HashMap<Long,ClassroomDownloaded> selectedClassrooms;

    public DownloadedClassroomListAdapter(Context context, int resource, List<ClassroomDownloaded> objects, HashMap<Long, ClassroomDownloaded> selectedClassrooms) {
        super(context, resource, objects);
        this.selectedClassrooms = selectedClassrooms;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Each call inflates a fresh row and ignores convertView, so no state carries over between
        // rows.
        View downloadClassRoom = LayoutInflater.from(getContext()).inflate(R.layout.downloaded_classroom_item,parent,false);
        TextView unitNameTV = (TextView)downloadClassRoom.findViewById(R.id.tv_down_unit_name);
        TextView professorNameTV = (TextView)downloadClassRoom.findViewById(R.id.tv_down_prof_name);
        TextView languageTV = (TextView)downloadClassRoom.findViewById(R.id.tv_down_language);
        ImageView iconImageView = (ImageView)downloadClassRoom.findViewById(R.id.iv_down_prof_icon);
        ClassroomDownloaded classroomDownloaded = getItem(position);
        unitNameTV.setText(classroomDownloaded.getUnitName());
        // Shown as "By First Last", built from the professor's first and last names.
        professorNameTV.setText("By "+classroomDownloaded.getProfessor().getFirstName()+" "+classroomDownloaded.getProfessor().getLastName());
        if(classroomDownloaded.getLanguage() != null && classroomDownloaded.getLanguage().length() > 2){
            languageTV.setText(classroomDownloaded.getLanguage());
        }else{
            languageTV.setText(classroomDownloaded.getLanguage());
        }

        // The icon is loaded from a local file path only when the path is set and the file exists;
        // otherwise the layout's default image stays.
        if(classroomDownloaded.getIconLocation() != null){
            File img = new File(classroomDownloaded.getIconLocation());
            if(img != null && img.exists()){
                iconImageView.setImageURI(Uri.fromFile(img));
            }
        }

        // Rows whose id is a key in the selection map turn light grey; all others are set white
        // explicitly.
        if(selectedClassrooms != null && selectedClassrooms.containsKey(classroomDownloaded.getId())){
            downloadClassRoom.setBackgroundColor(Color.LTGRAY);
        }else{
            downloadClassRoom.setBackgroundColor(Color.WHITE);
        }
        return downloadClassRoom;
    }

    public HashMap<Long, ClassroomDownloaded> getSelectedClassrooms() {
        return selectedClassrooms;
    }

    public void setSelectedClassrooms(HashMap<Long, ClassroomDownloaded> selectedClassrooms) {
        this.selectedClassrooms = selectedClassrooms;
    }
}
