/*
 * Shows the attachments already downloaded for a lecture, and lets the user open them or delete
 * them. updateView reads the classroom and lecture ids from the hosting ClassroomActivity and
 * starts a background fetch from DbHandler. The fetch result reaches updateAttachmentList on the
 * main thread, which swaps the visible list. Deleting a row goes through a confirmation dialog and
 * then a background delete task, whose completion calls updateView again so the list is rebuilt.
 * mFetchGeneration is shared between updateView and the fetch task, so only the most recently
 * started fetch updates the views.
 */
package com.evlazo.screens.classroom.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.evlazo.R;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.AttachementDownloadStatus;
import com.evlazo.database.tables.ClassroomDownloaded;
import com.evlazo.screens.classroom.activity.ClassroomActivity;
import com.evlazo.screens.classroom.adapter.DownloadedAttachmentListAdapter;
import com.evlazo.screens.classroom.contract.DownloadableViewHolder;
import com.evlazo.screens.classroom.fragment.preferences.ViewPlanDialog;

import java.util.ArrayList;
import java.util.List;

public class DownloadedAttachmentFragment extends AttachmentFragment {
    /**
     * Rows shown in the list, which handleItemClick indexes by position, so it must match the
     * adapter's contents. It is assigned only when a fetch returns at least one item.
     */
    List<AttachementDownloadStatus> downloadedAttachmentList;
    /**
     * Counts fetches started. Each fetcher keeps its own copy and compares it on completion. For
     * example, two quick refreshes get generations 1 and 2; if fetch 1 finishes last, 1 != 2 and
     * its result is dropped.
     */
    private int mFetchGeneration;

    public DownloadedAttachmentFragment() {
    }

    /**
     * Puts the lecture id and an offline flag in the arguments bundle, which the framework
     * restores when it re-creates the fragment.
     */
    public static AttachmentFragment newInstance(long lectureId) {
        AttachmentFragment downloadedAttachmentFragment = new DownloadedAttachmentFragment();

        Bundle args = new Bundle();
        args.putLong("lectureId", lectureId);
        args.putBoolean("offline", true);

        downloadedAttachmentFragment.setArguments(args);
        return downloadedAttachmentFragment;
    }

