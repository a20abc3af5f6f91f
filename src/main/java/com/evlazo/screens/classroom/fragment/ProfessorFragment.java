/*
 * Shows a professor's name, city and HTML description, plus a round photo fetched over the
 * network, for the classroom held by the hosting activity. The factory puts a lecture id in the
 * arguments bundle, and onCreate reads it back. onCreateView binds the views and onResume fills
 * them, so the data is read from the activity again on every resume. The fragment must be hosted
 * by ClassroomActivity, because updateView casts the activity to it.
 */
package com.evlazo.screens.classroom.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.database.tables.ClassroomDownloaded;
import com.evlazo.network.ContextErrorListener;
import com.evlazo.network.ImageResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.screens.classroom.activity.ClassroomActivity;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ProfessorFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ProfessorFragment extends Fragment {

    private static final String LECTURE_ID = "lectureId";

    private long mLectureId;

    private OnFragmentInteractionListener mListener;

    private TextView tvName;
    private TextView tvLocation;
    private TextView tvDescription;

    private CircleImageView ivProfessor;
    public ProfessorFragment() {
        // Required empty public constructor
    }

    /**
     * Puts the lecture id in the arguments bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static ProfessorFragment newInstance(long lectureId) {
        ProfessorFragment fragment = new ProfessorFragment();
        Bundle args = new Bundle();
        args.putLong(LECTURE_ID, lectureId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the empty constructor is used directly, and mLectureId then
        // keeps its default of 0.
        if (getArguments() != null) {
            mLectureId = getArguments().getLong(LECTURE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_classroom_professor, container, false);

        // The views are kept in fields because updateView, which runs from onResume after this
        // method, writes into them.
        tvName = (TextView) rootView.findViewById(R.id.tv_classroom_professor);
        tvLocation = (TextView) rootView.findViewById(R.id.tv_classroom_professor_region);
        tvDescription = (TextView) rootView.findViewById(R.id.tv_classroom_professor_description);
        ivProfessor = (CircleImageView) rootView.findViewById(R.id.iv_classroom_professor);



        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateView();
    }

    /**
     * Reads the professor from the activity's downloaded classroom each time it runs. The text
     * views are set at once, while the photo arrives later through the response callback.
     */
    private void updateView(){
        ClassroomActivity classroomActivity = ((ClassroomActivity)getActivity());
        ClassroomDownloaded classroomDownloaded = classroomActivity.getmClassroom();
        tvName.setText(classroomDownloaded.professor.getName());
        // The description is rendered as HTML, so tags in it become formatting rather than literal
        // text.
        tvDescription.setText(Html.fromHtml(classroomDownloaded.professor.getDescription()));
        tvLocation.setText(classroomDownloaded.professor.getCity());
        // Only the first image is loaded. A null or empty image list leaves the image view as
        // inflated.
        if(classroomDownloaded.professor.getImages() != null && classroomDownloaded.professor.getImages().size() > 0){
            // Each call starts a new request, so each resume fetches the photo again. A failed
            // request leaves the current image unchanged.
            SimpleHttpAgent<Bitmap> bitmapSimpleHttpAgent = new SimpleHttpAgent<Bitmap>(getActivity(), classroomDownloaded.professor.getImages().get(0).getUrl(), new ImageResponseListener() {
                @Override
                public void onResponse(Bitmap response) {
                    ivProfessor.setImageBitmap(response);
                }
            }, new ContextErrorListener() {
                @Override
                public void handleError(int errorCode, String error) {

                }
            });
            bitmapSimpleHttpAgent.getImage();
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
