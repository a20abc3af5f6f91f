/*
 * Connects the pricing plans fragment's tab strip, pager and progress spinner to its fields. bind
 * looks each one up by resource id in the given source and casts it; unbind clears the same three
 * fields.
 */
package com.evlazo.screens.pricingPlan.fragment;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.evlazo.R;

public class PricingPlansFragment$$ViewBinder<T extends com.evlazo.screens.pricingPlan.fragment.PricingPlansFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup is required, so the layout passed in has to contain all three ids.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tab_layout, "field 'tabLayout'");
    target.tabLayout = finder.castView(view, R.id.tab_layout, "field 'tabLayout'");
    view = finder.findRequiredView(source, R.id.pager, "field 'viewPager'");
    target.viewPager = finder.castView(view, R.id.pager, "field 'viewPager'");
    view = finder.findRequiredView(source, R.id.loader_pager, "field 'pagerCircularProgressView'");
    target.pagerCircularProgressView = finder.castView(view, R.id.loader_pager, "field 'pagerCircularProgressView'");
  }

  @Override public void unbind(T target) {
    target.tabLayout = null;
    target.viewPager = null;
    target.pagerCircularProgressView = null;
  }
}
