/*
 * Builds the tab pages of a classroom screen for a FragmentPagerAdapter, which asks getCount for
 * the number of pages and then calls getItem and getPageTitle with positions from 0 to that count
 * minus one. Pages other than the lecture list are built from the lecture id alone. The lecture
 * list also gets the image URL, exam fields and one of the two video fragments held since
 * construction.
 */
package com.evlazo.screens.classroom.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.evlazo.screens.classroom.fragment.ClassromDesciptionFragment;
import com.evlazo.screens.classroom.fragment.ClassroomLecturesFragment;
import com.evlazo.screens.classroom.fragment.DownloadedClassroomFragment;
import com.evlazo.screens.classroom.fragment.ProfessorFragment;
import com.evlazo.screens.classroom.fragment.RatingFragment;
import com.evlazo.screens.classroom.video.CourseVideoFragment;
import com.evlazo.screens.classroom.video.CourseVideoFragmentVideoView;

public class ClassroomTabAdapter extends FragmentPagerAdapter {
    long mLectureId;
    CourseVideoFragment mCourseVideoFragment;
    CourseVideoFragmentVideoView mCourseVideoFragmentVideoView;
    String mImageUrl, mExamCategory, mExam, mExamSlug;

    /**
     * Either video fragment may be null; getLectureFragment uses courseVideoFragment and falls
     * back to courseVideoFragmentVideoView only when the first is null.
     */
    public ClassroomTabAdapter(FragmentManager fm, CourseVideoFragment courseVideoFragment, CourseVideoFragmentVideoView courseVideoFragmentVideoView, long lectureId, String imageUrl, String examCategory, String exam, String examSlug) {
        super(fm);
        this.mCourseVideoFragment = courseVideoFragment;
        this.mCourseVideoFragmentVideoView = courseVideoFragmentVideoView;
        this.mLectureId = lectureId;
        this.mImageUrl = imageUrl;
        this.mExamCategory = examCategory;
        this.mExam = exam;
        this.mExamSlug = examSlug;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions 0 to 2 give professor, description and lectures; any unlisted position falls
        // back to the lecture list, the same page as position 2.
        switch (position) {
            case 0:
                return getProfessorFragment();
            case 1:
                return getDescriptionFragment();
            case 2:
                return getLectureFragment();
            case 3:
                return getRatingFragment();
            case 4:
                return getDownloadedClassroomFragment();
            default:
                return getLectureFragment();
        }
    }

    private Fragment getDownloadedClassroomFragment() {
        return DownloadedClassroomFragment.newInstance();
    }

    private Fragment getRatingFragment() {
        return RatingFragment.newInstance(mLectureId);
    }

    private Fragment getDescriptionFragment() {
        return ClassromDesciptionFragment.newInstance(mLectureId);
    }

    private Fragment getProfessorFragment() {
        return ProfessorFragment.newInstance(mLectureId);
    }

    private Fragment getLectureFragment() {
        ClassroomLecturesFragment courseLecturesFragment = new ClassroomLecturesFragment();
        // Arguments are set on the brand-new fragment before the pager attaches it, which
        // setArguments requires.
        Bundle bundle = new Bundle();
        bundle.putString("imageUrl", mImageUrl);
        bundle.putString("examCategory", mExamCategory);
        bundle.putString("exam", mExam);
        bundle.putString("examSlug", mExamSlug);
        bundle.putLong("lectureId", mLectureId);
        courseLecturesFragment.setArguments(bundle);
        // The video fragment goes through a setter, not the Bundle, and only one of the two is
        // set.
        if (mCourseVideoFragment != null)
            courseLecturesFragment.setCourseVideoFragment(mCourseVideoFragment);
        else
            courseLecturesFragment.setCourseVideoFragmentVideoView(mCourseVideoFragmentVideoView);

        return courseLecturesFragment;
    }

    @Override
    public int getCount() {
        // Three pages, so the pager requests positions 0, 1 and 2: professor, description and
        // lectures.
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are uppercased at call time, e.g. "Lectures" becomes "LECTURES"; unlisted
        // positions also read LECTURES, matching getItem's fallback.
        switch (position) {
            case 0:
                return "Professor".toUpperCase();
            case 1:
                return "Description".toUpperCase();
            case 2:
                return "Lectures".toUpperCase();
            case 3:
                return "Ratings".toUpperCase();
            default:
                return "Lectures".toUpperCase();
        }
    }
}
