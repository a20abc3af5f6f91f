/*
 * Lets the user pick one reason for a chosen feedback category, optionally add a comment, and
 * submit it. onCreate reads the category from the intent and turns each of its reasons into a
 * radio button. Each button's id is the reason's mapping id and its tag is the FeedbackReason
 * itself. The checked-change listener copies the checked id into selectedMappingId, which the
 * submit handler checks first. A valid submission is filled from the local user record, the device
 * id and a stored exam id, then POSTed. Both a success and a failure open FeedbackSubmitActivity
 * and close this screen.
 */
package com.evlazo.screens.feedback.activity.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evlazo.R;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.UserData;
import com.evlazo.models.feedback.FeedbackCategory;
import com.evlazo.models.feedback.FeedbackReason;
import com.evlazo.models.feedback.FeedbackSubmit;
import com.evlazo.network.ContextErrorListener;
import com.evlazo.network.ResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.utils.MainApplication;
import com.evlazo.utils.UrlConstants;

import java.util.ArrayList;

public class FeedbackResaonActivity  extends AppCompatActivity{
    int feedbackState = 0;
    RadioGroup rgFeedReasons;
    TextView btnSubmit,   tvTitle;
    /**
     * Category passed in by FeedbackAdapter; its name and reasons are read right away in onCreate,
     * so it must be present.
     */
    FeedbackCategory feedback;
    EditText etComment;
    /**
     * Stays -1 until a reason is checked; afterwards it holds the checked button id, which equals
     * that reason's mapping id.
     */
    int selectedMappingId = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_resaon);
        rgFeedReasons = (RadioGroup)findViewById(R.id.rg_feedback_reason);
        btnSubmit =  (TextView) findViewById(R.id.btn_submit);
        tvTitle =  (TextView)findViewById(R.id.tv_category_title);
        etComment =  (EditText)findViewById(R.id.et_optional_comment);

        // Key matches the extra put by FeedbackAdapter when a grid cell is tapped.
        feedback = (FeedbackCategory) getIntent().getSerializableExtra("feedback_category");
        feedbackState = getIntent().getIntExtra("feedback_st", 0);

        tvTitle.setText(feedback.name);

        setupFeedbackReasons(feedback.reasons);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitAndNavigateToNextScreen();
            }
        });
        rgFeedReasons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // RadioGroup reports -1 when the check is cleared, so the submit guard also
                // catches a cleared selection.
                selectedMappingId = checkedId;
            }
        });
    }

    private void submitAndNavigateToNextScreen() {

        // First gate: with no reason chosen, it only prompts and focuses the group.
        if(selectedMappingId == -1){
            Toast.makeText(this, "Please select 1 reason", Toast.LENGTH_LONG).show();
            rgFeedReasons.requestFocus();
        }else {

            int id = rgFeedReasons.getCheckedRadioButtonId();
            // The tag was set to the FeedbackReason in setupRadioButtonList, so the checked button
            // leads straight back to its reason.
            FeedbackReason reason = (FeedbackReason) rgFeedReasons.findViewById(id).getTag();

            // Second gate: a reason flagged commentMandatory needs non-empty text. An empty field
            // is rejected, while a single space passes because the text is not trimmed.
            if(reason != null && reason.commentMandatory && (etComment.getText() == null || etComment.getText().toString().isEmpty())){
                Toast.makeText(this, "Please enter the reason", Toast.LENGTH_LONG).show();
                etComment.requestFocus();

            }else {

                FeedbackSubmit feedbackSubmit = new FeedbackSubmit();
                // Exam selection is read from the "selectedExamData" preferences file, with mode 0
                // meaning private.
                SharedPreferences settings = getSharedPreferences("selectedExamData", 0);

                feedbackSubmit.feedbackReasonMappingId = reason.feedbackReasonMappingId;
                feedbackSubmit.comment = etComment.getText().toString();

                // The database handler is started lazily with the application context before
                // getDbHandler is called.
                if (!DbHandler.isStarted()) {
                    DbHandler.start(getApplicationContext());
                }

                DbHandler dbhandler = DbHandler.getDbHandler();
                UserData userData = dbhandler.getUserData();
                // The sender name is filled only when a user row exists; otherwise metadata.name
                // is left as is.
                if (userData != null) {
                    feedbackSubmit.metadata.name = userData.getFirstName();
                }
                feedbackSubmit.deviceId = MainApplication.getUniqueDeviceId();
                // The stored exam id is a string parsed into a Long, so "42" becomes 42L.
                feedbackSubmit.activeExamId = Long.valueOf(settings.getString("selectedExamId", ""));
                uploadSubmit(feedbackSubmit);
            }


        }
    }
    
    private void uploadSubmit(FeedbackSubmit feedbackSubmit){
        String url = UrlConstants.FEEDBACK_SUBMIT;
        // The agent gets the application context, while the callbacks use the activity to
        // navigate.
        SimpleHttpAgent<Object> simpleHttpAgent = new SimpleHttpAgent<>(getApplicationContext(), url,
                new ResponseListener<Object>() {
                    @Override
                    public void response(Object responseObject) {
                        Intent intent = new Intent(FeedbackResaonActivity.this, FeedbackSubmitActivity.class);
                        startActivity(intent);
                        // Finishing removes this screen, so pressing back from the confirmation
                        // skips it.
                        finish();
                    }
                }, new ContextErrorListener() {
            @Override
            public void handleError(int errorCode, String error) {
                // A failed upload takes the same path as a success, so the user always reaches the
                // confirmation screen.
                Intent intent = new Intent(FeedbackResaonActivity.this, FeedbackSubmitActivity.class);
                startActivity(intent);
                finish();
            }
        }, Object.class);
        simpleHttpAgent.post(feedbackSubmit);
    }

    //Stub
    ArrayList<FeedbackReason> getFeedbackReason(){
        // Five fixed sample reasons with ids 1 to 5, each requiring a comment.
        ArrayList<FeedbackReason> feedbacks = new ArrayList<>();

        FeedbackReason feedback = new FeedbackReason();
        feedback.id = 1L;
        feedback.name = "Cool";
        feedback.commentMandatory = true;
        feedbacks.add(feedback);

        FeedbackReason feedback2 = new FeedbackReason();
        feedback2.id = 2L;
        feedback2.name = "Cool 2";
        feedback2.commentMandatory = true;
        feedbacks.add(feedback2);

        FeedbackReason feedback3 = new FeedbackReason();
        feedback3.id = 3L;
        feedback3.name = "Cool 3";
        feedback3.commentMandatory = true;
        feedbacks.add(feedback3);

        FeedbackReason feedback4 = new FeedbackReason();
        feedback4.id = 4L;
        feedback4.name = "Cool 4";
        feedback4.commentMandatory = true;
        feedbacks.add(feedback4);

        FeedbackReason feedback5 = new FeedbackReason();
        feedback5.id = 5L;
        feedback5.name = "Cool 5";
        feedback5.commentMandatory = true;
        feedbacks.add(feedback5);

        return feedbacks;
    }

    /**
     * Creates one button per reason, in list order. Casting the mapping id to int sets the button
     * id, which the selection listener and the submit lookup both depend on.
     */
    ArrayList<RadioButton> setupRadioButtonList(ArrayList<FeedbackReason> feedbackReasons){
        ArrayList<RadioButton> radioButtonArrayList = new ArrayList<>();
        for(FeedbackReason reason : feedbackReasons){
            RadioButton button = new RadioButton(this);
            button.setId(((int) reason.feedbackReasonMappingId));
            button.setText(reason.name);
            button.setTag(reason);
            radioButtonArrayList.add(button);
        }
        return radioButtonArrayList;
    }

    /**
     * Buttons are added in list order, so the on-screen order follows the category's reasons.
     */
    private void setupFeedbackReasons(ArrayList<FeedbackReason> feedbackReasons){
        ArrayList<RadioButton> radioButtonArrayList = setupRadioButtonList(feedbackReasons);
        for(RadioButton btn : radioButtonArrayList){
            rgFeedReasons.addView(btn);
        }
    }
}
