/*
 * Shows the closing page of a quick-bit article and sends the user on from there. newInstance
 * keeps the article, the page index and an optional QuickBitBaseFragment in plain fields.
 * onCreateView inflates the page, relabels its button when the article has no questions, logs a
 * read event with the title and attaches a swipe detector. The button switches the pager's adapter
 * either to the questions or back to the bits. It goes through QuickBitBaseFragment when one was
 * given and otherwise through a BookmarkedArticle host, while horizontal swipes are passed on to
 * QuickBitBaseFragment.
 */
package com.evlazo.screens.quickbits.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.database.tables.QuickbitsArticleTable;
import com.evlazo.screens.quickbits.activity.BookmarkedArticle;
import com.evlazo.screens.quickbits.contract.AdapterChangable;
import com.evlazo.utils.AppUtils;

import java.util.TreeMap;

public class LastBitFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    QuickbitsArticleTable quickbitsArticleTable;
    TextView tvDetail;
    Button btTakeQuizNow;
    int bitIndex = 0;
    QuickBitBaseFragment quickBitBaseFragment;
    private OnFragmentInteractionListener mListener;

    public LastBitFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment LastBitFragment.
     */
    public static LastBitFragment newInstance(QuickbitsArticleTable quickbitsArticleTable, int bitIndex, QuickBitBaseFragment quickBitBaseFragment) {
        // The arguments go into fields rather than a Bundle, so only this instance has them. A
        // copy that the framework recreates through the empty constructor has a null article, a
        // null owner and bitIndex 0.
        LastBitFragment fragment = new LastBitFragment();
        fragment.quickbitsArticleTable = quickbitsArticleTable;
        fragment.bitIndex = bitIndex;
        fragment.quickBitBaseFragment = quickBitBaseFragment;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A page recreated by the system has no article; its pager builds new pages in its place.
        if (quickbitsArticleTable == null) {
            return null;
        }
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_qbit_complete, container, false);
        // The detector handles raw touches on the page root. It consumes each ACTION_DOWN so that
        // the matching ACTION_UP also reaches it.
        view.setOnTouchListener(new ActivitySwipeDetector(getActivity()));
        btTakeQuizNow = (Button) view.findViewById(R.id.bt_finish);
        tvDetail = (TextView) view.findViewById(R.id.tv_bit_detail);
        btTakeQuizNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleFinishClicked();
            }
        });
        // A null list and an empty list both switch the page to its re-read wording. Otherwise the
        // layout's own text stays.
        if (quickbitsArticleTable.questions == null || quickbitsArticleTable.questions.size() <= 0) {
            btTakeQuizNow.setText("Reread Bits");
            tvDetail.setText("You have completed reading all the bits.");
        }
        // The TreeMap keeps the event parameters sorted by key, and only the title is sent. This
        // runs on every view creation, so rebuilding the view logs another read.
        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("title", quickbitsArticleTable.title);
        AppUtils.logEvent("QuickBit read", map);

        return view;
    }

    private void handleFinishClicked() {
        // The click decides by getTotalQuestionNum(), not by the questions list checked when the
        // label was set. QuickBitBaseFragment takes priority, and the activity is used only when
        // it is a BookmarkedArticle. If neither applies, the click does nothing.
        if (quickbitsArticleTable.getTotalQuestionNum() == 0) {
            if (quickBitBaseFragment != null) {
                quickBitBaseFragment.changeThePagerAdapter(AdapterChangable.BIT_ADAPTER);
            } else if (getActivity() instanceof BookmarkedArticle) {
                BookmarkedArticle bookmarkedArticle = (BookmarkedArticle) getActivity();
                bookmarkedArticle.changeThePagerAdapter(AdapterChangable.BIT_ADAPTER);
            }
        } else {
            if (quickBitBaseFragment != null) {
                quickBitBaseFragment.changeThePagerAdapter(AdapterChangable.QUESTION_ADPATER);
            } else if (isAdded() && getActivity() instanceof BookmarkedArticle) {
                BookmarkedArticle bookmarkedArticle = (BookmarkedArticle) getActivity();
                bookmarkedArticle.changeThePagerAdapter(AdapterChangable.QUESTION_ADPATER);
            }
        }
    }

    /**
     * This calls mListener only while one is set. onDetach clears it, so later calls are dropped.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    public class ActivitySwipeDetector implements View.OnTouchListener {
        /**
         * This is the minimum travel, in the units returned by MotionEvent.getX and getY, for a
         * movement to count as a swipe.
         */
        static final int MIN_DISTANCE = 100;
        private float downX, downY, upX, upY;
        private Context activity;


        /**
         * @param activity The activity to check for swipes.
         */
        public ActivitySwipeDetector(Context activity) {
            this.activity = activity;

        }

        /**
         * The swipe is forwarded only when the page belongs to a QuickBitBaseFragment. Under a
         * BookmarkedArticle host it is just logged.
         */
        public final void onRightToLeftSwipe() {
            if(quickBitBaseFragment != null) {
                quickBitBaseFragment.onRightToLeftSwipe();
            }
            Log.i("qbitdev", "RightToLeftSwipe!");
        }

        public void onLeftToRightSwipe() {
            if(quickBitBaseFragment != null) {
                quickBitBaseFragment.onLeftToRightSwipe();
            }
            Log.i("qbitdev", "LeftToRightSwipe!");

        }

        public void onTopToBottomSwipe() {
            Log.i("qbitdev", "onTopToBottomSwipe!");

        }

        public void onBottomToTopSwipe() {
            Log.i("qbitdev", "onBottomToTopSwipe!");

        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    downX = event.getX();
                    downY = event.getY();
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    upX = event.getX();
                    upY = event.getY();

                    // Each delta is start minus end, so a positive deltaX means the finger moved
                    // left. For example, down at x=300 and up at x=150 gives deltaX=150, which is
                    // above 100, so onRightToLeftSwipe runs. Down at 100 and up at 250 gives -150,
                    // so onLeftToRightSwipe runs.
                    float deltaX = downX - upX;
                    float deltaY = downY - upY;

                    // swipe horizontal?
                    if (Math.abs(deltaX) > MIN_DISTANCE) {
                        // left or right
                        if (deltaX < 0) {
                            this.onLeftToRightSwipe();
                            return true;
                        }
                        if (deltaX > 0) {
                            this.onRightToLeftSwipe();
                            return true;
                        }
                    } else {
                        Log.i("qbitdev", "Swipe was only " + Math.abs(deltaX) + " long, need at least " + MIN_DISTANCE);
                    }

                    // swipe vertical?
                    if (Math.abs(deltaY) > MIN_DISTANCE) {
                        // top or down
                        if (deltaY < 0) {
                            this.onTopToBottomSwipe();
                            return false;
                        }
                        if (deltaY > 0) {
                            this.onBottomToTopSwipe();
                            return false;
                        }
                    } else {
                        Log.i("qbitdev", "Swipe was only " + Math.abs(deltaX) + " long, need at least " + MIN_DISTANCE);
                    }
                    return false;
                }
            }
            // ACTION_MOVE and all other actions fall through here unconsumed.
            return false;
        }
    }
}
