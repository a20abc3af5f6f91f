/*
 * Binds a list of classroom details to cards that show the subject name, the unit name and a round
 * subject image. The RecyclerView calls getItemCount, onCreateViewHolder and onBindViewHolder, and
 * each bind starts an asynchronous image request through SimpleHttpAgent. Each request is tied to
 * its view by a fresh tag object, so only the newest request for a recycled view can set its
 * bitmap.
 */
package com.evlazo.screens.professor.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlazo.R;
import com.evlazo.models.Image;
import com.evlazo.models.professorDetail.ClassroomDetail;
import com.evlazo.network.ContextErrorListener;
import com.evlazo.network.ImageResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.screens.professor.viewHolder.OtherClassViewHolder;
import com.evlazo.utils.MainApplication;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class OtherClassAdapter  extends RecyclerView.Adapter<OtherClassViewHolder> {

    private ArrayList<ClassroomDetail> classrooms;
    private Activity activity;

    public OtherClassAdapter(Activity activity, ArrayList<ClassroomDetail> classrooms) {
        this.classrooms = classrooms;
        this.activity = activity;
    }

    @Override
    public OtherClassViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_other_class, parent, false);
        OtherClassViewHolder otherClassViewHolder = OtherClassViewHolder.getInstance(v);

        return otherClassViewHolder;
    }

    @Override
    public void onBindViewHolder(OtherClassViewHolder holder, int position) {

        ClassroomDetail detail = classrooms.get(position);

        holder.getSubjectNameView().setText(detail.getUnit().getSubject().getDisplayName());
        holder.getUnitNameView().setText(detail.getUnit().getDisplayName());

        setSubjectImage(holder.getImageView(), detail.getUnit().getSubject().getImages());

    }

    @Override
    public int getItemCount() {
        return classrooms.size();
    }

    private void setSubjectImage(final CircleImageView subjectImage, List<Image> images) {
        // The tag is set before the lookup, so even when the lookup below fails, an earlier
        // pending response for this recycled view no longer matches and is dropped.
        final Object requestToken = new Object();
        subjectImage.setTag(requestToken);
        try {

            String imageUrl = "";

            // Picks the first image whose type equals the device's dpi string. If none matches,
            // the URL stays as initialised and the request is still made.
            for (Image image : images) {
                if (image.getType().equals(MainApplication.getDpi())) {
                    imageUrl = image.getUrl();
                    break;
                }
            }

            SimpleHttpAgent<Bitmap> httpAgent = new SimpleHttpAgent<>(activity, imageUrl, new ImageResponseListener() {

                @Override
                public void onResponse(Bitmap image) {

                    // Compares by identity: if the view has since been rebound, its tag is a newer
                    // token and this bitmap is ignored.
                    if (subjectImage.getTag() == requestToken) {
                        subjectImage.setImageBitmap(image);
                    }

                }
            }, new ContextErrorListener() {

                @Override
                public void handleError(int errorCode, String error) {

                    // Errors are only logged, so the view keeps whatever image it already had.
                    Log.e("TAG", error);

                }

            });

            // Reached only if the loop ran without a null images list or a null image type. Either
            // of those throws a NullPointerException, which is caught below and logged with no
            // request made.
            httpAgent.getImage();
        } catch (NullPointerException e) {
            Log.e("TAG", "Could not set subject image", e);
        }
    }
}
