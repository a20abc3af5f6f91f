/*
 * Shows the pricing plans for one exam as a two-tab pager, "PLANS" and "MORE INFO", after choosing
 * which exam attempt to load. onCreateView reads the attempt list and exam details from its
 * arguments, starts the database if needed, and passes the user's saved selections to a background
 * task. That task picks the selected attempt, or else the first one, and calls loadData. loadData
 * fetches plans for that attempt, converts them to a PlanFormat and installs a new pager adapter
 * whose pages are built from those fields. Bus events received while resumed either force a reload
 * or finish the host.
 */
package com.evlazo.screens.pricingPlan.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.squareup.otto.Subscribe;
import com.evlazo.R;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.ExamAttempt;
import com.evlazo.database.tables.SelectedAttempt;
import com.evlazo.events.CancelRefreshEvent;
import com.evlazo.events.RefreshNeededEvent;
import com.evlazo.fragment.ApiFatiFragment;
import com.evlazo.fragment.NoNetDialogFragment;
import com.evlazo.network.BaseHttpAgent;
import com.evlazo.network.ContextErrorListener;
import com.evlazo.network.JsonParserHook;
import com.evlazo.network.ResponseListener;
import com.evlazo.screens.pricingPlan.models.AttemptPlans;
import com.evlazo.screens.pricingPlan.models.formatters.PlanFormat;
import com.evlazo.screens.sidebar.activity.GlobalActivity;
import com.evlazo.utils.Constants;
import com.evlazo.utils.JsonHandler;
import com.evlazo.utils.MainApplication;
import com.evlazo.utils.TypeFaceSpan;
import com.evlazo.utils.UrlConstants;

