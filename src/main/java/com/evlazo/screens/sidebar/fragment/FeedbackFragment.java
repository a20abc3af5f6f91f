/*
 * Collects free-text feedback, checks its length and posts it with the active exam id to the
 * feedback endpoint. Sending can start from the keyboard's done action or from the options menu
 * item, and both paths call submit. When a response arrives and the fragment is still attached, it
 * returns the user to the dashboard in GlobalActivity. It then resets the drawer highlight to
 * position 1 and finishes the current activity. The exam id is read once, when the view is
 * created, from the selectedExamData preferences.
 */
package com.evlazo.screens.sidebar.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evlazo.R;
import com.evlazo.analytics.SegmentIOUtils;
import com.evlazo.database.DbHandler;
import com.evlazo.models.sidebar.MenuOptions;
import com.evlazo.models.sidebar.MenuOptionsMap;
import com.evlazo.network.ResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.screens.sidebar.activity.BaseActivity;
import com.evlazo.screens.sidebar.activity.GlobalActivity;
import com.evlazo.screens.sidebar.adapter.NavigationDrawerAdapter;
import com.evlazo.utils.Constants;
import com.evlazo.utils.DeviceUtils;
import com.evlazo.utils.TypeFaceSpan;
import com.evlazo.utils.UrlConstants;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class FeedbackFragment extends Fragment {
    private EditText feedback;
    private String selectedExamId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Starts the database handler only if it is not already running, so creating the fragment
        // again does not start it a second time.
        if (!DbHandler.isStarted()) {
            DbHandler.start(getActivity());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        feedback = (EditText) view.findViewById(R.id.feed_back);

        // Falls back to "0" when no exam id has been saved.
        selectedExamId = getActivity().getSharedPreferences("selectedExamData", Context.MODE_PRIVATE).getString("selectedExamId", "0");
        feedback.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (getActivity() != null)
                            DeviceUtils.hideSoftKeyboard(getActivity());
                        submit();
                    }
                // Returning false lets the editor's default action still run after submit.
                return false;
            }
        });
            setTitle();
        return view;
    }

    public void submit() {
        SegmentIOUtils.sendClickEvent(getActivity(),"feedback","click-submit",null);
        // Concatenating with an empty string turns the Editable into a String.
        String feedbackText = feedback.getText() + "";
        // The accepted length is 2 to 500 characters inclusive. Zero characters gives the empty
        // message, 1 gives the too-short message and 501 gives the too-long one, while 2 or 500
        // are sent.
        if (StringUtils.isEmpty(feedbackText)) {
            Toast.makeText(getActivity(), "Enter your feedback", Toast.LENGTH_SHORT).show();
        } else if (feedbackText.length() < 2) {
            Toast.makeText(getActivity(), "Feedback should be atleast 2 characters", Toast.LENGTH_SHORT).show();
        } else if (feedbackText.length() > 500) {
            Toast.makeText(getActivity(), "Feedback should be less than 500 characters", Toast.LENGTH_SHORT).show();
        } else {
            Map<String, String> map = new HashMap<>();
            map.put("activeExamId", selectedExamId);
            map.put("feedback", feedbackText);
            SimpleHttpAgent<Map> httpAgent = new SimpleHttpAgent<>(getActivity(), UrlConstants.SAVE_FEEDBACK, new ResponseListener<Map>() {
                @Override
                public void response(Map responseObject) {
                    // The response can arrive after the fragment has left its activity, so isAdded
                    // guards the calls below that need getActivity.
                    if(isAdded()) {
                        DeviceUtils.hideSoftKeyboard(getActivity());
                        Toast.makeText(getActivity(), "Your feedback is sent.", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(getActivity(), GlobalActivity.class);
                        intent.putExtra("showFragment", MenuOptionsMap.getMenuString(MenuOptions.DASHBOARD));
                        // CLEAR_TOP closes any activities above an existing GlobalActivity in the
                        // task, so the dashboard does not stack on top of them.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        // Resets the static drawer highlight so the drawer marks position 1 again.
                        NavigationDrawerAdapter.selected_item = 1;
                        getActivity().finish();
                    }
                }
            }, Map.class);
            httpAgent.post(map);
        }

    }

    private void setTitle() {
        if (getActivity() != null) {
            BaseActivity baseActivity = (BaseActivity) getActivity();
            // The title is one span over the whole string, using the regular font from the shared
            // font factory.
            SpannableString spannableString = new SpannableString("Feedback");
            spannableString.setSpan(new TypeFaceSpan(Constants.FONT_FACTORY.getFont("fontRegular")), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            baseActivity.getActivityActionBar().setTitle(spannableString);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.menu_feedback, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.send_feedback:
                submit();
                break;
        }
        // Every item, send_feedback included, still reaches the superclass, whose result is
        // returned.
        return super.onOptionsItemSelected(item);
    }
}
