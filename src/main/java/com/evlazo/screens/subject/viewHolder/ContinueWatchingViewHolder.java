/*
 * Holds one RecyclerView row and the four TextViews that the constructor looks up once by id, so
 * an adapter can fill the row without repeated lookups. getInstance only wraps the constructor.
 */
package com.evlazo.screens.subject.viewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evlazo.R;

public class ContinueWatchingViewHolder extends RecyclerView.ViewHolder {
	private View mainView;
	private TextView profNameView;
	private TextView unitNameView;
	private TextView resumeView;
	private TextView classroomIdView;
	
	public ContinueWatchingViewHolder(View itemView) {
		super(itemView);
		
		// mainView is the same object as itemView, the row's root.
		mainView = itemView;
		// findViewById returns null when the inflated layout lacks the id, and the matching getter
		// then returns null.
		profNameView = (TextView) itemView.findViewById(R.id.prof_name);
		unitNameView = (TextView) itemView.findViewById(R.id.unit_name);
		resumeView = (TextView) itemView.findViewById(R.id.resume);
		classroomIdView = (TextView) itemView.findViewById(R.id.classroom_id);
	}
	
	public static ContinueWatchingViewHolder getInstance(View itemView) {
		ContinueWatchingViewHolder viewHolder = new ContinueWatchingViewHolder(itemView);
		return viewHolder;
	}

	public View getMainView() {
		return mainView;
	}

	public TextView getProfNameView() {
		return profNameView;
	}

	public TextView getUnitNameView() {
		return unitNameView;
	}

	public TextView getResumeView() {
		return resumeView;
	}

	public TextView getClassroomIdView() {
		return classroomIdView;
	}

}
