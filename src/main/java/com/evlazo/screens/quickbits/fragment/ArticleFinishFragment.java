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
import android.widget.ImageView;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.database.tables.QuickbitsArticleTable;
import com.evlazo.database.tables.UserData;
import com.evlazo.models.quickbits.Question;
import com.evlazo.screens.classroom.contract.UpdateOnVisibleListener;
import com.evlazo.screens.quickbits.activity.BookmarkedArticle;
import com.evlazo.screens.quickbits.contract.AdapterChangable;
import com.evlazo.utils.AppUtils;
import com.evlazo.views.BallView;

import java.util.TreeMap;

/**
 * Result page shown after the quiz questions. It counts correct, wrong and skipped answers and
 * offers retake, reread or finish. All state is passed through fields, not arguments, so it is
 * lost if the system recreates the fragment with the empty constructor.
 */
public class ArticleFinishFragment extends Fragment implements UpdateOnVisibleListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    QuickbitsArticleTable quickbitsArticleTable;
    TextView tvCorrect, tvWrong, tvSkipped, tvAccuracy;
    BallView bvCorrectView, bvWrongView, bvSkippedView, bvAccuracy;

    TextView tvTotalTitle;
    ImageView ivEmotion;

    QuickBitBaseFragment quickBitBaseFragment;
    Button btTakeQuizNow;

    int bitIndex = 0;

    private OnFragmentInteractionListener mListener;

    public ArticleFinishFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment
     *
     * @return A new instance of fragment ArticleFinishFragment.
     */
    public static ArticleFinishFragment newInstance(QuickbitsArticleTable quickbitsArticleTable, int position, QuickBitBaseFragment quickBitBaseFragment) {
        // quickBitBaseFragment may be null. Retake and reread then fall back to a
        // BookmarkedArticle host.
        ArticleFinishFragment fragment = new ArticleFinishFragment();
        fragment.quickbitsArticleTable = quickbitsArticleTable;
        fragment.bitIndex = position;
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
        View view = inflater.inflate(R.layout.fragment_qbit_question_finish, container, false);
        // Swipes on this page go to quickBitBaseFragment once they pass 100px.
        view.setOnTouchListener(new ActivitySwipeDetector(getActivity()));

        Button btFinish = (Button) view.findViewById(R.id.bt_finish);
        Button btRetakeQuiz = (Button) view.findViewById(R.id.bt_take_quiz_again);
        Button btRereadBits = (Button) view.findViewById(R.id.bt_view_bit_again);
        bvCorrectView = (BallView) view.findViewById(R.id.bv_qbit_correct);
        bvWrongView = (BallView) view.findViewById(R.id.bv_qbit_wrong);
        bvSkippedView = (BallView) view.findViewById(R.id.bv_qbit_skip);
        bvAccuracy = (BallView) view.findViewById(R.id.bv_qbit_accuracy);

        tvCorrect = (TextView) view.findViewById(R.id.tv_qbit_correct_num);
        tvWrong = (TextView) view.findViewById(R.id.tv_qbit_wrong_num);
        tvSkipped = (TextView) view.findViewById(R.id.tv_qbit_skip_num);
        tvAccuracy = (TextView) view.findViewById(R.id.tv_qbit_accuracy_num);

        tvTotalTitle = (TextView) view.findViewById(R.id.tv_bit_title);
        ivEmotion = (ImageView) view.findViewById(R.id.iv_bit_mood);

        btFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isAdded guards against clicks arriving after detach, when getActivity() would be
                // null.
                if (isAdded())
                    getActivity().finish();
            }
        });

        btRetakeQuiz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded())
                    retakeQuiz();
            }
        });

        btRereadBits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded())
                    reReadBits();
            }
        });

        UserData userData = UserData.getUser(getActivity());

        // Finish is hidden whenever the user has a non-empty exam id.
        if (userData != null && userData.getExamId() != null && !userData.getExamId().isEmpty())
            btFinish.setVisibility(View.GONE);

        setupCorrectViews();

        TreeMap<String, String> dataMap = new TreeMap<>();
        dataMap.put("title", quickbitsArticleTable.title);
        AppUtils.logEvent("quickbit complete", dataMap);

        return view;
    }

    /**
     * Tallies are recomputed from question state, so this can run again on every onViewVisible.
     */
    private void setupCorrectViews() {
        int correctNum = 0;
        int total = 0;
        int unanswered = 0;

        for (Question question : quickbitsArticleTable.questions) {
            // An answered question is either correct or wrong, and an unanswered one counts as
            // skipped. That gives wrong = total - correct - skipped.
            if (question.answered) {
                if (question.isCorrect)
                    correctNum++;
            } else
                unanswered++;

            total++;
        }

        int wrongNum = total - correctNum - unanswered;

        if (total <= 1)
            tvTotalTitle.setText("Total Question: " + total);
        else
            tvTotalTitle.setText("Total Questions: " + total);

        ivEmotion.setImageResource(getImageResource(correctNum, total, unanswered));

        tvCorrect.setText(correctNum + "");
        // Percentages are integer and truncate: 2 correct of 3 gives 66, not 67.
        bvCorrectView.setComplete(correctNum * 100 / total);

        tvWrong.setText(wrongNum + "");
        bvWrongView.setComplete(wrongNum * 100 / total);

        tvSkipped.setText(unanswered + "");
        bvSkippedView.setComplete(unanswered * 100 / total);

        // Accuracy counts only answered questions. 3 correct of 4 answered, with 6 skipped out of
        // 10, gives accuracy 75 while the correct ball shows 30.
        double percent = 0;

        // Accuracy stays 0 when nothing was answered, so no division by zero happens.
        if (total - unanswered > 0)
            percent = ((double) correctNum / (double) (total - unanswered)) * 100;

        tvAccuracy.setText((int) percent + "");
        bvAccuracy.setComplete((int) percent);
    }

    private int getImageResource(int correctNum, int total, int unanswered) {

        // The cup needs strictly more than half of all questions right, and skipped ones count
        // against it. 5 of 10 shows sad, 6 of 10 shows cup.
        return ((double) correctNum / total) > 0.5 ? R.mipmap.cup : R.mipmap.sad;
    }

    /**
     * @param correctNum number of correct questions entered by user.
     * @param total      total number of questions.
     * @return String to be shown in total title.
     */
    private String getCorrectnessText(int correctNum, int total, int unanswered) {

        return String.format("Your Score %d/%d", correctNum, total);
    }

    /**
     * Prefers the embedding QuickBitBaseFragment, then a BookmarkedArticle host. With neither, the
     * click does nothing.
     */
    private void retakeQuiz() {
        if (quickBitBaseFragment != null)
            quickBitBaseFragment.changeThePagerAdapter(AdapterChangable.QUESTION_ADPATER);
        else if (isAdded() && getActivity() instanceof BookmarkedArticle) {
            BookmarkedArticle bookmarkedArticle = ((BookmarkedArticle) getActivity());
            bookmarkedArticle.changeThePagerAdapter(AdapterChangable.QUESTION_ADPATER);
        }
    }

    private void reReadBits() {
        if (quickBitBaseFragment != null)
            quickBitBaseFragment.changeThePagerAdapter(AdapterChangable.BIT_ADAPTER);
        else if (isAdded() && getActivity() instanceof BookmarkedArticle) {
            BookmarkedArticle bookmarkedArticle = ((BookmarkedArticle) getActivity());
            bookmarkedArticle.changeThePagerAdapter(AdapterChangable.BIT_ADAPTER);
        }
    }

    private void handleFinishClicked() {
        if (quickbitsArticleTable.getTotalQuestionNum() != 0) {
            quickBitBaseFragment.changeThePagerAdapter(AdapterChangable.QUESTION_ADPATER);
        }
    }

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

    @Override
    public void onViewVisible() {
        setupCorrectViews();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    public class ActivitySwipeDetector implements View.OnTouchListener {

        private Context activity;
        /**
         * Distance in pixels the finger must travel along one axis to count as a swipe.
         */
        static final int MIN_DISTANCE = 100;
        private float downX, downY, upX, upY;

        public ActivitySwipeDetector(Context activity) {
            this.activity = activity;
        }

        public final void onRightToLeftSwipe() {

            if (quickBitBaseFragment != null)
                quickBitBaseFragment.onRightToLeftSwipe();

            Log.i("swipelog", "RightToLeftSwipe!");
        }

        public void onLeftToRightSwipe() {

            if (quickBitBaseFragment != null)
                quickBitBaseFragment.onLeftToRightSwipe();
            Log.i("swipelog", "LeftToRightSwipe!");
        }

        public void onTopToBottomSwipe() {
            Log.i("swipelog", "onTopToBottomSwipe!");
        }

        public void onBottomToTopSwipe() {
            Log.i("swipelog", "onBottomToTopSwipe!");
        }

        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    downX = event.getX();
                    downY = event.getY();
                    // DOWN must be consumed, or this view receives no UP for the gesture.
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    upX = event.getX();
                    upY = event.getY();

                    // A positive deltaX means the finger moved left. Horizontal is tested first,
                    // so a diagonal past the threshold on both axes counts as horizontal.
                    float deltaX = downX - upX;
                    float deltaY = downY - upY;

                    // horizontal swipe detection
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
                        Log.i("swipelog", "Swipe was only " + Math.abs(deltaX) + " long, need at least " + MIN_DISTANCE);
                    }

                    // vertical swipe detection
                    if (Math.abs(deltaY) > MIN_DISTANCE) {
                        // top or down
                        if (deltaY < 0) {
                            this.onTopToBottomSwipe();
                            // Vertical swipes only log, and return false so the touch is not
                            // reported as consumed.
                            return false;
                        }
                        if (deltaY > 0) {
                            this.onBottomToTopSwipe();
                            return false;
                        }
                    } else {
                        Log.i("swipelog", "Swipe was only " + Math.abs(deltaX) + " long, need at least " + MIN_DISTANCE);
                    }
                    return false;
                }
            }
            return false;
        }

    }

}
