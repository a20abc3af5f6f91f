/*
 * Shows a row of eleven rating TextViews and reports the tapped one to the hosting NpsActivity.
 * Each tap clears every child's highlight, marks the tapped view with white text on the thumb
 * drawable, and passes its label to setActive. The zero view starts with a disabled thumb
 * background, which the first tap clears along with the rest.
 */
package com.evlazo.screens.nps.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.screens.nps.activity.NpsActivity;

public class SeekBarLayoutFragment extends Fragment {
	private TextView zeroView, oneView, twoView, threeView, fourView, fiveView, sixView, sevenView, eightView, nineView,
			tenView;
	private NpsActivity npsActivity;
	private String selectedRating;
	private LinearLayout linearLayout;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be an NpsActivity, because any other context fails this cast.
		npsActivity = (NpsActivity) context;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.seekbar_progress_layout, container, false);
		loadViews(view);
		// The zero view starts with the disabled thumb, so the row shows a marker before any
		// choice is made.
		zeroView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.thumb_drawable_disabled));
		return view;
	}

	private void loadViews(View view) {
		linearLayout = (LinearLayout) view.findViewById(R.id.seekbar_layout);
		zeroView = (TextView) view.findViewById(R.id.zero);
		oneView = (TextView) view.findViewById(R.id.one);
		twoView = (TextView) view.findViewById(R.id.two);
		threeView = (TextView) view.findViewById(R.id.three);
		fourView = (TextView) view.findViewById(R.id.four);
		fiveView = (TextView) view.findViewById(R.id.five);
		sixView = (TextView) view.findViewById(R.id.six);
		sevenView = (TextView) view.findViewById(R.id.seven);
		eightView = (TextView) view.findViewById(R.id.eight);
		nineView = (TextView) view.findViewById(R.id.nine);
		tenView = (TextView) view.findViewById(R.id.ten);
		zeroView.setOnClickListener(numberClickListener);
		oneView.setOnClickListener(numberClickListener);
		twoView.setOnClickListener(numberClickListener);
		threeView.setOnClickListener(numberClickListener);
		fourView.setOnClickListener(numberClickListener);
		fiveView.setOnClickListener(numberClickListener);
		sixView.setOnClickListener(numberClickListener);
		sevenView.setOnClickListener(numberClickListener);
		eightView.setOnClickListener(numberClickListener);
		nineView.setOnClickListener(numberClickListener);
		tenView.setOnClickListener(numberClickListener);

	}

	/**
	 * This listener is a field initializer, so it already exists when loadViews attaches it to the
	 * eleven views.
	 */
	View.OnClickListener numberClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Every child of seekbar_layout is cast to TextView, so that layout may hold only
			// TextViews. Resetting all of them keeps at most one view highlighted.
			for (int i = 0; i < linearLayout.getChildCount(); i++) {
				((TextView) linearLayout.getChildAt(i)).setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
				linearLayout.getChildAt(i).setBackground(null);
			}
			// The rating is the view's label text; tapping the view showing 7 records and sends
			// "7".
			selectedRating = ((TextView) v).getText() + "";
			v.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.thumb_drawable));
			((TextView) v).setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
			// The activity stores the rating and enables submit, and a later tap replaces the
			// earlier choice.
			npsActivity.setActive(selectedRating);
		}
	};

}
