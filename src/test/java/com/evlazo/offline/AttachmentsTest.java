/*
 * Follows one attachment through a joined classroom's attachments tab: it is downloaded through
 * DownloadService, opened in a viewer, then deleted after confirmation. row and holder force a
 * layout pass, then find a list row by the attachment id in its view holder tag. attachment reads
 * the stored download record, which is null when none exists. Each step waits on both the database
 * record and the row's views, since the download and the delete finish asynchronously.
 */
package com.evlazo.offline;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;

import com.evlazo.R;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.AttachementDownloadStatus;
import com.evlazo.screens.classroom.activity.CourseConsumptionActivity;
import com.evlazo.screens.classroom.adapter.AttachementItemViewHolder;
import com.evlazo.screens.classroom.fragment.AttachmentFragment;
import com.evlazo.screens.classroom.service.DownloadService;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AttachmentsTest extends ClassroomTestBase {

    /** The row of an attachment in the attachments tab, after a layout pass. */
    private static View row(CourseConsumptionActivity activity, long attachmentId) {
        // Only rows the list currently holds as children are searched, so the layout pass must
        // come first.
        ExpandableListView list = activity.findViewById(R.id.elv_lecture_attachment);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            // The view holder is kept as the row's tag, and the attachment id picks the row.
            if (tag instanceof AttachementItemViewHolder && ((AttachementItemViewHolder) tag).getAttachmentId() == attachmentId) {
                return list.getChildAt(i);
            }
        }
        // A missing row fails at once instead of returning null.
        throw new AssertionError("no row for attachment " + attachmentId);
    }

    private static AttachementItemViewHolder holder(CourseConsumptionActivity activity, long attachmentId) {
        return (AttachementItemViewHolder) row(activity, attachmentId).getTag();
    }

    private static AttachementDownloadStatus attachment(long attachmentId) {
        return DbHandler.getDbHandler().getAttachmentbyId(attachmentId);
    }

    @Test
    public void aJoinedUserDownloadsOpensAndDeletesAnAttachment() throws Exception {
        signIn(newAccount(true)[0]);
        // The account joins the classroom through the server before the classroom screen opens.
        api("POST", "api/v1/classrooms/" + CLASSROOM + "/join", token(), map());
        final CourseConsumptionActivity activity = openClassroom(CLASSROOM);
        waitFor("the attachments fetched", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                    // The fragment's attachments field, read through field, counts as fetched once
                    // it is no longer null.
                    if (fragment instanceof AttachmentFragment && field(fragment, "attachments") != null) {
                        return true;
                    }
                }
                return false;
            }
        });
        ((TabLayout) activity.findViewById(R.id.tabs_class)).getTabAt(2).select();
        waitFor("the attachments", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ExpandableListView list = activity.findViewById(R.id.elv_lecture_attachment);
                // Two groups are expected, headed by the first lecture's.
                return list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 2;
            }
        });
        // The first lecture's own attachment heads the list; the section's and the classroom's follow.
        ExpandableListView list = activity.findViewById(R.id.elv_lecture_attachment);
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(1));
        // Attachment 903 is the first lecture's own file.
        assertEquals("Lecture 1 summary.pdf", holder(activity, 903).tvAttacmentTitle.getText().toString());

        // Called once before the tap, and its result is ignored; the later call supplies the
        // service that runDownloadService runs.
        startedDownloadService();
        holder(activity, 901).ivAttachmentDownload.performClick();
        waitFor("the attachment queued", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Queued means a stored record and a visible progress ball on the row.
                return attachment(901) != null && holder(activity, 901).bvBallView.getVisibility() == View.VISIBLE;
            }
        });
        final DownloadService service = runDownloadService(startedDownloadService());
        waitFor("the attachment downloaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The test waits for stored status 3, the service having stopped itself, and the
                // ball hidden again.
                return attachment(901).getStatus() == 3 && shadowOf(service).isStoppedBySelf()
                        && holder(activity, 901).bvBallView.getVisibility() == View.GONE;
            }
        });
        File file = new File(attachment(901).getCompletePath());
        // The file on disk must match the server's bytes exactly.
        assertArrayEquals(download("media/attachments/901.pdf"), FileUtils.readFileToByteArray(file));
        AttachementItemViewHolder holder = holder(activity, 901);
        // After the download, the row's button shows the delete icon, so the same button now
        // deletes.
        assertEquals(R.mipmap.ic_delete_black_24dp, shadowOf(holder.ivAttachmentDownload.getDrawable()).getCreatedFromResId());

        View row = row(activity, 901);
        // Tapping the row itself, not the icon, opens the file.
        list.performItemClick(row, list.getPositionForView(row), 0);
        Intent open = started(activity);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        // The viewer gets the downloaded file's path with the PDF type.
        assertEquals(file.getAbsolutePath(), open.getData().getPath());

        holder(activity, 901).ivAttachmentDownload.performClick();
        // The delete goes ahead only after the dialog is confirmed.
        confirm(activity);
        // The Callable reads the file through a final local.
        final File downloaded = file;
        waitFor("the attachment and its file deleted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both the record and the file must be gone.
                return attachment(901) == null && !downloaded.exists();
            }
        });
        // The holder is looked up again after the list changes.
        holder = holder(activity, 901);
        // With nothing stored, the download icon returns.
        assertEquals(R.mipmap.ic_file_download_black_24dp, shadowOf(holder.ivAttachmentDownload.getDrawable()).getCreatedFromResId());
    }
}
