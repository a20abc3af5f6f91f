/*
 * Shows the popular articles for the user's exam in a vertical list, and has the same structure as
 * the bookmark screen. onCreateView stores the exam id, sends a screen event with it, binds the
 * views and starts the fetch. getAllPopularArticles puts the exam id into the URL. On success it
 * either installs a new adapter or shows the empty-state text. On a 404 it hides the list and
 * shows the server's detail message. refreshCall repeats the fetch and depends on onCreateView
 * having run first, because examId and the views are set there.
 */
package com.evlazo.screens.resources.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
 * Fragment showing the list of popular articles.
 */
public class PopularFragment extends Fragment {

    private static final String TAG = PopularFragment.class.getSimpleName();
    /**
     * Assigned in onCreateView; the popular-articles URL depends on it, so refreshCall before
     * onCreateView would format the URL with null.
     */
    String examId;
    private RecyclerView articlesListView;
    private RecyclerView.LayoutManager mLayoutManager;
    private ProgressBar progressBar;
    private ArticlesListAdapter articlesListAdapter;
    /**
     * Bound from R.id.no_bookmarks; holds both the empty-list text and the 404 detail message.
     */
    private TextView noBookmarkView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_resouces_popular, container, false);
        examId = DbHandler.getDbHandler().getUserData().getExamId();

        Properties p = new Properties();
        p.put("value", examId);
        SegmentIOUtils.sendScreenEvent(getActivity(), "article-main", "click-popular", p);
        setHasOptionsMenu(true);
        articlesListView = (RecyclerView) v.findViewById(R.id.recycler_view);
        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        articlesListView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        articlesListView.setLayoutManager(mLayoutManager);
        noBookmarkView = (TextView) v.findViewById(R.id.no_bookmarks);
        getAllPopularArticles();
        return v;
    }

    /**
     * get all popular articles for the user's exam.
     */
    private void getAllPopularArticles() {
        progressBar.setVisibility(View.VISIBLE);
        // MessageFormat writes a null examId as the text "null", so a missing exam id still yields
        // a request URL rather than an exception here.
        String url = MessageFormat.format(UrlConstants.GET_POPULAR_ARTICLE, examId);
        SimpleHttpAgent<Article[]> allArticlesAgent = new SimpleHttpAgent<>(getActivity(), url, new ResponseListener<Article[]>() {
            @Override
            public void response(Article[] responseObject) {
                progressBar.setVisibility(View.GONE);
                // A null body and an empty array both lead to the empty-state branch.
                if (responseObject != null && responseObject.length > 0) {
                    articlesListAdapter = new ArticlesListAdapter(getActivity(), Arrays.asList(responseObject), 0L, "");
                    articlesListAdapter.notifyDataSetChanged();
                    articlesListView.setAdapter(articlesListAdapter);
                    articlesListView.setVisibility(View.VISIBLE);
                    // GONE removes the empty-state text from the layout entirely, so the list can
                    // use that space.
                    noBookmarkView.setVisibility(View.GONE);
                } else {
                    articlesListView.setVisibility(View.INVISIBLE);
                    noBookmarkView.setVisibility(View.VISIBLE);
                }
            }
        }, new ContextErrorListener() {
            @Override
            public void handleError(int code, String error) {
                progressBar.setVisibility(View.GONE);
                // Codes other than 404 only hide the progress bar.
                if (code == 404) {
                    articlesListView.setVisibility(View.INVISIBLE);
                    final ErrorModel errorModel = JsonHandler.parseNormal(error, ErrorModel.class);
                    // getActivity returns null once the fragment is detached; the text update is
                    // then skipped, but the visibility change below still runs.
                    final FragmentActivity activity = getActivity();
                    if (activity != null)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If the body does not parse, the previous text stays, but the view is
                            // still made visible below.
                            if(errorModel!=null)
                                noBookmarkView.setText(errorModel.getDetail());
                        }
                    });
                    noBookmarkView.setVisibility(View.VISIBLE);
                }
            }
        }, Article[].class);
        allArticlesAgent.get();
    }

    /**
     * Re-runs the popular fetch with the stored examId and replaces the adapter on success.
     */
    public void refreshCall() {
        getAllPopularArticles();
    }

}