    @Override
    protected void updateView(boolean createView) {
        // Does nothing unless hosted by ClassroomActivity. Both ids come from the activity, not
        // from the arguments.
        if (getActivity() instanceof ClassroomActivity) {
            ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
            mClassroomId = classroomActivity.getClassroomId();
            mLectureId = classroomActivity.getLectureId();
            DownloadedAttachmentFetcher downloadedAttachmentFetcher = new DownloadedAttachmentFetcher();
            // Pre-increment, so the task's generation equals the counter value at the moment it is
            // launched.
            downloadedAttachmentFetcher.generation = ++mFetchGeneration;
            // Order matters: lecture id first, classroom id second, matching the indexes read in
            // doInBackground.
            downloadedAttachmentFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mLectureId, mClassroomId);
        }
    }

    @Override
    protected void handleItemClick(View v, int position, long id) {
        if (getActivity() instanceof ClassroomActivity) {
            final ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
            final ClassroomDownloaded classroomDownloaded = classroomActivity.getmClassroom();
            // Opening is allowed only for joined classes; otherwise the user just sees a toast.
            if (classroomDownloaded.isHasJoined()) {
                // The position maps straight into downloadedAttachmentList, the same list the
                // adapter was filled from.
                AttachementDownloadStatus downloadStatus = downloadedAttachmentList.get(position);
                openAttachment(downloadStatus);
            } else {
                Toast.makeText(getActivity(), "Please join this class to download/view the attachment.", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void updateAttachmentList(List<AttachementDownloadStatus> lectureAttachmentFileNames, ArrayList<ArrayList<AttachementDownloadStatus>> attacmentsDownloaded) {
        // A non-empty result shows the flat list and hides the expandable list and the empty text.
        // A null or empty result shows only the empty text.
        if (lectureAttachmentFileNames != null && lectureAttachmentFileNames.size() > 0) {
            downloadedAttachmentList = lectureAttachmentFileNames;
            tvNothingToView.setVisibility(View.GONE);
            mAttachmnetExpandableLIstView.setVisibility(View.GONE);
            mLectureAttachmentListView.setVisibility(View.VISIBLE);
            // The first result creates the adapter. Later results clear and refill the existing
            // adapter instead of replacing it.
            if (mLectureAttachmentListView.getAdapter() == null) {
                // If the fragment is detached, it returns with the list view visible but no
                // adapter. The next refresh tries again.
                if (getActivity() == null || getActivity().getApplicationContext() == null) {
                    return;
                }
                DownloadedAttachmentListAdapter attachementListAdapter = new DownloadedAttachmentListAdapter(getContext(), R.layout.class_lecture_attachment_item, lectureAttachmentFileNames, this);
                mLectureAttachmentListView.setAdapter(attachementListAdapter);
            } else {
                ArrayAdapter arrayAdapter = (ArrayAdapter) mLectureAttachmentListView.getAdapter();
                arrayAdapter.clear();
                arrayAdapter.addAll(lectureAttachmentFileNames);
                arrayAdapter.notifyDataSetChanged();
            }
        } else {
            tvNothingToView.setVisibility(View.VISIBLE);
            mAttachmnetExpandableLIstView.setVisibility(View.GONE);
            mLectureAttachmentListView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDownloadCancel(DownloadableViewHolder attachementItemViewHolder) {
        DownloadedAttachmentListAdapter.DownloadItemViewHolder holder = (DownloadedAttachmentListAdapter.DownloadItemViewHolder) attachementItemViewHolder;
        // In this fragment, cancelling a row asks to confirm deletion, passing the
        // DELETE_ATTACHMENT action and the holder. The deletion itself starts in cancelDownload.
        ViewPlanDialog.checkAndShow(getActivity().getSupportFragmentManager(), getString(R.string.delete_attachments_text), getString(R.string.delete_attachments_title), ClassroomActivity.DELETE_ATTACHMENT, attachementItemViewHolder, null, null, false);
    }

    @Override
    public void cancelDownload(DownloadableViewHolder attachementItemViewHolder) {
        DownloadAttachmentDeleteTask attachmentDeleteTask = new DownloadAttachmentDeleteTask();
        DownloadedAttachmentListAdapter.DownloadItemViewHolder attachmentItemViewHolder = (DownloadedAttachmentListAdapter.DownloadItemViewHolder) attachementItemViewHolder;
        // The delete runs off the main thread. The row's holder carries the status record to
        // remove.
        attachmentDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, attachmentItemViewHolder);
    }

    @Override
    public void updateListAfterDeletion() {
        // Refreshes by re-running the fetch, which also bumps the generation and discards any
        // older pending fetch.
        updateView(true);
    }

    class DownloadedAttachmentFetcher extends AsyncTask<Long, Integer, List<AttachementDownloadStatus>> {
        /**
         * Index 0 holds lecture-type items for this lecture, index 1 everything else. It is filled
         * in the background and read in onPostExecute.
         */
        ArrayList<ArrayList<AttachementDownloadStatus>> attacmentsDownloaded = new ArrayList<>();
        int generation;

        @Override
        protected List doInBackground(Long... lectureIdAr) {
            long lectureId = lectureIdAr[0];
            long classroomId = lectureIdAr[1];

            // Starts the database handler lazily if nothing has started it yet.
            if (!DbHandler.isStarted()) {
                DbHandler.start(getContext());
            }
            List<AttachementDownloadStatus> attacmentsDownloadedList = DbHandler.getDbHandler().getDownloadedAttachments(classroomId, lectureId);
            ArrayList<AttachementDownloadStatus> downloadStatusesForLecture = new ArrayList<>();
            ArrayList<AttachementDownloadStatus> downloadStatusesForOthers = new ArrayList<>();
            for (AttachementDownloadStatus downloadStatus : attacmentsDownloadedList) {

                // For example, when viewing lecture 5, an ID_LECTURE item with lecture id 5 goes
                // to the first list. The same type with lecture 7, or any other id type, goes to
                // the second.
                if (downloadStatus.getIdType() == AttachementDownloadStatus.ID_LECTURE && downloadStatus.getLectureId() == lectureId) {
                    //attachementDownloadStatus for this lecture
                    downloadStatusesForLecture.add(downloadStatus);
                } else {
                    //attachmentDownloadStatus for other general and lectures
                    downloadStatusesForOthers.add(downloadStatus);
                }
            }
            attacmentsDownloaded.add(downloadStatusesForLecture);
            attacmentsDownloaded.add(downloadStatusesForOthers);
            // Returns the full unsplit list, which is what the list view displays.
            return attacmentsDownloadedList;
        }

        @Override
        protected void onPostExecute(List<AttachementDownloadStatus> strings) {
            super.onPostExecute(strings);
            // A result from an older fetch is ignored, so it cannot overwrite newer data.
            if (generation != mFetchGeneration) {
                return;
            }

            updateAttachmentList(strings, attacmentsDownloaded);
        }
    }

    class DownloadAttachmentDeleteTask extends AsyncTask<DownloadedAttachmentListAdapter.DownloadItemViewHolder, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(DownloadedAttachmentListAdapter.DownloadItemViewHolder... attachementItemViewHolderAr) {

            if (!DbHandler.isStarted()) {
                DbHandler.start(getActivity());
            }

            DownloadedAttachmentListAdapter.DownloadItemViewHolder attachementItemViewHolder = attachementItemViewHolderAr[0];
            AttachementDownloadStatus downloadStatus = attachementItemViewHolder.attachementDownloadStatus;
            DbHandler dbHandler = DbHandler.getDbHandler();
            // Removes the download record matching this row's status id.
            dbHandler.deleteAttachmentDownloadStatus(downloadStatus.getId(), true);
            // Always reports true, so onPostExecute refreshes the list in every case.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            updateListAfterDeletion();
        }
    }

}
