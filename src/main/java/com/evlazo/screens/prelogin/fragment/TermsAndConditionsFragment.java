/*
 * Builds a two-tab screen, TERMS and PRIVACY POLICY, where a TabLayout and a ViewPager drive each
 * other. The pager's page-change listener moves the tab indicator, and the tab-selected listener
 * moves the pager. The adapter creates a TermsAndCondtionsCommonFragment for each page and passes
 * it a TERMS boolean that chooses which document it loads. The page count comes from the tab
 * count, so the tabs must be added before the adapter is built.
 */
package com.evlazo.screens.prelogin.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.utils.Constants;
import com.evlazo.utils.TextViewUtils;

public class TermsAndConditionsFragment extends Fragment {

    private TabLayout tabLayout;
    private View view;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is built on every call.
        {
            view = inflater.inflate(R.layout.fragment_terms_and_conditions, container, false);


            tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
            tabLayout.addTab(tabLayout.newTab().setText("TERMS"));
            tabLayout.addTab(tabLayout.newTab().setText("PRIVACY POLICY"));
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

            final ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
            // The tab count is read after both tabs are added, giving 2 pages; building the
            // adapter first would give 0. The child fragment manager ties the page fragments to
            // this fragment's lifecycle.
            final TermsAndConditionAdapter adapter = new TermsAndConditionAdapter
                    (getChildFragmentManager(), tabLayout.getTabCount());
            pager.setAdapter(adapter);

            // Converts 4 dp to pixels for the current screen density, for example 8 px at density
            // 2.0; this is the gap shown between pages while swiping.
            int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());

            pager.setPageMargin(pageMargin);
            pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

            setFontToTabs(tabLayout, Constants.FONT_FACTORY.getFont("fontMedium"));

            // Only selecting a tab changes the page; unselecting and reselecting do nothing.
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    pager.setCurrentItem(tab.getPosition());

                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        }
        return view;
    }

    public class TermsAndConditionAdapter extends FragmentStatePagerAdapter {
        int mNumOfTabs;

        public TermsAndConditionAdapter(FragmentManager fm, int NumOfTabs) {
            super(fm);
            this.mNumOfTabs = NumOfTabs;
        }

        @Override
        public Fragment getItem(int position) {

            TermsAndCondtionsCommonFragment fragment = new TermsAndCondtionsCommonFragment();
            Bundle bundle = new Bundle();
            // Position 0 shows the terms and 1 the privacy policy; any other position would leave
            // TERMS unset, which getBoolean reads as false.
            if (position == 0) {
                bundle.putBoolean("TERMS", true);
            } else if (position == 1) {
                bundle.putBoolean("TERMS", false);
            }
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at construction, so tabs added later do not change the page count.
            return mNumOfTabs;
        }
    }

    /**
     * Walks the tab strip, the TabLayout's first child, and styles each tab's TextView white at 14
     * sp, giving the first tab the medium font and the others the regular font.
     */
    private void setFontToTabs(TabLayout tabLayout, Typeface typeface) {
        try{
            TextView tv = null;
            // The tab strip is cast to LinearLayout; if that cast or any later step throws, the
            // catch only logs and the remaining tabs keep their default styling.
            for(int i=0; i< ((LinearLayout)tabLayout.getChildAt(0)).getChildCount();i++){
                tv = TextViewUtils.findTextView(((LinearLayout)tabLayout.getChildAt(0)).getChildAt(i));
                // Tabs whose view holds no TextView are skipped rather than ending the loop.
                if (tv == null) {
                    continue;
                }
                tv.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                // Fonts are assigned by position once, here, and do not follow later tab
                // selection.
                if (i == 0) {
                    tv.setTypeface(Constants.FONT_FACTORY.getFont("fontMedium"));
                } else {
                    tv.setTypeface(Constants.FONT_FACTORY.getFont("fontRegular"));
                }
                tv.setTextSize(14);
            }
        }catch (Exception e){
            Log.e("TAG", e.getMessage());
        }
    }
}
