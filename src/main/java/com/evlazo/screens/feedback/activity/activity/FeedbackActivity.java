/*
 * Loads feedback categories for one feedback mode and shows them in a grid. onCreate reads the
 * mode from the "feedback_st" extra, and getFeedbackUrlSuffix turns it into a path suffix that is
 * appended to PERSON_FEEDBACK. getFeedbackAndupdateView then issues a GET through SimpleHttpAgent.
 * On success it attaches a FeedbackAdapter built from the response's feedbackCategories, and on
 * error it shows a toast. The grid view and the mode must both be set in onCreate before the
 * request is built, because the URL and the success callback depend on them.
 */
package com.evlazo.screens.feedback.activity.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.GridView;
import android.widget.Toast;

import com.evlazo.R;
import com.evlazo.models.feedback.Feedback;
import com.evlazo.models.feedback.FeedbackType;
import com.evlazo.network.ContextErrorListener;
import com.evlazo.network.ResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.screens.feedback.activity.adapter.FeedbackAdapter;
import com.evlazo.utils.UrlConstants;

import java.util.ArrayList;

public class FeedbackActivity extends AppCompatActivity{

    /**
     * Grid that receives a FeedbackAdapter only after a successful response, so it stays empty
     * until then.
     */
    GridView gvfeedback;

    /**
     * Feedback mode selector, where 0, 1 and 2 pick different endpoints; it is read once per
     * creation and used only when the URL is built.
     */
    int feedbackState = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        gvfeedback = (GridView)findViewById(R.id.gv_categories);
        // A missing extra yields 0, which selects the "genric" endpoint.
        feedbackState = getIntent().getIntExtra("feedback_st", 0);
        getFeebackStub();
        getFeedbackAndupdateView();
    }

    public void getFeedbackAndupdateView(){
        // For example, mode 2 produces PERSON_FEEDBACK followed by "lecture".
        String url = UrlConstants.PERSON_FEEDBACK+getFeedbackUrlSuffix();
        // The response body is converted into a single Feedback object, and its feedbackCategories
        // list becomes the grid's data.
        SimpleHttpAgent<Feedback> feedbackSimpleHttpAgent = new SimpleHttpAgent<>(this, url,
                new ResponseListener<Feedback>() {
                    @Override
                    public void response(Feedback responseObject) {
                        // The adapter is built with this activity, so a tapped cell can start the
                        // reason screen and finish this one.
                        gvfeedback.setAdapter(new FeedbackAdapter(FeedbackActivity.this
                                , R.layout.feedback_category_item, responseObject.feedbackCategories));
                    }
                }, new ContextErrorListener() {
            @Override
            public void handleError(int errorCode, String error) {
                // The error code and message are not shown, and nothing retries, so the grid keeps
                // whatever it held before.
                Toast.makeText(FeedbackActivity.this, "some error occurred while loading data", Toast.LENGTH_SHORT).show();
            }
        }, Feedback.class);
        // Sends the request; results come back only through the two listeners above.
        feedbackSimpleHttpAgent.get();
    }

    /**
     * Maps the mode to a path segment: 0 gives "genric", 1 gives "class", 2 gives "lecture", and
     * any other value, for example 7, falls back to "genric".
     */
    private String getFeedbackUrlSuffix(){
        String urlSuffix = null;
        switch (feedbackState) {
            case 0:
                urlSuffix = "genric";
                break;
            case 1:
                urlSuffix = "class";
                break;
            case 2:
                urlSuffix = "lecture";
                break;
            default:
                urlSuffix = "genric";
        }
        return urlSuffix;
    }

    /// Stub

    ArrayList<Feedback> getFeebackStub() {
        // Builds eight hand-made Feedback entries, each with its own FeedbackType, in insertion
        // order, without any network call.
        ArrayList<Feedback> feedbacks = new ArrayList<>();
        Feedback feedback = new Feedback();
        feedback.id = 1L;
        feedback.feedbackType = new FeedbackType();
        feedback.feedbackType.id = 1L;
        feedback.feedbackType.name = "Cool";
        feedbacks.add(feedback);

        Feedback feedback2 = new Feedback();
        feedback2.id = 2L;
        feedback2.feedbackType = new FeedbackType();
        feedback2.feedbackType.id = 2L;
        feedback2.feedbackType.name = "Cool 2";
        feedbacks.add(feedback2);

        Feedback feedback3 = new Feedback();
        feedback3.id = 3L;
        feedback3.feedbackType = new FeedbackType();
        feedback3.feedbackType.id = 3L;
        feedback3.feedbackType.name = "Cool 3";
        feedbacks.add(feedback3);

        Feedback feedback4 = new Feedback();
        feedback4.id = 3L;
        feedback4.feedbackType = new FeedbackType();
        feedback4.feedbackType.id = 3L;
        feedback4.feedbackType.name = "Cool 3";
        feedbacks.add(feedback4);

        Feedback feedback5 = new Feedback();
        feedback5.id = 3L;
        feedback5.feedbackType = new FeedbackType();
        feedback5.feedbackType.id = 3L;
        feedback5.feedbackType.name = "Cool 3";
        feedbacks.add(feedback5);

        Feedback feedback6 = new Feedback();
        feedback6.id = 3L;
        feedback6.feedbackType = new FeedbackType();
        feedback6.feedbackType.id = 3L;
        feedback6.feedbackType.name = "Cool 3";
        feedbacks.add(feedback6);

        Feedback feedback7 = new Feedback();
        feedback7.id = 3L;
        feedback7.feedbackType = new FeedbackType();
        feedback7.feedbackType.id = 3L;
        feedback7.feedbackType.name = "Cool 3";
        feedbacks.add(feedback7);

        Feedback feedback8 = new Feedback();
        feedback8.id = 3L;
        feedback8.feedbackType = new FeedbackType();
        feedback8.feedbackType.id = 3L;
        feedback8.feedbackType.name = "Cool 3";
        feedbacks.add(feedback8);

        return feedbacks;
    }
}
