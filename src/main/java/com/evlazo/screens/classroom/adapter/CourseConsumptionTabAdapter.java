/*
 * Builds the tab pages for a course lecture in online or offline mode, chosen by the isOffline
 * flag given to the constructor. getCount, getItem and getPageTitle all branch on that flag, so
 * they agree on the page set. Offline gives three pages of downloaded lectures, notes and
 * attachments. Online gives five pages: lectures, notes, attachments, description and professor.
 * Most pages are built from the lecture id, but the downloaded lecture list is built from the
 * classroom id, and the online lecture list also receives the image URL, exam fields and a video
 * fragment.
 */
package com.evlazo.screens.classroom.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.evlazo.screens.classroom.fragment.AttachmentFragment;
import com.evlazo.screens.classroom.fragment.ClassromDesciptionFragment;
import com.evlazo.screens.classroom.fragment.ClassroomLecturesFragment;
import com.evlazo.screens.classroom.fragment.CourseConsumptionFragment;
import com.evlazo.screens.classroom.fragment.DownloadedAttachmentFragment;
import com.evlazo.screens.classroom.fragment.DownloadedClassroomLectureFragment;
import com.evlazo.screens.classroom.fragment.NotesDownloadedFragment;
import com.evlazo.screens.classroom.fragment.NotesFragment;
import com.evlazo.screens.classroom.fragment.ProfessorFragment;
import com.evlazo.screens.classroom.video.CourseVideoFragment;
import com.evlazo.screens.classroom.video.CourseVideoFragmentVideoView;

public class CourseConsumptionTabAdapter extends FragmentPagerAdapter {
    long mLectureId;
    long mClassroomId;
    CourseVideoFragment mCourseVideoFragment;
    CourseVideoFragmentVideoView mCourseVideoFragmentVideoView;
    String mImageUrl, mExamCategory, mExam, mExamSlug;
    /**
     * Defaults to false, so the nine-argument constructor yields the online page set.
     */
    boolean isOffline = false;

    public CourseConsumptionTabAdapter(FragmentManager fm, CourseVideoFragment courseVideoFragment, CourseVideoFragmentVideoView courseVideoFragmentVideoView, long lectureId, String imageUrl, String examCategory, String exam, String examSlug, long classroomId) {
        super(fm);
        this.mCourseVideoFragment = courseVideoFragment;
        this.mCourseVideoFragmentVideoView = courseVideoFragmentVideoView;
        this.mLectureId = lectureId;
        this.mImageUrl = imageUrl;
        this.mClassroomId = classroomId;
        this.mExamCategory = examCategory;
        this.mExam = exam;
        this.mExamSlug = examSlug;
    }

    /**
     * Same as the other constructor plus isOffline, which selects the page set used by getCount,
     * getItem and getPageTitle.
     */
    public CourseConsumptionTabAdapter(FragmentManager fm, CourseVideoFragment courseVideoFragment, CourseVideoFragmentVideoView courseVideoFragmentVideoView, long lectureId, String imageUrl, String examCategory, String exam, String examSlug, long classroomId, boolean isOffline) {
        super(fm);
        this.mCourseVideoFragment = courseVideoFragment;
        this.mCourseVideoFragmentVideoView = courseVideoFragmentVideoView;
        this.mLectureId = lectureId;
        this.mImageUrl = imageUrl;
        this.mClassroomId = classroomId;
        this.mExamCategory = examCategory;
        this.mExam = exam;
        this.mExamSlug = examSlug;
        this.isOffline = isOffline;
    }

    @Override
    public Fragment getItem(int position) {
        // The offline branch returns before the online switch is reached; offline positions past 2
        // fall back to the downloaded lecture list.
        if (isOffline) {
            switch (position) {
                case 0:
                    return getDownloadedLectureFragment();
                case 1:
                    return getDownloadedNotesFragment();
                case 2:
                    return getDownloadedAttachmentFragment();
                default:
                    return getDownloadedLectureFragment();
            }

        }
        // Online order matches the titles in getPageTitle: lectures, notes, attachments,
        // description, professor; unlisted positions fall back to the lecture list.
        switch (position) {
            case 0:
                return getLectureFragment();
            case 1:
                return getNotesFragment();
            case 2:
                return getAttachmentFragment();
            case 3:
                return getDescriptionFragment();
            case 4:
                return getProfessorFragment();
            default:
                return getLectureFragment();
        }
    }

    private Fragment getDownloadedNotesFragment() {
        return NotesDownloadedFragment.newInstance(mLectureId);
    }

    private Fragment getDownloadedLectureFragment() {
        // Built from the classroom id rather than the lecture id, unlike every other page in this
        // adapter.
        DownloadedClassroomLectureFragment downloadedClassroomLecture =
                DownloadedClassroomLectureFragment.newInstance(mClassroomId);
        return downloadedClassroomLecture;
    }


    private Fragment getNotesFragment() {
        return NotesFragment.newInstance(mLectureId);
    }

    private Fragment getDownloadedAttachmentFragment() {
        return DownloadedAttachmentFragment.newInstance(mLectureId);
    }

    private Fragment getAttachmentFragment() {
        AttachmentFragment attachmentFragment = AttachmentFragment.newInstance(mLectureId, false);
        return attachmentFragment;
    }

    private Fragment getDescriptionFragment() {
        return ClassromDesciptionFragment.newInstance(mLectureId);
    }

    private Fragment getProfessorFragment() {
        return ProfessorFragment.newInstance(mLectureId);
    }

    private Fragment getLectureFragment() {
        // A CourseConsumptionFragment typed as ClassroomLecturesFragment, so it takes the same
        // Bundle keys and video setters as the lecture list in ClassroomTabAdapter.
        ClassroomLecturesFragment courseLecturesFragment = new CourseConsumptionFragment();
        Bundle bundle = new Bundle();
        bundle.putString("imageUrl", mImageUrl);
        bundle.putString("examCategory", mExamCategory);
        bundle.putString("exam", mExam);
        bundle.putString("examSlug", mExamSlug);
        bundle.putLong("lectureId", mLectureId);
        courseLecturesFragment.setArguments(bundle);
        // Only one video fragment is handed over: courseVideoFragment when it is not null,
        // otherwise the VideoView variant.
        if (mCourseVideoFragment != null)
            courseLecturesFragment.setCourseVideoFragment(mCourseVideoFragment);
        else
            courseLecturesFragment.setCourseVideoFragmentVideoView(mCourseVideoFragmentVideoView);

        return courseLecturesFragment;
    }

    @Override
    public int getCount() {
        // Must match the branches in getItem and getPageTitle: 3 offline pages at positions 0 to
        // 2, 5 online pages at positions 0 to 4.
        return isOffline ? 3 : 5;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Offline titles are uppercased at call time, except NOTES, which is already an upper-case
        // literal.
        if (isOffline)
            switch (position) {
                case 0:
                    return "Lectures".toUpperCase();
                case 1:
                    return "NOTES";
                case 2:
                    return "Attachments".toUpperCase();
                default:
                    return "Downloads".toUpperCase();
            }

        // Online titles are literals padded with spaces, e.g. " LECTURES  " and "   NOTES   ", and
        // the tabs show that whitespace as given.
        switch (position) {
            case 0:
                return " LECTURES  ";
            case 1:
                return "   NOTES   ";
            case 2:
                return "ATTACHMENTS ";
            case 3:
                return "DESCRIPTION";
            case 4:
                return " PROFESSOR ";
            default:
                return "  Lectures ".toUpperCase();
        }
    }
}
