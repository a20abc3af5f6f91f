/*
 * Exercises the app's background services under Robolectric against the test server that AppTest
 * provides. Each test signs a fresh account in, seeds the database, preferences or static
 * UrlConstants, drives a service through create and start, and then checks the database, the
 * server's view through api, or the notification that was posted. The run and started helpers are
 * shared by most tests. started drains the app's queue of started-service intents, so it must come
 * before anything else reads that queue. Tests that overwrite UrlConstants restore them in finally
 * blocks, since those statics outlive a test.
 */
package com.evlazo.services;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.evlazo.AppTest;
import com.evlazo.R;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.AccessLogTable;
import com.evlazo.database.tables.ClassroomDownloaded;
import com.evlazo.database.tables.LectureDownloadStatus;
import com.evlazo.gcm.QuickstartPreferences;
import com.evlazo.gcm.RegistrationIntentService;
import com.evlazo.models.accessLog.AccessLog;
import com.evlazo.screens.classroom.activity.CourseConsumptionActivity;
import com.evlazo.screens.classroom.service.ClassroomSubscriptionService;
import com.evlazo.screens.prelogin.activity.StartActivity;
import com.evlazo.screens.pricingPlan.activity.PricingPlansActivity;
import com.evlazo.screens.quickbits.activity.PublicQuickbitActivity;
import com.evlazo.screens.quickbits.service.QuickBitUpdateService;
import com.evlazo.screens.resources.activity.ArticlesActivity;
import com.evlazo.screens.resources.activity.ArticlesDetailedActivity;
import com.evlazo.screens.sidebar.activity.GlobalActivity;
import com.evlazo.utils.Constants;
import com.evlazo.utils.JsonHandler;
import com.evlazo.utils.UrlConstants;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.gcm.GcmReceiver;
import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ServicesTest extends AppTest {

    /**
     * Robolectric's application for the running test; its shadow records every service the app
     * starts, and the preferences the tests read and write live here.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs a started service as the system would, until it stops itself; then the system destroys it. */
    private static <T extends Service> T run(Class<T> type, Intent intent) throws Exception {
        // create then startCommand follows the system's order of onCreate and then onStartCommand;
        // flags 0 and startId 1 make this the service's first start request.
        final ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        controller.startCommand(0, 1);
        // A service whose work goes on after onStartCommand returns is only finished once it has
        // called stopSelf, so asserting straight after startCommand would race its work.
        waitFor(type.getSimpleName() + " to finish", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Shadows.shadowOf(controller.get()).isStoppedBySelf();
            }
        });
        // The instance is returned after destroy so a caller can still inspect it.
        controller.destroy();
        return controller.get();
    }

    /** The intent of the given service that the app started last. */
    private Intent started(Class<? extends Service> type) {
        Intent found = null;
        Intent intent;
        // Each getNextStartedService call removes one intent from the queue, so this loop empties
        // it; intents with no component are skipped, and the last match wins.
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                found = intent;
            }
        }
        assertTrue(type.getSimpleName() + " was started", found != null);
        return found;
    }

    private String token() {
        // The token sign-in stored, read from the "accessToken" preferences under the same key; it
        // is null when nobody is signed in.
        return app.getSharedPreferences("accessToken", Context.MODE_PRIVATE).getString("accessToken", null);
    }

    /** The classroom as the server gives it to this user. */
    private JsonNode classroomJson(long id) throws Exception {
        // A GET sends no body, hence the null.
        return api("GET", "api/v1/classrooms/" + id, token(), null);
    }

    @Test
    public void accessLogsAreUploadedSignedAndDeleted() throws Exception {
        signIn(newAccount(true)[0]);
        // Parsing the server's own JSON gives a real chapter and lecture to log against.
        ClassroomDownloaded classroom = JsonHandler.parseNormal(classroomJson(501).toString(), ClassroomDownloaded.class);
        LectureDownloadStatus lecture = classroom.getChapters().get(0).lectures.get(0);
        // What the player stores when the user has watched a lecture.
        long now = System.currentTimeMillis();
        AccessLog log = AccessLog.getInstance(lecture, classroom, 0, 30000, now - 30000, now, app);
        log.generateHash();
        DbHandler.getDbHandler().saveAccessLog(new AccessLogTable(log));

        // An empty access-log table afterwards shows the service deleted the row once it had been
        // uploaded.
        run(AccessLogService.class, new Intent(app, AccessLogService.class));
        assertTrue(DbHandler.getDbHandler().getAccessLog().isEmpty());
        // The server took the log (it drops one whose hash does not match): the lecture counts as watched.
        assertEquals(1, classroomJson(501).path("sections").get(0).path("lectures").get(0).path("watchedState").asInt());
    }

    @Test
    public void oldClassroomAndLectureIdsAreMappedAndTheClassroomsStored() throws Exception {
        signIn(newAccount(true)[0]);
        // A lecture downloaded by an older version, under the old classroom id 41 (now 501).
        LectureDownloadStatus old = new LectureDownloadStatus();
        // Old ids 71 and 41 are what the server's mapping translates; the asserts below expect
        // lecture 1001 in classroom 501.
        old.id = 71;
        old.name = "What accounting is";
        old.duration = 600L;
        old.classroomName = "Accounting";
        old.sectionId = 1L;
        old.sectionName = "Basics";
        old.classroomId = 41;
        old.status = 3;
        DbHandler.getDbHandler().saveLectureDownloadStatus(old);
        // Built by hand, with the same steps as run, so the instance is kept in service for the
        // wait.
        ServiceController<NewClassroomMappingService> mapping = Robolectric.buildService(NewClassroomMappingService.class,
                new Intent(app, NewClassroomMappingService.class)).create();
        mapping.startCommand(0, 1);
        final NewClassroomMappingService service = mapping.get();
        waitFor("the mapping service to finish", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Shadows.shadowOf(service).isStoppedBySelf();
            }
        });
        mapping.destroy();
        ClassroomDownloaded stored = DbHandler.getDbHandler().getClassroomDownloadedForId(501L);
        assertEquals(classroomJson(501).path("description").asText(), stored.description);
        // The row is looked up under the new lecture id 1001, so the service stored the mapped
        // lecture and not only a changed classroom id.
        assertEquals(501L, DbHandler.getDbHandler().getLectureDownloadStatusById(1001, false).classroomId);

        // The older storage layout: lds.txt lists the old lecture 72 of classroom 41, its files beside it.
        File root = new File(app.getExternalFilesDir(null), "evlazo");
        // The file sits at the same relative path under the app's current root, while lds.txt
        // records a path under /mnt/old.
        File files = new File(root, "lectures/72/72.m3u8");
        files.getParentFile().mkdirs();
        files.createNewFile();
        FileWriter lds = new FileWriter(new File(root, "lds.txt"));
        lds.write("{\"courseId\":41,\"lectureId\":72,\"completePath\":\"/mnt/old/evlazo/lectures/72/72.m3u8\",\"percentCompleted\":100}\n");
        lds.close();
        run(ImportOldLecturService.class, new Intent(app, ImportOldLecturService.class));
        LectureDownloadStatus imported = DbHandler.getDbHandler().getLectureDownloadStatusById(1002, false);
        assertEquals(3, imported.status);
        assertTrue(imported.isCompleted());
        // The imported path is the local file rather than the one lds.txt recorded, so the import
        // resolves lectures against current storage.
        assertEquals(files.getAbsolutePath(), imported.getCompletePath());
        assertEquals(1, DbHandler.getDbHandler().getOldLectures().size());
    }

    @Test
    public void mappingWithNoNewIdsRefreshesTheClassroomsAndEveryFailureStopsTheService() throws Exception {
        signIn(newAccount(true)[0]);
        ClassroomDownloaded classroom = JsonHandler.parseNormal(classroomJson(502).toString(), ClassroomDownloaded.class);
        // A marker value, so a refresh from the server shows up as a changed description.
        classroom.description = "stale";
        DbHandler.getDbHandler().saveClassroomDownloaded(classroom);
        LectureDownloadStatus lecture = classroom.getChapters().get(0).lectures.get(0);
        // Tying a downloaded lecture to 502 is what puts this classroom into the mapping request.
        lecture.classroomId = 502;
        lecture.status = 3;
        DbHandler.getDbHandler().saveLectureDownloadStatus(lecture);
        // The server maps none of these ids: the classroom is fetched as it is now.
        run(NewClassroomMappingService.class, new Intent(app, NewClassroomMappingService.class));
        assertEquals(classroomJson(502).path("description").asText(), DbHandler.getDbHandler().getClassroomDownloadedForId(502L).description);

        // A classroom the server no longer has (after 502, in the map's order): the service stops.
        lecture.id = 9901;
        lecture.classroomId = 999;
        DbHandler.getDbHandler().saveLectureDownloadStatus(lecture);
        // No assert follows: run returning at all, because the service stopped itself, is the
        // check.
        run(NewClassroomMappingService.class, new Intent(app, NewClassroomMappingService.class));

        // No answer to the mapping itself: the service stops too.
        String mapping = UrlConstants.OLD_CLASSROOM_MAPPING;
        // Nothing is expected to listen on port 1, so the mapping request fails without an answer.
        UrlConstants.OLD_CLASSROOM_MAPPING = "http://localhost:1/api/v1/mappings/classrooms";
        try {
            run(NewClassroomMappingService.class, new Intent(app, NewClassroomMappingService.class));
        } finally {
            // Restored even when run throws, since the static would otherwise break later tests.
            UrlConstants.OLD_CLASSROOM_MAPPING = mapping;
        }
    }

    @Test
    public void storedClassroomsAreRefreshedOnceTheIntervalHasPassed() throws Exception {
        signIn(newAccount(true)[0]);
        // Signing in starts this service; its real intent is reused for both runs.
        Intent intent = started(ClassroomSubscriptionService.class);
        ClassroomDownloaded classroom = JsonHandler.parseNormal(classroomJson(502).toString(), ClassroomDownloaded.class);
        classroom.description = "stale";
        DbHandler.getDbHandler().saveClassroomDownloaded(classroom);
        // 24 × 3600 × 1000 = 86 400 000 ms.
        long day = 24 * 3600 * 1000L;
        app.getSharedPreferences("selectedExamData", 0).edit().putLong("lastUpdateTime", System.currentTimeMillis() - day).commit();

        // Refreshed a day ago: nothing is fetched.
        ServiceController<ClassroomSubscriptionService> controller = Robolectric.buildService(ClassroomSubscriptionService.class, intent).create();
        // Not waited for: with the last update one day back, the assert is made straight away and
        // expects no fetch.
        controller.startCommand(0, 1);
        assertEquals("stale", DbHandler.getDbHandler().getClassroomDownloadedForId(502L).description);
        controller.destroy();

        // Six days back: by these two cases the refresh interval lies somewhere above one day and
        // at or below six.
        app.getSharedPreferences("selectedExamData", 0).edit().putLong("lastUpdateTime", System.currentTimeMillis() - 6 * day).commit();
        run(ClassroomSubscriptionService.class, intent);
        assertEquals(classroomJson(502).path("description").asText(), DbHandler.getDbHandler().getClassroomDownloadedForId(502L).description);
        // A successful refresh also resets lastUpdateTime to about now.
        assertTrue(app.getSharedPreferences("selectedExamData", 0).getLong("lastUpdateTime", 0) > System.currentTimeMillis() - day);
    }

    @Test
    public void metaConfigurationSetsTheQuickBitsUrls() throws Exception {
        // All five statics are saved so the finally block can put them back whatever the service
        // wrote.
        String quickBits = UrlConstants.QUICK_BITS;
        String base = UrlConstants.QUICK_BITS_BASE;
        String media = UrlConstants.QUICK_BITS_MEDIA_BASE;
        String forId = UrlConstants.GET_DOWNLOAD_Q_BITS_FOR_ID;
        String forDate = UrlConstants.GET_DOWNLOAD_Q_BITS_FOR_DATE;
        try {
            // Old values are seeded so that each assert below can only pass if the service
            // overwrote it.
            UrlConstants.QUICK_BITS = UrlConstants.QUICK_BITS_MEDIA_BASE = "http://old.example/qb";
            UrlConstants.QUICK_BITS_BASE = "http://old.example/qb/qbits/";
            UrlConstants.GET_DOWNLOAD_Q_BITS_FOR_ID = UrlConstants.GET_DOWNLOAD_Q_BITS_FOR_DATE = "http://old.example/qb/qbits/article/#";
            run(UrlService.class, new Intent(app, UrlService.class));
            // server.baseUrl() is concatenated without a separator, so it ends in a slash.
            assertEquals(server.baseUrl() + "quickbits", UrlConstants.QUICK_BITS);
            assertEquals(server.baseUrl() + "quickbits", UrlConstants.QUICK_BITS_MEDIA_BASE);
            assertEquals(server.baseUrl() + "quickbits/qbits/article/#", UrlConstants.GET_DOWNLOAD_Q_BITS_FOR_ID);
            assertEquals(server.baseUrl() + "quickbits/qbits/article/dated/#/#/#", UrlConstants.GET_DOWNLOAD_Q_BITS_FOR_DATE);
        } finally {
            UrlConstants.QUICK_BITS = quickBits;
            UrlConstants.QUICK_BITS_BASE = base;
            UrlConstants.QUICK_BITS_MEDIA_BASE = media;
            UrlConstants.GET_DOWNLOAD_Q_BITS_FOR_ID = forId;
            UrlConstants.GET_DOWNLOAD_Q_BITS_FOR_DATE = forDate;
        }
    }

    @Test
    public void pushTokenIsSentToTheServer() throws Exception {
        final String email = newAccount(true)[0];
        signIn(email);
        Intent intent = started(RegistrationIntentService.class);
        // Started by hand without waiting for stopSelf; the wait below is for the preference flag
        // the service sets once the upload succeeds.
        Robolectric.buildService(RegistrationIntentService.class, intent).create().startCommand(0, 1);
        // The same sender id and scope ask InstanceID for the token the service registered, so the
        // two are expected to match.
        final String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId), "GCM");
        waitFor("the token on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getSharedPreferences(Constants.GCM_SHARED_PREFERENCE, 0).getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false);
            }
        });
        // The server is asked which token it holds for this account's email.
        assertEquals(token, server.deviceToken(email));
    }

    /** Delivers a push as the GCM receiver does and returns the intent its notification opens. */
    private Intent push(final String header, String... extras) throws Exception {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Extras come in key and value pairs; an odd count would read past the end of the array.
        for (int i = 0; i < extras.length; i += 2) {
            message.putExtra(extras[i], extras[i + 1]);
        }
        // Put after the extras, so header and msg override the same keys given there.
        message.putExtra("header", header);
        message.putExtra("msg", "Message of " + header);
        new GcmReceiver().onReceive(app, message);
        // This takes the next queued service and expects it to be GcmIntentService, so nothing
        // else may be waiting in the queue.
        Intent service = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(GcmIntentService.class, service).create().startCommand(0, 1);
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every push posts under the same NOTIFICATION_ID, so matching the title is what tells
        // this push's notification from the previous one.
        waitFor("the notification " + header, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Notification n = Shadows.shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID);
                return n != null && header.equals(Shadows.shadowOf(n).getContentTitle().toString());
            }
        });
        Notification notification = Shadows.shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("Message of " + header, Shadows.shadowOf(notification).getContentText().toString());
        // The intent the notification's PendingIntent would open, as the shadow saved it.
        return Shadows.shadowOf(notification.contentIntent).getSavedIntent();
    }

    private static String screen(Intent intent) {
        // Gives null for an intent with no component, such as the ACTION_VIEW link.
        return intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void pushMessagesOpenTheScreenTheyName() throws Exception {
        // The device has a browser for web links.
        ResolveInfo browser = new ResolveInfo();
        // Registering an activity for exactly this VIEW intent lets the link resolve on the test
        // device.
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/offer")), browser);

        // The old payload: header, msg and a link.
        Intent link = push("Offer", "url", "https://example.com/offer");
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/offer", link.getDataString());
        // A push with neither url nor activity_name opens StartActivity.
        assertEquals(StartActivity.class.getName(), screen(push("News")));

        // The newer payload names a screen and its id.
        Intent course = push("Course", "activity_name", "course", "activity_data", "501");
        assertEquals(CourseConsumptionActivity.class.getName(), screen(course));
        // The course id travels as a long.
        assertEquals(501L, course.getLongExtra("clasroomId", 0));
        Intent article = push("Article", "activity_name", "article", "activity_data", "7");
        assertEquals(ArticlesDetailedActivity.class.getName(), screen(article));
        // The article id stays a string, while the category id below is read as an int.
        assertEquals("7", article.getStringExtra("article_id"));
        Intent articles = push("Articles", "activity_name", "articles", "activity_data", "3");
        assertEquals(ArticlesActivity.class.getName(), screen(articles));
        assertEquals(3, articles.getIntExtra("article_category_id", 0));
        // The plans screen takes no id, so activity_data is empty.
        Intent plans = push("Plans", "activity_name", "pricingPlan", "activity_data", "");
        assertEquals(PricingPlansActivity.class.getName(), screen(plans));
        // Opened before any attempt is chosen, the plans screen closes.
        assertTrue(Robolectric.buildActivity(PricingPlansActivity.class, plans).create().get().isFinishing());
        // Judged by this assert, a screen name outside those above falls back to StartActivity.
        assertEquals(StartActivity.class.getName(), screen(push("Forum", "activity_name", "discussionForum", "activity_data", "9")));
    }

    @Test
    public void quickBitOfTheUsersExamIsFetchedStoredAndNotified() throws Exception {
        signIn(newAccount(true)[0]);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A bit for another exam than the user's is not fetched.
        run(QuickBitUpdateService.class, new Intent(app, QuickBitUpdateService.class).putExtra("article_id", 2001L).putExtra("examId", 2L));
        // Id 0 is the notification id the quick-bit service posts under.
        assertNull(Shadows.shadowOf(manager).getNotification(0));
        assertNull(DbHandler.getDbHandler().getRecentQuickBitArticleWith(2001));

        run(QuickBitUpdateService.class, new Intent(app, QuickBitUpdateService.class).putExtra("article_id", 1001L).putExtra("examId", 1L));
        assertEquals("Today's bits: depreciation", DbHandler.getDbHandler().getRecentQuickBitArticleWith(1001).title);
        Notification notification = Shadows.shadowOf(manager).getNotification(0);
        assertEquals("Today's bits: depreciation", Shadows.shadowOf(notification).getContentText().toString());
        Intent open = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GlobalActivity.class.getName(), screen(open));
        // setup drives the activity through create, start and resume.
        final GlobalActivity main = Robolectric.buildActivity(GlobalActivity.class, open).setup().get();
        // Taken before the wait, as the next activity the main screen started.
        Intent bit = nextStarted(main);
        // Waiting for the content frame to be filled lets the main screen finish its own start-up
        // before the test ends.
        waitFor("the main screen's first screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getSupportFragmentManager().findFragmentById(R.id.content_frame) != null;
            }
        });
        assertEquals(PublicQuickbitActivity.class.getName(), screen(bit));
        assertEquals(1001L, bit.getLongExtra("article_id", 0));
    }
}
