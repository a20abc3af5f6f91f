/*
 * Shows one multiple-choice question of a quick-bit article and moves the pager on once it is
 * answered. newInstance stores the article, the question index and an optional
 * QuickBitBaseFragment. onCreateView picks the Question at that index and wires four option rows
 * and a finish button, then onResume fills in the text. Tapping an option records the answer on
 * the shared Question, colours the correct row green and a wrong pick red, and starts a background
 * task that pauses about two seconds before asking the owner to change question. Because the
 * answer lives on the Question, a rebuilt view redraws the same result in onResume.
 */
package com.evlazo.screens.quickbits.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.database.tables.QuickbitsArticleTable;
import com.evlazo.models.quickbits.Question;
import com.evlazo.screens.quickbits.activity.BookmarkedArticle;

public class QuestionFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Besides naming the class, this string is the monitor object that QuestionSwitchTask waits
     * on.
     */
    public static final String TAG="QuestionFragment";
    QuickbitsArticleTable quickbitsArticleTable;
    TextView tvQuestion, tvOption1, tvOption2, tvOption3, tvOption4, tvQuestionNum;
    ImageView ivOp1, ivOp2, ivOp3, ivOp4;
    Button btFinishQuestion;
    int questionIndex = 0;

    /**
     * The Question comes from the article's list. Its answered, selectedOption and isCorrect flags
     * are therefore written straight into that list entry.
     */
    Question question;
    QuickBitBaseFragment quickBitBaseFragment;
    private OnFragmentInteractionListener mListener;

    public QuestionFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment QuestionFragment.
     */
    public static QuestionFragment newInstance(QuickbitsArticleTable quickbitsArticleTable, int questionIndex, QuickBitBaseFragment quickBitBaseFragment) {
        // The arguments are kept in fields, not a Bundle, so a framework-recreated instance has no
        // article and shows no page.
        QuestionFragment fragment = new QuestionFragment();
        fragment.quickbitsArticleTable = quickbitsArticleTable;
        fragment.questionIndex = questionIndex;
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
        View view = inflater.inflate(R.layout.fragment_qbit_question, container, false);
        // questionIndex must lie within the article's questions list, or get() throws.
        question = quickbitsArticleTable.questions.get(questionIndex);

        tvQuestion = (TextView) view.findViewById(R.id.tv_qbit_question_title);
        tvOption1 = (TextView) view.findViewById(R.id.tv_qbit_option1);
        tvOption2 = (TextView) view.findViewById(R.id.tv_qbit_option2);
        tvOption3 = (TextView) view.findViewById(R.id.tv_qbit_option3);
        tvOption4 = (TextView) view.findViewById(R.id.tv_qbit_option4);

        ivOp1 = (ImageView) view.findViewById(R.id.iv_opt1);
        ivOp2 = (ImageView) view.findViewById(R.id.iv_opt2);
        ivOp3 = (ImageView) view.findViewById(R.id.iv_opt3);
        ivOp4 = (ImageView) view.findViewById(R.id.iv_opt4);

        tvQuestionNum = (TextView) view.findViewById(R.id.tv_qbit_question_num);
        btFinishQuestion = (Button) view.findViewById(R.id.bt_qbit_qustion_finish);
        // Each row passes its zero-based position, which matches the order of the options list and
        // the A–D labels set in onResume.
        tvOption1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionSelected(0);
            }
        });

        tvOption2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionSelected(1);
            }
        });
        tvOption3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionSelected(2);
            }
        });
        tvOption4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionSelected(3);
            }
        });

        btFinishQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing passes the total question count, while QuestionSwitchTask passes this
                // page's index. isAdded() keeps getActivity() from being used after the fragment
                // leaves its host.
                if(isAdded()) {
                    if(quickBitBaseFragment != null) {
                        quickBitBaseFragment.changeQuestionfrom(quickbitsArticleTable.getTotalQuestionNum());
                    } else if (getActivity() instanceof BookmarkedArticle) {
                        BookmarkedArticle bookmarkedArticle = (BookmarkedArticle) getActivity();
                        bookmarkedArticle.changeQuestionfrom(quickbitsArticleTable.getTotalQuestionNum());
                    }
                }

            }
        });
        // Every row starts in its neutral look, and onResume redraws the highlights if the
        // question was already answered.
        clearAllIvOptions();
        return view;
    }

    private void optionSelected(int selectedOptionIndex) {
        // Only the first tap counts. Later taps on an answered question do nothing, which also
        // keeps a second switch task from starting.
        if(!question.answered) {
            int correctOptionNum = 0;
            // The first option marked correct wins. If none is marked, index 0 is treated as
            // correct.
            for(int i = 0; i < question.options.size(); i++) {
                if(question.options.get(i).correct) {
                    correctOptionNum = i;
                    break;
                }
            }
            question.answered = true;
            question.selectedOption = selectedOptionIndex;

            // The rows are reset before highlighting so that earlier colours never mix with the
            // new ones.
            clearAllIvOptions();
            // For example, with options A–D where B is correct and the user taps C,
            // correctOptionNum is 1 and selectedOptionIndex is 2. B turns green with a check icon
            // and C turns red with a cross.
            if(correctOptionNum == selectedOptionIndex) {
                question.isCorrect = true;
                highlightWithColor(correctOptionNum, ContextCompat.getColor(getActivity(),R.color.green), R.mipmap.ic_done_black_18dp);
            } else {
                // Color correct option with green and wrong one with red.
                question.isCorrect = false;
                highlightWithColor(correctOptionNum, ContextCompat.getColor(getActivity(), R.color.green), R.mipmap.ic_done_black_18dp);
                highlightWithColor(selectedOptionIndex, ContextCompat.getColor(getActivity(), R.color.red), R.mipmap.ic_clear_black_18dp);
            }
            QuestionSwitchTask questionSwitchTask = new QuestionSwitchTask();
            // The thread-pool executor lets the pause run alongside other AsyncTasks instead of
            // waiting in the default serial queue.
            questionSwitchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void clearAllIvOptions() {
        ivOp1.setVisibility(View.INVISIBLE);
        ivOp2.setVisibility(View.INVISIBLE);
        ivOp3.setVisibility(View.INVISIBLE);
        ivOp4.setVisibility(View.INVISIBLE);

        // Colours are read through getActivity(), so this needs the fragment to be attached.
        int clearColor = ContextCompat.getColor(getActivity(), R.color.white);
        int textColorColor = ContextCompat.getColor(getActivity(), R.color.black);

        tvOption1.setBackgroundColor(clearColor);
        tvOption1.setTextColor(textColorColor);
        tvOption2.setBackgroundColor(clearColor);
        tvOption2.setTextColor(textColorColor);
        tvOption3.setBackgroundColor(clearColor);
        tvOption3.setTextColor(textColorColor);
        tvOption4.setBackgroundColor(clearColor);
        tvOption4.setTextColor(textColorColor);
    }

    /**
     * Indices 0 to 3 map to rows A to D. The row's icon is shown, tinted and set to imageDrawable,
     * its background takes the colour and its text turns white.
     */
    private void highlightWithColor(int optionIndex, int color, int imageDrawable) {
        switch (optionIndex) {
            case 0: {
                ivOp1.setVisibility(View.VISIBLE);
                ivOp1.setColorFilter(color);
                ivOp1.setImageResource(imageDrawable);
                tvOption1.setBackgroundColor(color);
                tvOption1.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            }break;
            case 1: {
                ivOp2.setVisibility(View.VISIBLE);
                ivOp2.setColorFilter(color);
                ivOp2.setImageResource(imageDrawable);
                tvOption2.setBackgroundColor(color);
                tvOption2.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            }break;
            case 2: {
                ivOp3.setVisibility(View.VISIBLE);
                ivOp3.setColorFilter(color);
                ivOp3.setImageResource(imageDrawable);
                tvOption3.setBackgroundColor(color);
                tvOption3.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            }break;
            case 3: {
                ivOp4.setVisibility(View.VISIBLE);
                ivOp4.setColorFilter(color);
                ivOp4.setImageResource(imageDrawable);
                tvOption4.setBackgroundColor(color);
                tvOption4.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            }break;
            default: {
                ivOp4.setVisibility(View.VISIBLE);
                ivOp1.setColorFilter(color);
                ivOp1.setImageResource(imageDrawable);
                tvOption1.setBackgroundColor(color);
                tvOption1.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            }
        }

    }
    @Override
    public void onResume() {
        super.onResume();
        // question stays null when onCreateView returned early, and then there are no views to
        // fill.
        if (question == null) {
            return;
        }

        tvQuestion.setText(question.title);
        // For example, questionIndex 0 where getTotalQuestionNum() returns 5 shows "1/5".
        String qnum = String.format("%d/%d", questionIndex+1, quickbitsArticleTable.getTotalQuestionNum());
        tvQuestionNum.setText(qnum);
        // With four or more options, the first four get A) to D) prefixes and any beyond four are
        // not shown. With fewer, the first two appear without prefixes and rows three and four are
        // hidden, so at least two options are required.
        if(question.options.size()>=4) {
            tvOption1.setText("A) " + question.options.get(0).option);
            tvOption2.setText("B) " + question.options.get(1).option);
            tvOption3.setText("C) " + question.options.get(2).option);
            tvOption4.setText("D) " + question.options.get(3).option);
        } else {
            tvOption1.setText(question.options.get(0).option);
            tvOption2.setText(question.options.get(1).option);
            tvOption3.setVisibility(View.GONE);
            tvOption4.setVisibility(View.GONE);

        }

        // A stored answer is redrawn here, for example after the pager rebuilt this page, without
        // starting a new switch task.
        if(question.answered) {
            setUpQuestion();
        }

    }

    /**
     * This uses the same correct-option search and colouring as optionSelected, but it only reads
     * the stored answer and changes no state.
     */
    private void setUpQuestion() {
        int correctOptionNum = 0;
        for(int i = 0; i < question.options.size(); i++) {
            if(question.options.get(i).correct) {
                correctOptionNum = i;
                break;
            }
        }

        int selectedOptionIndex = question.selectedOption;

        clearAllIvOptions();
        if(correctOptionNum == selectedOptionIndex) {
            highlightWithColor(correctOptionNum, ContextCompat.getColor(getActivity(),R.color.green), R.mipmap.ic_done_black_18dp);
        } else {
            // Color correct option with green and wrong one with red.
            highlightWithColor(correctOptionNum, ContextCompat.getColor(getActivity(), R.color.green), R.mipmap.ic_done_black_18dp);
            highlightWithColor(selectedOptionIndex, ContextCompat.getColor(getActivity(), R.color.red), R.mipmap.ic_clear_black_18dp);
        }

    }

    /**
     * mListener is called only while it is set, and onDetach clears it.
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

    class QuestionSwitchTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
            // The worker thread is held in TAG.wait(2000) for up to two seconds, and the lock must
            // be held to call wait. Any exception is printed and the task still finishes, so the
            // switch still happens.
            synchronized (TAG) {
                try {
                    TAG.wait(2000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread after the pause. isAdded() skips the switch if
            // the fragment left its host in the meantime.
            if(isAdded()) {
                if(quickBitBaseFragment != null) {
                    quickBitBaseFragment.changeQuestionfrom(questionIndex);
                } else if (getActivity() instanceof BookmarkedArticle) {
                    BookmarkedArticle bookmarkedArticle = (BookmarkedArticle) getActivity();
                    bookmarkedArticle.changeQuestionfrom(questionIndex);
                }
            }
        }
    }
}
