/*
 * Builds a tabbed professor screen. onCreateView inflates a tab strip and a pager, reads the unit
 * and professor ids from the arguments, and starts a network fetch of the professor's detail
 * behind a progress dialog that cannot be cancelled. When the reply arrives, the tabs and pager
 * pages are rebuilt from it: "ABOUT" always, and "OTHER CLASSES" only when the professor has
 * classrooms. Each page fragment receives the same detail object. Tabs and pager are linked both
 * ways, so a swipe moves the tab indicator and a tap changes the page.
 */
package com.evlazo.screens.professor.fragment;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.models.professorDetail.ProfessorDetail;
import com.evlazo.network.ContextErrorListener;
import com.evlazo.network.ResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.utils.Constants;
import com.evlazo.utils.TextViewUtils;
import com.evlazo.utils.UrlConstants;

import java.text.MessageFormat;

public class ProfessorDetailFragment extends Fragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ProfessorDetailPagerAdapter adapter;
    private ProgressDialog progressDialog;
    private TabLayout.TabLayoutOnPageChangeListener tabPageChangeListener;

    private static String[] TITLES;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view_pager, container, false);
        // Must run before getProfessorDetail, because the fetch shows the dialog created here and
        // its reply writes to the tab layout and pager found here.
        loadViews(view);

        String unitId = getArguments().getString("unitId");
        String professorId = getArguments().getString("professorId");

        getProfessorDetail(unitId, professorId);
        return view;
    }

    private void loadViews(View view){

            tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
            viewPager = (ViewPager) view.findViewById(R.id.pager);

            // Back and outside taps cannot close the dialog; only the response and error callbacks
            // dismiss it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Fetching Professor Details...");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);

    }



    /**
     * Serves one page per tab. The count comes from the tab layout, so with two tabs positions 0
     * and 1 give the about and other-classes pages, and with one tab only position 0 is requested.
     */
    public class ProfessorDetailPagerAdapter extends FragmentStatePagerAdapter {
        private int mNumOfTabs;
        private ProfessorDetail professorDetail;

        public ProfessorDetailPagerAdapter(FragmentManager fm, int NumOfTabs, ProfessorDetail professorDetail) {
            super(fm);
            this.professorDetail = professorDetail;
            this.mNumOfTabs = NumOfTabs;
        }

        @Override
        public Fragment getItem(int position) {

            // Each call creates a new fragment and bundle. The detail travels in the arguments
            // because this adapter may destroy and later recreate pages as the user moves between
            // them.
            switch (position) {
                case 0:
                    AboutProfessorFragment aboutProfessorFragment = new AboutProfessorFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("professorDetail", professorDetail);
                    aboutProfessorFragment.setArguments(bundle);
                    return aboutProfessorFragment;
                case 1:
                    OtherClassFragment otherClassFragment = new OtherClassFragment();
                    Bundle otherBundle = new Bundle();
                    otherBundle.putSerializable("professorDetail", professorDetail);
                    otherClassFragment.setArguments(otherBundle);
                    return otherClassFragment;
            }
                return null;
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }
    }

    /**
     * Assumes the tab strip is TabLayout's first child and styles the TextView inside each tab
     * view. Any exception is logged rather than thrown.
     */
    private void setFontToTabs(TabLayout tabLayout,Typeface font){
        // Every tab's text is set to white at 14sp. Index 0 gets the medium font and later tabs
        // the regular one, so with two tabs "ABOUT" is medium and "OTHER CLASSES" is regular. Tab
        // views without a TextView are skipped.
        try {
            for (int i = 0; i < ((LinearLayout) tabLayout.getChildAt(0)).getChildCount(); i++) {
                TextView tv = TextViewUtils.findTextView(((LinearLayout) tabLayout.getChildAt(0)).getChildAt(i));
                if (tv == null) {
                    continue;
                }
                tv.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                if (i == 0) {
                    tv.setTypeface(Constants.FONT_FACTORY.getFont("fontMedium"));
                } else {
                    tv.setTypeface(Constants.FONT_FACTORY.getFont("fontRegular"));
                }
                tv.setTextSize(14);
            }
        }catch (Exception ex){
            Log.e("TAG",ex.getMessage());
        }
    }

    /**
     * Shows the dialog unless it is already showing, then issues a GET in which professorId fills
     * URL placeholder {0} and unitId fills {1}. The result arrives later in the listeners below,
     * not as a return value.
     */
    public void getProfessorDetail(String unitId, String professorId) {

        if(!progressDialog.isShowing())
            progressDialog.show();

        SimpleHttpAgent<ProfessorDetail> httpAgent = new SimpleHttpAgent<>(getActivity(),
                MessageFormat.format(UrlConstants.GET_PROFESSOR_DETAILS, professorId, unitId),
                new ResponseListener<ProfessorDetail>() {
                    @Override
                    public void response(ProfessorDetail responseObject) {
                        // The dialog is closed before the isAdded check, so it disappears even
                        // when the fragment is detached and the remaining setup is skipped.
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        // The user may have left the screen before the reply came.
                        if (!isAdded()) {
                            return;
                        }

                        // Clearing first stops a repeated response from adding duplicate tabs.
                        tabLayout.removeAllTabs();
                        if (responseObject.getClassrooms().size() > 0) {
                            tabLayout.addTab(tabLayout.newTab().setText("ABOUT"));
                            tabLayout.addTab(tabLayout.newTab().setText("OTHER CLASSES"));
                            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
                        } else {

                            tabLayout.addTab(tabLayout.newTab().setText("ABOUT"));
                            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
                        }

                        // The page count is taken from the tabs just added, so the pager and the
                        // tab strip always have the same number of entries. The child fragment
                        // manager is used because the pages are nested inside this fragment.
                        adapter = new ProfessorDetailPagerAdapter
                                (getChildFragmentManager(), tabLayout.getTabCount(), responseObject);

                        viewPager.setAdapter(adapter);
                        adapter.notifyDataSetChanged();

                        setFontToTabs(tabLayout, Constants.FONT_FACTORY.getFont("fontMedium"));

                        // Removing the previous sync listener keeps repeated responses from
                        // stacking listeners on the pager.
                        if (tabPageChangeListener != null) {
                            viewPager.removeOnPageChangeListener(tabPageChangeListener);
                        }
                        tabPageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout);
                        viewPager.addOnPageChangeListener(tabPageChangeListener);
                        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                            @Override
                            public void onTabSelected(TabLayout.Tab tab) {
                                viewPager.setCurrentItem(tab.getPosition());
                            }

                            @Override
                            public void onTabUnselected(TabLayout.Tab tab) {
                            }

                            @Override
                            public void onTabReselected(TabLayout.Tab tab) {

                            }
                        });

                    }
                }, new ContextErrorListener() {
            // Only the dialog is closed on error; the tabs and pager are left as they were.
            @Override
            public void handleError(int error, String message) {

                //To dismiss progress dialog
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        }, ProfessorDetail.class);

        httpAgent.get();
    }
}
