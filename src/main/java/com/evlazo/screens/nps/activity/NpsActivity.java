/*
 * Collects a rating and an optional comment and posts them to the NPS endpoint. The rating picker
 * calls setActive, which records the rating, sets selected and turns the submit area green. Until
 * then the area keeps the disabled colour, and submit only shows a toast. On submit an NpsPost is
 * built and sent with SimpleHttpAgent. Success dismisses the progress dialog and opens the
 * dashboard in GlobalActivity, while an error only dismisses the dialog. The activity is
 * registered on the application bus only while it is resumed.
 */
package com.evlazo.screens.nps.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evlazo.R;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.UserData;
import com.evlazo.models.nps.NpsPost;
import com.evlazo.models.sidebar.MenuOptions;
import com.evlazo.models.sidebar.MenuOptionsMap;
import com.evlazo.network.ContextErrorListener;
import com.evlazo.network.ResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.screens.sidebar.activity.GlobalActivity;
import com.evlazo.utils.Constants;
import com.evlazo.utils.DeviceUtils;
import com.evlazo.utils.MainApplication;
import com.evlazo.utils.TypeFaceSpan;
import com.evlazo.utils.UrlConstants;

import org.apache.commons.lang3.StringUtils;

public class NpsActivity extends AppCompatActivity {

	private TextView userNameView, feedbackText;
	private EditText suggestion;
	private Toolbar toolbar;
	private ProgressDialog progressDialog;
	/**
	 * Label text of the chosen rating, for example "7". It is null until setActive runs and is
	 * sent as it stands.
	 */
	private String rating;
	/**
	 * Becomes true on the first setActive call and is never reset here. It decides whether a
	 * submit sends anything.
	 */
	public boolean selected;
	private FrameLayout frameLayout;
	private TextView npsSubmit;
	private LinearLayout parentLayout;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nps_layout);
		loadViews();
		// The database handler is process-wide, so it is started only if no earlier screen started
		// it, before getDbHandler is read below.
		if (!DbHandler.isStarted()) {
			DbHandler.start(this);
		}
		UserData userData = DbHandler.getDbHandler().getUserData();
		userNameView.setText("Hi " + userData.getFirstName() + "!");
		// Re-applies the layout's own text through setFeedBackText so that its last ten characters
		// turn italic.
		setFeedBackText(feedbackText.getText() + "");
		DeviceUtils.changeStatusBarColor(NpsActivity.this, R.color.status_bar_color);

        AsyncTask<String, String, Void> task = new AsyncTask<String, String, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                return null;
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

        // The submit area starts in the disabled colour, and setActive swaps in the green
        // background once a rating is picked.
        frameLayout.setBackgroundColor(ContextCompat.getColor(NpsActivity.this, R.color.colorDisabled));


		npsSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceUtils.hideSoftKeyboard(NpsActivity.this);
				// Shows the dialog only while the window is still alive, because showing a dialog
				// on a finishing activity can fail.
				if (!(NpsActivity.this.isFinishing())) {
					if (!progressDialog.isShowing()) {
						progressDialog.show();
					}
				}
				// With no rating nothing is sent: the dialog just shown is dismissed again and a
				// toast asks for a rating.
				if(selected) {
                    NpsPost npsPost = new NpsPost();
                    // The comment is set only when the box has text, so an empty box leaves that
                    // field unset on the request.
                    if (!StringUtils.isEmpty(suggestion.getText() + "")) {
                        npsPost.setComment(suggestion.getText() + "");
                    }
                    npsPost.setRating(rating);
                    // The agent posts npsPost to the NPS URL and passes the reply, parsed as
                    // NpsPost, to one of the two listeners below.
                    SimpleHttpAgent<NpsPost> simpleHttpAgent = new SimpleHttpAgent<>(NpsActivity.this, UrlConstants.NPS, new ResponseListener<NpsPost>() {
                        @Override
                        public void response(NpsPost npsPost) {
                            if (!(NpsActivity.this.isFinishing())) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                            // Goes to the dashboard fragment. CLEAR_TOP drops activities above an
                            // existing GlobalActivity, and finishing here keeps back from
                            // returning to the form.
                            Intent intent = new Intent(NpsActivity.this, GlobalActivity.class);
                            intent.putExtra("showFragment", MenuOptionsMap.getMenuString(MenuOptions.DASHBOARD));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            NpsActivity.this.startActivity(intent);
                            NpsActivity.this.finish();
                        }
                    }, new ContextErrorListener() {
                        @Override
                        public void handleError(int errCode, String message) {
                            if (!(NpsActivity.this.isFinishing())) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        }
                    }, NpsPost.class);

                    simpleHttpAgent.post(npsPost);
                }
                else {
                    if (!(NpsActivity.this.isFinishing())) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    Toast.makeText(NpsActivity.this,"Select the rating",Toast.LENGTH_LONG).show();
                }
			}
		});
	}

	/**
	 * Must run right after setContentView because it looks up views in nps_layout. It also builds
	 * the non-cancelable dialog that every submit path shows or dismisses.
	 */
	private void loadViews() {
		userNameView = (TextView) findViewById(R.id.user_name);
		suggestion = (EditText) findViewById(R.id.suggestion);
		suggestion.setTypeface(Constants.FONT_FACTORY.getFont("fontRegular"));
		feedbackText = (TextView) findViewById(R.id.feedback_text);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// getSupportActionBar returns the toolbar only after setSupportActionBar above has
		// installed it.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		npsSubmit = (TextView) findViewById(R.id.submit_nps);
		progressDialog = new ProgressDialog(NpsActivity.this);
		progressDialog.setMessage("Submitting...");
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
        frameLayout = (FrameLayout) findViewById(R.id.button_submit);
        parentLayout  = (LinearLayout) findViewById(R.id.parent_view);

	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the register call in onResume, so bus events reach this activity only while
		// it is in the foreground.
		MainApplication.BUS.unregister(this);
	}

	@Override
	protected void onResume() {
		MainApplication.BUS.register(this);
		super.onResume();
	}

    @Override
	public void onBackPressed() {
		// Back just closes this screen and skips super, so no other default back handling runs.
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The action bar title is drawn in the app's regular font through a span covering the
		// whole word.
		SpannableString feedback = new SpannableString("Feedback");
		feedback.setSpan(new TypeFaceSpan(Constants.FONT_FACTORY.getFont("fontRegular")), 0, feedback.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		getSupportActionBar().setTitle(feedback);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Italicises the last ten characters; for a 40-character text the span covers 30 to 40. The
	 * text must be at least ten characters long. LinkMovementMethod makes links in it tappable,
	 * with the disabled colour as the press highlight.
	 */
	private void setFeedBackText(String spannableString) {
		SpannableString spanString = new SpannableString(spannableString);
		StyleSpan styleSpan = new StyleSpan(Typeface.ITALIC);
		spanString.setSpan(styleSpan, spanString.length() - 10, spanString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		feedbackText.setText(spanString);
		feedbackText.setMovementMethod(LinkMovementMethod.getInstance());
		feedbackText.setHighlightColor(ContextCompat.getColor(NpsActivity.this, R.color.colorDisabled));
	}

	/**
	 * Called by the rating picker on every tap. A later tap overwrites rating, and the submit area
	 * turns green.
	 */
	public void setActive(String selectedRating) {
        selected = true;
        rating = selectedRating;
        frameLayout.setBackground(ContextCompat.getDrawable(NpsActivity.this, R.drawable.button_green));
    }
}
