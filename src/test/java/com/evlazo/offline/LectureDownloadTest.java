/*
 * Checks lecture downloads end to end against the test server: which qualities are offered, a
 * finished download's stored chunks and key, cancelling a running and a queued lecture, and a
 * connection lost partway. Each scenario signs in, opens classroom 501, queues lectures through
 * the quality dialog and runs the DownloadService intent the app issued, then polls the database
 * and the lecture rows. SlowNetwork holds a chosen request so the test can act at a known point of
 * a download.
 */
package com.evlazo.offline;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.evlazo.R;
import com.evlazo.database.tables.LectureDownloadStatus;
import com.evlazo.models.Video;
import com.evlazo.screens.classroom.activity.CourseConsumptionActivity;
import com.evlazo.screens.classroom.adapter.LectureItemViewHolder;
import com.evlazo.screens.classroom.service.DownloadService;
import com.evlazo.utils.AppUtils;
import com.evlazo.videoSettings.VideoSelectionAlgorithm;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LectureDownloadTest extends ClassroomTestBase {

    @Test
    public void theQualitiesOfferedForDownloadAreThoseThatFitTheScreen() {
        // Of four qualities only two fit a 480-line screen; the download dialog offers those two.
        Video low = new Video("https://cdn.example.com/1/low.m3u8", "300", "64", 426, 240, 1000L, Video.PROFILE_HIGH, 1);
        Video medium = new Video("https://cdn.example.com/1/medium.m3u8", "800", "64", 854, 480, 2000L, Video.PROFILE_HIGH, 2);
        Video high = new Video("https://cdn.example.com/1/high.m3u8", "1500", "128", 1280, 720, 3000L, Video.PROFILE_HIGH, 3);
        Video full = new Video("https://cdn.example.com/1/full.m3u8", "3000", "128", 1920, 1080, 4000L, Video.PROFILE_HIGH, 4);
        // Heights 240 and 480 are at most 480 and kept; 720 and 1080 are dropped, leaving two.
        List<Video> offered = VideoSelectionAlgorithm.getDeviceVideoForHeight(Arrays.asList(low, medium, high, full), 480);
        assertEquals(2, offered.size());
        assertTrue(offered.containsAll(Arrays.asList(low, medium)));
    }

    @Test
    public void downloadsALectureInTheChosenQuality() throws Exception {
        signIn(newAccount(true)[0]);
        final CourseConsumptionActivity activity = openClassroom(CLASSROOM);
        // Drains start requests made while the classroom opened, so the later call returns the one
        // from this download.
        startedDownloadService();

        // Quality position 1 is the one whose stored HLS URL the next line expects to contain
        // "/medium/".
        download(activity, 1001, 1);
        assertTrue(stored(1001).getHlsUrl().contains("/medium/"));

        final DownloadService service = runDownloadService(startedDownloadService());
        // Done means status 3, the service stopped by itself and the row's progress bar hidden
        // again.
        waitFor("the download", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stored(1001).getStatus() == 3 && shadowOf(service).isStoppedBySelf()
                        && row(activity, 1001).getBvPercentComplete().getVisibility() == View.GONE;
            }
        });

        File folder = new File(stored(1001).getCompletePath());
        // Each playlist line not starting with "#" names a chunk file in the lecture folder; the
        // n-th such line is compared with media_n.ts from the server.
        List<String> playlist = FileUtils.readLines(new File(folder, "chunklist.m3u8"), StandardCharsets.UTF_8);
        int chunks = 0;
        for (String line : playlist) {
            if (!line.startsWith("#")) {
                byte[] stored = FileUtils.readFileToByteArray(new File(folder, line));
                byte[] sent = download("media/lectures/1001/medium/media_" + chunks + ".ts");
                // chunks are stored with every byte inverted
                for (int i = 0; i < stored.length; i++) {
                    // Bitwise not turns each stored byte back into the sent one, e.g. a stored
                    // 0xF0 becomes 0x0F.
                    stored[i] = (byte) ~stored[i];
                }
                assertArrayEquals(line, sent, stored);
                chunks++;
            }
        }
        // The playlist must name exactly three chunks.
        assertEquals(3, chunks);
        // The key file is compared as sent, with no inversion.
        assertArrayEquals(download("media/lectures/1001/medium/key"), FileUtils.readFileToByteArray(new File(folder, "key.m3u8key")));

        LectureItemViewHolder row = row(activity, 1001);
        // Once downloaded, the row's icon is the delete icon.
        assertEquals(R.mipmap.ic_delete_black_24dp, shadowOf(row.getIvDownloadedLecture().getDrawable()).getCreatedFromResId());
    }

    /** Taps a lecture's cancel button and confirms; waits until the row offers the download again. */
    private void cancel(CourseConsumptionActivity activity, final long lectureId) throws Exception {
        final LectureItemViewHolder row = row(activity, lectureId);
        // The download button of a queued or downloading row opens the confirmation dialog.
        row.getIbtDownload().performClick();
        confirm(activity);
        waitFor("the row reset", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Reset means the row's map of downloading lectures no longer holds this id.
                return !row.getDownloadedLectures().containsKey(lectureId);
            }
        });
    }

    @Test
    public void cancellingARunningAndAQueuedLectureStopsThemAndRemovesTheirFiles() throws Exception {
        signIn(newAccount(true)[0]);
        final CourseConsumptionActivity activity = openClassroom(CLASSROOM);
        // Both are queued before any service runs; only the latest start intent is then run.
        download(activity, 1001, 0);
        download(activity, 1002, 0);

        // Holds the first playlist request, so one lecture is mid-download while the other still
        // waits.
        SlowNetwork network = network("chunklist.m3u8");
        final DownloadService service = runDownloadService(startedDownloadService());
        network.awaitHeld();
        // Which lecture the worker takes first is not fixed, so the one with status 1 counts as
        // running and the other must still have status 0.
        final long running = stored(1001).getStatus() == 1 ? 1001 : 1002;
        final long queued = running == 1001 ? 1002 : 1001;
        assertEquals(0, stored(queued).getStatus());

        // The queued one is cancelled first, while the running one is held on its playlist
        // request.
        cancel(activity, queued);
        cancel(activity, running);
        settle(); // the cancel reaches the service's worker through the main thread
        // Released only after the cancels have reached the worker, so the held request returns
        // into a cancelled download.
        network.released.countDown();
        waitFor("the download service to stop", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(service).isStoppedBySelf();
            }
        });
        settle();

        // Each cancelled lecture has no row or status 5, no folder, and a row offering the
        // download icon again.
        for (long lectureId : new long[]{running, queued}) {
            assertTrue(stored(lectureId) == null || stored(lectureId).getStatus() == 5);
            assertFalse(new File(AppUtils.getLectureFolderName(app, String.valueOf(lectureId))).exists());
            LectureItemViewHolder row = row(activity, lectureId);
            assertFalse(row.getDownloadedLectures().containsKey(lectureId));
            assertEquals(View.GONE, row.getBvPercentComplete().getVisibility());
            assertEquals(R.mipmap.ic_file_download_black, shadowOf(row.getIvDownloadedLecture().getDrawable()).getCreatedFromResId());
        }
        // No chunk of the running lecture is requested after its playlist is released; quality 0
        // fetches the "high" files.
        assertFalse("the running lecture stops", network.requestedAny("lectures/" + running + "/high/media_"));
        assertFalse("the queued lecture is not fetched", network.requestedAny("lectures/" + queued + "/"));

        // The stopped download's notification opens its classroom.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification stopped = shadowOf(notifications).getNotification(32123);
        assertEquals("Video Download - Stopped", stopped.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(stopped.contentIntent).getSavedIntent();
        assertEquals(CourseConsumptionActivity.class.getName(), tap.getComponent().getClassName());
        // The default 1 differs from 501, so a match shows the extra was set.
        assertEquals(CLASSROOM, tap.getLongExtra("clasroomId", 1));
    }

    @Test
    public void aConnectionLostMidwayKeepsTheLectureQueuedAtThePercentReached() throws Exception {
        signIn(newAccount(true)[0]);
        final CourseConsumptionActivity activity = openClassroom(CLASSROOM);
        download(activity, 1001, 0);

        // The first chunk, media_0.ts, is fetched; the request for the second, media_1.ts, is
        // held.
        SlowNetwork network = network("media_1.ts");
        runDownloadService(startedDownloadService());
        network.awaitHeld();
        // the device loses its connection while the second of three chunks is asked for
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The device reports no connection, and through dropped the held request is sent to a
        // closed port and fails.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        network.dropped = true;
        // Released after both changes, so the held request already sees the drop.
        network.released.countDown();

        final LectureItemViewHolder row = row(activity, 1001);
        // Interrupted means status back to 0, some percent kept, and the row showing that same
        // percent.
        waitFor("the download interrupted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                LectureDownloadStatus status = stored(1001);
                return status.getStatus() == 0 && status.getPercentCompleted() > 0
                        && Integer.valueOf(status.getPercentCompleted()).equals(row.getDownloadedLectures().get(1001L));
            }
        });
        // One of three chunks fetched gives 33 percent, the fraction dropped.
        assertEquals(33, stored(1001).getPercentCompleted());
        assertEquals(View.VISIBLE, row.getBvPercentComplete().getVisibility());
        // The first chunk, media_0.ts, is kept under the name super1.ts.
        assertTrue("the chunk already fetched stays for the resume",
                new File(stored(1001).getCompletePath(), "super1.ts").exists());
    }
}
