/*
 * Pages through an article's questions: one QuestionFragment per question, followed by a single
 * ArticleFinishFragment as the last page. The constructor sorts the article's question list in
 * place, so page order follows the questions' natural ordering and the caller's list is reordered
 * too. Item ids combine a time-based prefix with the page position.
 */
package com.evlazo.screens.quickbits.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.evlazo.database.tables.QuickbitsArticleTable;
import com.evlazo.screens.quickbits.fragment.ArticleFinishFragment;
import com.evlazo.screens.quickbits.fragment.QuestionFragment;
import com.evlazo.screens.quickbits.fragment.QuickBitBaseFragment;

import java.util.Calendar;
import java.util.Collections;

public class QuestionAdapter extends FragmentPagerAdapter {
    private final QuickbitsArticleTable quickBitsArticle;
    QuickBitBaseFragment quickBitBaseFragment;
    String idPrefix = "q";

    public QuestionAdapter(FragmentManager fm, QuickbitsArticleTable quickbitsArticle, QuickBitBaseFragment quickBitBaseFragment) {
        super(fm);
        this.quickBitsArticle = quickbitsArticle;
        this.quickBitBaseFragment = quickBitBaseFragment;
        Calendar calendar = Calendar.getInstance();
        // The prefix is built with no separators, so 9:05:07 gives "q957".
        idPrefix += calendar.get(Calendar.HOUR_OF_DAY);
        idPrefix += calendar.get(Calendar.MINUTE);
        idPrefix += calendar.get(Calendar.SECOND);
        // There is no null check here, so questions must be non-null, and its elements are
        // Comparable for sort to compile.
        Collections.sort(quickbitsArticle.questions);
    }

    @Override
    public Fragment getItem(int position) {
        // With 3 questions, pages 0 to 2 are questions and page 3 is the finish page, which always
        // gets index 0.
        if (position >= this.quickBitsArticle.questions.size())
            return ArticleFinishFragment.newInstance(quickBitsArticle, 0, quickBitBaseFragment);
        return QuestionFragment.newInstance(quickBitsArticle, position, quickBitBaseFragment);
    }

    @Override
    public long getItemId(int position) {
        // FragmentPagerAdapter tags fragments by item id. A new prefix therefore makes a new
        // adapter instance build fresh fragments; for example, position 2 hashes "q9572".
        return (idPrefix + position).hashCode();
    }

    @Override
    public int getCount() {
        // The extra page is the finish page.
        return quickBitsArticle.questions.size() + 1;
    }


}
