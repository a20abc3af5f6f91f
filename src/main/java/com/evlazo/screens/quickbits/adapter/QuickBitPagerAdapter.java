/*
 * Pages through an article's bits: one BitFragment per bit, followed by a LastBitFragment as the
 * final page. The constructor sorts the bits and questions in place when they are present. Every
 * page fragment receives the article, its index and the QuickBitBaseFragment passed in. Item ids
 * combine a time-based prefix with the page position.
 */
package com.evlazo.screens.quickbits.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.evlazo.database.tables.QuickbitsArticleTable;
import com.evlazo.screens.quickbits.fragment.BitFragment;
import com.evlazo.screens.quickbits.fragment.LastBitFragment;
import com.evlazo.screens.quickbits.fragment.QuickBitBaseFragment;

import java.util.Calendar;
import java.util.Collections;

public class QuickBitPagerAdapter extends FragmentPagerAdapter {
    String idPrefix = "b";
    QuickBitBaseFragment quickBitBaseFragment;
    QuickbitsArticleTable quickbitsArticles;

    public QuickBitPagerAdapter(FragmentManager fm, QuickbitsArticleTable quickbitsArticles, QuickBitBaseFragment quickBitBaseFragment) {
        super(fm);
        this.quickbitsArticles = quickbitsArticles;
        this.quickBitBaseFragment = quickBitBaseFragment;
        Calendar calendar = Calendar.getInstance();
        // A time-based prefix gives ids new to this adapter instance, so fragments left in the
        // FragmentManager are not reused. The milliseconds keep a day changed within the same
        // second from getting the previous day's pages.
        idPrefix += calendar.get(Calendar.HOUR_OF_DAY);
        idPrefix += calendar.get(Calendar.MINUTE);
        idPrefix += calendar.get(Calendar.SECOND);
        // At 14:03:09.042 the prefix becomes "b1439.42".
        idPrefix += "." + calendar.get(Calendar.MILLISECOND);
        // A null article or null lists are tolerated here. getItem and getCount still call
        // bits.size(), so bits must be non-null by the time the pager queries the adapter.
        if (quickbitsArticles != null) {
            if (quickbitsArticles.bits != null)
                Collections.sort(quickbitsArticles.bits);
            if (quickbitsArticles.questions != null)
                Collections.sort(quickbitsArticles.questions);
        }
    }

    @Override
    public Fragment getItem(int position) {
        // With 4 bits, pages 0 to 3 are bits and page 4 is LastBitFragment, which always gets
        // index 0.
        if (position >= this.quickbitsArticles.bits.size()) {
            return LastBitFragment.newInstance(quickbitsArticles, 0, quickBitBaseFragment);
        }
        return BitFragment.newInstance(quickbitsArticles, position, quickBitBaseFragment);
    }

    @Override
    public long getItemId(int position) {
        // Position 4 with the prefix above hashes "b1439.424".
        return (idPrefix + position).hashCode();
    }

    @Override
    public int getCount() {
        // The extra page is LastBitFragment.
        return quickbitsArticles.bits.size() + 1;
    }

}