import java.net.HttpURLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PricingPlansFragment extends Fragment {
    private static final String TAG = PricingPlansFragment.class.getSimpleName();
    private boolean defaultViewLoaded = false;

    private String examId, examName, selectedExamCategoryName;
    /**
     * Comes from the arguments. The background task searches it for the saved selection and falls
     * back to its first element; every page also receives it.
     */
    private ArrayList<ExamAttempt> examAttempts;

    /**
     * The attempt whose plans are loaded or loading. loadData compares against it to skip repeat
     * fetches.
     */
    private ExamAttempt currentExamAttempt;

    @Bind(R.id.tab_layout)
    TabLayout tabLayout;

    @Bind(R.id.pager)
    ViewPager viewPager;

    /**
     * Set by the adapter when it builds page 0; it stays null until then, so onExamAttemptSelected
     * must not be called before the pager has built its first page.
     */
    public PlansFragment plansFragment;

    @Bind(R.id.loader_pager)
    CircularProgressView pagerCircularProgressView;

    private TextView noPlanText;
    /**
     * Replaced on each successful response; getItem copies it into every page it builds.
     */
    private PlanFormat planFormat;

    private PricingPlanPagerAdapter pricingPlanPagerAdapter;

    private TextView titleTextView = null;
    private Toolbar toolBar;

    private LinearLayout linearLayout;

    private AttemptPlans attemptPlans;

    /**
     * Kept so loadData can remove the previous listener before adding a new one; otherwise
     * repeated loads would stack listeners on the pager.
     */
    private TabLayout.TabLayoutOnPageChangeListener tabPageChangeListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }



    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so refresh and cancel events reach this fragment
        // only while it is resumed.
        MainApplication.BUS.register(this);
    }

    @Override
    public void onPause() {
        MainApplication.BUS.unregister(this);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The database is started on demand before the saved selections are read.
        if (!DbHandler.isStarted()) {
            DbHandler.start(getActivity());
        }
        // Read here, then handed to the background task, which only scans the list.
        List<SelectedAttempt> selectedAttempts = DbHandler.getDbHandler().getSelectedAttempts();

        examAttempts = (ArrayList<ExamAttempt>) getArguments().getSerializable("attemptList");
        examName = getArguments().getString("examName");
        selectedExamCategoryName = getArguments().getString("selectedExamCategory");
        examId = getArguments().getString("examId");

        View view = inflater.inflate(R.layout.fragment_pricing_plan, container, false);
        // Runs after the arguments are read because the title uses examName.
        setUpResourcesToolBar(((AppCompatActivity) getActivity()).getSupportActionBar());
        ButterKnife.bind(this, view);

        noPlanText = (TextView) view.findViewById(R.id.no_plan_text);
        // The screen starts in a loading state: the pager and the no-plan text are hidden and the
        // spinner is shown until a response arrives.
        noPlanText.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        pagerCircularProgressView.setVisibility(View.VISIBLE);

        // The adapter's page count is taken from the tab count, so each tab added here also adds a
        // page.
        tabLayout.addTab(tabLayout.newTab().setText("PLANS"));
        tabLayout.addTab(tabLayout.newTab().setText("MORE INFO"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab taps move the pager. The reverse link, where swiping updates the tab, comes
                // from the page-change listener added in loadData.
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        setFontToTabs(tabLayout);
        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // queueing behind them.
        new GetUserSelectedAttempt().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedAttempts);
        return view;
    }



    public void setUpResourcesToolBar(ActionBar actionBar) {

        // The title is built from examName; if that argument is null, the text reads "Pricing for
        // null".
        SpannableString title = new SpannableString("Pricing for " + examName);
        title.setSpan(new TypeFaceSpan(Constants.FONT_FACTORY.getFont("fontRegular")), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(title);

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    @Subscribe
    public void onRefreshNeededEvent(RefreshNeededEvent refreshNeededEvent) {
        // force=true reloads the same attempt again. If no attempt has been chosen yet, loadData
        // gets a null attempt and the exception it raises is caught and logged there.
        loadData(currentExamAttempt, true);
    }

    @Subscribe
    public void onCancelRefreshEvent(CancelRefreshEvent cancelRefreshEvent) {
        if (!(getActivity() instanceof GlobalActivity)) {
            getActivity().finish();

        }
    }

    /**
     * Fetches plans only when forced, when nothing has been loaded yet, or when the attempt
     * differs from the current one. For example, loadData(a, false) does nothing while
     * currentExamAttempt equals a.
     */
    private void loadData(ExamAttempt selectedExamAttempt, boolean force) {

        try {
            if (force
                    || (currentExamAttempt == null)
                    || !currentExamAttempt.equals(selectedExamAttempt)) {

                // The field is updated before the request, so both the URL and the pages built
                // later use the new attempt.
                this.currentExamAttempt = selectedExamAttempt;
                this.viewPager.setVisibility(View.GONE);
                this.pagerCircularProgressView.setVisibility(View.VISIBLE);
                if (tabPageChangeListener != null) {
                    viewPager.removeOnPageChangeListener(tabPageChangeListener);
                }
                tabPageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout);
                viewPager.addOnPageChangeListener(tabPageChangeListener);




                // The URL is built by substituting the current attempt's id into the plans URL
                // pattern; the header map is empty.
                BaseHttpAgent<PlanFormat> baseHttpAgent = new BaseHttpAgent<>(getActivity(),
                        new HashMap<String, String>(),
                        MessageFormat.format(UrlConstants.GET_PLANS, currentExamAttempt.getId()),
                        new ResponseListener<PlanFormat>() {

                            @Override
                            public void response(PlanFormat planFormat) {
                                // Responses that arrive after the fragment has left its activity
                                // are dropped.
                                if (isAdded() && getActivity() != null) {
                                    PricingPlansFragment.this.planFormat = planFormat;
                                    // A new adapter is built for every response, with its pages
                                    // held by this fragment's child fragment manager.
                                    pricingPlanPagerAdapter = new PricingPlanPagerAdapter(
                                            getChildFragmentManager(), tabLayout.getTabCount());
                                    // The new adapter is installed only after planFormat has been
                                    // assigned, because the pages read it when they are created.
                                    noPlanText.setVisibility(View.GONE);
                                    viewPager.setAdapter(pricingPlanPagerAdapter);
                                    pricingPlanPagerAdapter.notifyDataSetChanged();

                                    viewPager.setVisibility(View.VISIBLE);
                                    pagerCircularProgressView.setVisibility(View.GONE);
                                }
                            }
                        }, new ContextErrorListener() {

                    @Override
                    public void handleError(int status, String cause) {
                        // The pager is shown and the spinner hidden for every error; only a 404
                        // then swaps the pager for the no-plan text.
                        viewPager.setVisibility(View.VISIBLE);
                        pagerCircularProgressView.setVisibility(View.GONE);
                        if (getActivity() != null) {
                            // Same status handling as the payment retry, except that a 404 means
                            // this attempt has no plans.
                            switch (status) {
                                case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                                case 0:
                                    NoNetDialogFragment.checkAndShow(getActivity().getSupportFragmentManager());
                                    break;
                                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                                    ApiFatiFragment.checkAndShow(getActivity().getFragmentManager());
                                    break;
                                case HttpURLConnection.HTTP_NOT_FOUND:
                                    pagerCircularProgressView.setVisibility(View.GONE);
                                    viewPager.setVisibility(View.GONE);
                                    noPlanText.setVisibility(View.VISIBLE);
                                    break;

                                default:
                                    Toast.makeText(getActivity(), "some error occurred while loading data", Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }
                    }
                }, PlanFormat.class, new JsonParserHook<PlanFormat>() {

                    @Override
                    public PlanFormat overRideJsonParsing(String response) {
                        // The raw JSON is parsed into AttemptPlans and kept in a field. The value
                        // returned here, the formatted PlanFormat, is what the response listener
                        // receives.
                        attemptPlans = JsonHandler.parseNormal(response, AttemptPlans.class);
                        return PlanFormat.format(attemptPlans);
                    }
                });
                baseHttpAgent.get();
            }
        } catch (Exception e) {
            Log.e(TAG, "");
        }
    }

    /**
     * Walks the tab strip's view tree: child 0 of the TabLayout is a LinearLayout, and in each tab
     * view child 1 is the TextView. If the structure is different, the cast fails and the catch
     * below logs it.
     */
    private void setFontToTabs(TabLayout tabLayout) {
        try {
            //FIRST TAB GETS THE MEDIUM FONT
            //THE OTHERS GET THE REGULAR FONT
            for (int i = 0; i < ((LinearLayout) tabLayout.getChildAt(0)).getChildCount(); i++) {
                //WARNING : It might crash some time
                TextView txtTab = (TextView) ((LinearLayout) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(i)).getChildAt(1);
                // All tab labels are white; the first uses the medium font, the rest use the
                // regular font, all at 14 sp.
                txtTab.setTextColor(ContextCompat.getColor(getActivity(),R.color.white));
                if (i == 0)
                    txtTab.setTypeface(Constants.FONT_FACTORY.getFont("fontMedium"));
                else
                    txtTab.setTypeface(Constants.FONT_FACTORY.getFont("fontRegular"));
                txtTab.setTextSize(14);
            }
        } catch (Exception e) {
            Log.e("TAG", e.getMessage());
        }
    }

    /**
     * Forwards the attempt to the plans page and records it without fetching. A later non-forced
     * loadData with the same attempt will therefore do nothing.
     */
    public void onExamAttemptSelected(ExamAttempt selectedExamAttempt) {
        plansFragment.onExamAttemptSelected(selectedExamAttempt);
        this.currentExamAttempt = selectedExamAttempt;
    }

    /**
     * Builds pages on demand through getItem. Each page gets a copy of the fragment's fields as
     * they are at the moment it is created.
     */
    public class PricingPlanPagerAdapter extends FragmentStatePagerAdapter {
        int mNumOfTabs;

        public PricingPlanPagerAdapter(FragmentManager fm, int NumOfTabs) {
            super(fm);
            this.mNumOfTabs = NumOfTabs;

        }

        @Override
        public Fragment getItem(int position) {
            // Every page receives the same arguments: the formatted plans, the current attempt and
            // the exam details from this fragment's own arguments.
            Bundle bundle = new Bundle();
            bundle.putSerializable(PlanFormat.TAG, planFormat);
            bundle.putSerializable(ExamAttempt.TAG, currentExamAttempt);
            bundle.putString("examId", examId);
            bundle.putString("examName", examName);
            bundle.putString("selectedExamCategory", selectedExamCategoryName);
            bundle.putSerializable("attemptList", examAttempts);

            switch (position) {
                case 0:
                    // Reassigned whenever page 0 is rebuilt, so it refers to the most recently
                    // created plans page.
                    plansFragment = new PlansFragment();
                    plansFragment.setArguments(bundle);
                    return plansFragment;

                // Every position except 0 becomes a MoreInfoFragment; with two tabs that is only
                // position 1.
                default:
                    MoreInfoFragment moreInfoFragment = new MoreInfoFragment();
                    moreInfoFragment.setArguments(bundle);
                    return moreInfoFragment;
            }
        }

        @Override
        public int getCount() {
            // Fixed when the adapter is constructed, so adding a tab afterwards does not change
            // the page count.
            return mNumOfTabs;
        }
    }

    /**
     * Picks the attempt to show from the saved selections, off the main thread, and then starts
     * loadData back on the main thread.
     */
    private class GetUserSelectedAttempt extends AsyncTask<List<SelectedAttempt>, Void, ExamAttempt> {

        @Override
        protected ExamAttempt doInBackground(List<SelectedAttempt>... params) {

            ExamAttempt selectedAttempt = null;
            // The first selected entry decides the result: the outer break stops even if no
            // attempt matched it. For example, if the selected entries have ids "7" then "3", only
            // "7" is looked up, and if it is absent the fallback is used.
            for (SelectedAttempt favAttempt : params[0]) {
                if (favAttempt.getSelected()) {
                    for (ExamAttempt examAttempt : examAttempts) {
                        // The saved id is a String, so the attempt id is converted to text before
                        // comparing.
                        if (favAttempt.getExamAttemptId().equals(String.valueOf(examAttempt.getId()))) {
                            selectedAttempt = examAttempt;
                            break;
                        }
                    }
                    break;
                }

            }
            // The fallback is the first attempt; an empty list leaves the result null.
            if (selectedAttempt == null) {
                if (examAttempts.size() > 0) {
                    selectedAttempt = examAttempts.get(0);
                }
            }
            return selectedAttempt;

        }

        @Override
        protected void onPostExecute(ExamAttempt examAttempt) {
            super.onPostExecute(examAttempt);
            // A null result means there are no attempts, so nothing is loaded and the spinner
            // stays visible.
            if (examAttempt != null) {
                loadData(examAttempt, true);
            }
        }
    }

}
