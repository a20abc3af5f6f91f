/*
 * Shows the signed-in user's bookmarked articles in a vertical list. onCreateView inflates the
 * layout, reads the exam id from the local user record, sends a screen event carrying it, binds
 * the list, progress bar and empty-state text, and then starts the fetch. getAllBookmarkedArticles
 * builds the request URL from the user's numeric id. Its success listener either installs a new
 * adapter or shows the empty-state text, and its error listener reacts only to a 404. refreshCall
 * repeats the fetch, so it must not run before onCreateView has bound the views the callbacks
 * touch.
 */
package com.evlazo.screens.resources.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.segment.analytics.Properties;
import com.evlazo.R;
import com.evlazo.analytics.SegmentIOUtils;
import com.evlazo.database.DbHandler;
import com.evlazo.models.resources.Article;
import com.evlazo.network.ContextErrorListener;
import com.evlazo.network.ErrorModel;
import com.evlazo.network.ResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.screens.resources.adapter.ArticlesListAdapter;
import com.evlazo.utils.JsonHandler;
import com.evlazo.utils.UrlConstants;

import java.text.MessageFormat;
import java.util.Arrays;

/**
 * Fragment showing the list of the user's bookmarked articles.
 */
public class BookmarkFragment extends Fragment {

    private static final String TAG = BookmarkFragment.class.getSimpleName();
    /**
     * Set in onCreateView and used here only as the analytics "value" property; the bookmark
     * request is keyed by user id, not by this.
     */
    String examId;
    private RecyclerView articlesListView;
    private RecyclerView.LayoutManager mLayoutManager;
    private ProgressBar progressBar;
    private ArticlesListAdapter articlesListAdapter;
    private TextView noBookmarkView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_resouces_bookmark, container, false);
        // Read before the analytics event is built so that the event carries the exam id.
        examId = DbHandler.getDbHandler().getUserData().getExamId();

        Properties p = new Properties();
        p.put("value", examId);
        SegmentIOUtils.sendScreenEvent(getActivity(), "article-main", "click-bookmarks", p);
        setHasOptionsMenu(true);
        articlesListView = (RecyclerView) v.findViewById(R.id.recycler_view);
        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        articlesListView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        articlesListView.setLayoutManager(mLayoutManager);
        noBookmarkView = (TextView) v.findViewById(R.id.no_bookmarks);
        // Called last because both request callbacks use articlesListView, progressBar and
        // noBookmarkView, which are assigned just above.
        getAllBookmarkedArticles();
        return v;
    }

    /**
     * get all bookmarked articles of a user.
     */
    private void getAllBookmarkedArticles() {
        progressBar.setVisibility(View.VISIBLE);
        long id = DbHandler.getDbHandler().getUserData().getId();
        // The id goes in as a String because MessageFormat would format a raw number with locale
        // grouping, turning 12345 into "12,345" inside the URL.
        String url = MessageFormat.format(UrlConstants.GET_BOOKMARKED_ARTICLE, String.valueOf(id));
        SimpleHttpAgent<Article[]> allArticlesAgent = new SimpleHttpAgent<>(getActivity(), url, new ResponseListener<Article[]>() {
            @Override
            public void response(Article[] responseObject) {
                progressBar.setVisibility(View.GONE);
                // A null body and an empty array are treated the same way: both show the
                // empty-state text instead of the list.
                if (responseObject != null && responseObject.length > 0) {
                    // Each response builds a new adapter over a fixed-size view of the array,
                    // replacing whatever list an earlier call showed.
                    articlesListAdapter = new ArticlesListAdapter(getActivity(), Arrays.asList(responseObject), 0L, "");
                    articlesListAdapter.notifyDataSetChanged();
                    articlesListView.setAdapter(articlesListAdapter);
                    articlesListView.setVisibility(View.VISIBLE);
                    noBookmarkView.setVisibility(View.INVISIBLE);
                } else {
                    // INVISIBLE hides the list but keeps its space in the layout.
                    articlesListView.setVisibility(View.INVISIBLE);
                    noBookmarkView.setVisibility(View.VISIBLE);
                }
            }
        }, new ContextErrorListener() {
            @Override
            public void handleError(int code, String error) {
                progressBar.setVisibility(View.GONE);
                // Any code other than 404 only hides the progress bar and leaves the list and
                // empty-state text as they were.
                if (code == 404) {
                    articlesListView.setVisibility(View.INVISIBLE);
                    ErrorModel errorModel = JsonHandler.parseNormal(error, ErrorModel.class);
                    // If the body does not parse, the list stays hidden and no message is shown.
                    if (errorModel != null) {
                        noBookmarkView.setText(errorModel.getDetail());
                        noBookmarkView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, Article[].class);
        allArticlesAgent.get();
    }

    /**
     * Public entry point for reloading; each call shows the progress bar again and builds a fresh
     * adapter on success.
     */
    public void refreshCall() {
        getAllBookmarkedArticles();
    }


}
