package com.evlazo.screens.quickbits.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.evlazo.R;
import com.evlazo.database.tables.QuickbitsArticleTable;
import com.evlazo.database.tables.QuickbitsBookmarkTable;
import com.evlazo.screens.quickbits.adapter.QuestionAdapter;
import com.evlazo.screens.quickbits.adapter.QuickBitPagerAdapter;
import com.evlazo.screens.quickbits.contract.AdapterChangable;

import java.util.HashSet;

/**
 * Shows one bookmarked quick bit (the "quickBit" extra) as pages of bits and then its quiz. The
 * pages are built without a QuickBitBaseFragment, so they reach this activity for paging and
 * bookmarks.
 */
public class BookmarkedArticle extends AppCompatActivity implements AdapterChangable {

    private Toolbar toolbar;
    private ViewPager viewPager;
    private QuickbitsArticleTable quickbitsArticleTable;
    private QuickBitPagerAdapter bitPagerAdapter;
    /**
     * Ids of the bookmarked quick bits; the bit pages add and remove the shown bit's id as it is
     * bookmarked and unbookmarked. It starts with the shown bit, which is bookmarked.
     */
    public HashSet<Long> bookMarkQuickBitIds = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarked_article);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        viewPager = (ViewPager) findViewById(R.id.pager);

        QuickbitsBookmarkTable bookmarkQuickbit = (QuickbitsBookmarkTable) getIntent().getSerializableExtra("quickBit");
        quickbitsArticleTable = new QuickbitsArticleTable(bookmarkQuickbit);
        bookMarkQuickBitIds.add(bookmarkQuickbit.id);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(quickbitsArticleTable.title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        bitPagerAdapter = new QuickBitPagerAdapter(getSupportFragmentManager(), quickbitsArticleTable, null);
        changeThePagerAdapter(BIT_ADAPTER);
    }

    /**
     * BIT_ADAPTER shows the bits again; QUESTION_ADPATER starts the quiz with its answers reset.
     */
    @Override
    public void changeThePagerAdapter(int adapterType) {
        switch (adapterType) {
            case BIT_ADAPTER:
                // Old pages are removed before the adapter swap, so pages of the previous adapter
                // do not stay in the pager.
                viewPager.removeAllViews();
                viewPager.setAdapter(bitPagerAdapter);
                bitPagerAdapter.notifyDataSetChanged();
                break;
            case QUESTION_ADPATER:
                quickbitsArticleTable.resetQuestions();
                QuestionAdapter questionAdapter = new QuestionAdapter(getSupportFragmentManager(), quickbitsArticleTable, null);
                viewPager.removeAllViews();
                viewPager.setAdapter(questionAdapter);
                questionAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    /**
     * Moves to the page after questionIndex, and only while the quiz is showing.
     */
    public void changeQuestionfrom(int questionIndex) {
        if (viewPager.getAdapter() instanceof QuestionAdapter) {
            viewPager.setCurrentItem(questionIndex + 1);
        }
    }
}
