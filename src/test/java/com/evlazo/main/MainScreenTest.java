/*
 * Tests the main screen and holds static helpers for driving it. The tests cover the exam's
 * subjects and drawer items, the header's user list, an empty exam store and the showFragment
 * extra. Helpers poll with waitFor until a state appears: the loaded exam, a started intent, a
 * drawer item's screen or the sign-out dialog. labels() and tap() first lay a RecyclerView out at
 * a fixed size, so its rows exist as children. tap() idles the main looper before sending a
 * synthetic touch at a row's centre.
 */
package com.evlazo.main;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.applozic.mobicomkit.uiwidgets.conversation.activity.ConversationActivity;
import com.evlazo.AppTest;
import com.evlazo.R;
import com.evlazo.models.Subject;
import com.evlazo.screens.classroom.activity.preferences.SettingsActivityNew;
import com.evlazo.screens.classroom.fragment.DownloadedClassroomFragment;
import com.evlazo.screens.exam.activity.ExamEnrollmentActivity;
import com.evlazo.screens.feedback.activity.activity.FeedbackActivity;
import com.evlazo.screens.pricingPlan.fragment.PricingPlansFragment;
import com.evlazo.screens.resources.activity.ArticleWebActivity;
import com.evlazo.screens.sidebar.activity.BaseActivity;
import com.evlazo.screens.sidebar.activity.GlobalActivity;
import com.evlazo.screens.sidebar.activity.ProfileActivity;
import com.evlazo.screens.sidebar.fragment.SubjectListFragment;
import com.evlazo.screens.subject.fragment.ContinueWatchingFragment;
import com.evlazo.screens.subject.fragment.StudyFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTest {

    @Test
    public void subjectsLoadAndEachDrawerItemOpensItsScreen() throws Exception {
        String[] account = newAccount(true);
        // loaded() blocks until the exam and the first content fragment exist, so the reads below
        // do not race the asynchronous load.
        GlobalActivity main = loaded(Robolectric.buildActivity(GlobalActivity.class, signIn(account[0])).setup().get());
        // The first exam's subjects, the first one selected; the dashboard the sign-in asked for.
        List<String> subjects = new ArrayList<>();
        for (Subject subject : main.exam.getSubjects()) {
            subjects.add(subject.getDisplayName());
        }
        assertEquals("[Fundamentals of Accounting, Mercantile Law]", subjects.toString());
        assertEquals("Fundamentals of Accounting", main.selectedSubject.getDisplayName());
        assertTrue(content(main) instanceof ContinueWatchingFragment);

        RecyclerView menu = (RecyclerView) main.findViewById(R.id.drawer_list);
        // Empty strings stand for rows with no visible text, as text() produces for invisible
        // views.
        assertEquals("[, Dashboard, Study, Pricing Plans, Resources, My Doubts, , Downloads, Feedback, Settings]",
                labels(menu).toString());
        opens(main, menu, "Pricing Plans", PricingPlansFragment.class);
        opens(main, menu, "Downloads", DownloadedClassroomFragment.class);
        // Back returns to the screen the main screen opened on, and the app stays.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        waitFor("the first screen again", () -> content(main) instanceof ContinueWatchingFragment);
        opens(main, menu, "Dashboard", ContinueWatchingFragment.class);
        opens(main, menu, "Resources", ArticleWebActivity.class);
        opens(main, menu, "My Doubts", ConversationActivity.class);
        opens(main, menu, "Feedback", FeedbackActivity.class);
        opens(main, menu, "Settings", SettingsActivityNew.class);
        // Study opens the exam's subject list beside the drawer.
        tap(menu, "Study");
        final GlobalActivity shown = main;
        waitFor("the subject list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment list = shown.getSupportFragmentManager().findFragmentById(R.id.subject_list_container);
                return list instanceof SubjectListFragment && list.getView() != null;
            }
        });
        Fragment subjectList = main.getSupportFragmentManager().findFragmentById(R.id.subject_list_container);
        RecyclerView subjectRows = (RecyclerView) subjectList.getView().findViewById(R.id.recycler_view);
        // The labels are passed as the failure message, so a miss shows what the list held.
        assertTrue(labels(subjectRows).toString(), labels(subjectRows).toString().contains("Mercantile Law"));

        // The header's arrow shows the user's list: the attempts, then the account's items.
        assertEquals("June 2026", ((TextView) main.findViewById(R.id.current_attempt)).getText().toString());
        main.findViewById(R.id.change_view_layout).performClick();
        RecyclerView user = (RecyclerView) main.findViewById(R.id.user_details_list);
        assertEquals(View.VISIBLE, user.getVisibility());
        assertEquals("[, June 2026, , Add Exam, Edit Profile, Sign Out]", labels(user).toString());
        Intent addExam = opens(main, user, "Add Exam", ExamEnrollmentActivity.class);
        // The default true makes a missing showCity extra fail; the add-exam screen must be told
        // false.
        assertFalse(addExam.getBooleanExtra("showCity", true));
        assertEquals("June 2026", opens(main, user, "Edit Profile", ProfileActivity.class).getStringExtra("selectedAttempt"));
        tap(user, "Sign Out");
        // The question text is read only after the dialog shows, since it appears asynchronously.
        assertEquals("Are you sure you want to sign out ?", signOutQuestion());
    }

    @Test
    public void withNoExamStoredTheMainScreenShowsNoEndlessLoading() throws Exception {
        Intent intent = signIn(newAccount(true)[0]);
        // commit() writes the preferences synchronously, so the activity created next sees no
        // stored exam.
        RuntimeEnvironment.getApplication().getSharedPreferences("selectedExamData", 0).edit().clear().commit();
        GlobalActivity main = Robolectric.buildActivity(GlobalActivity.class, intent).setup().get();
        // loadingDialog is private to BaseActivity, so it is read by reflection to check that the
        // dialog is not left showing.
        Field loading = BaseActivity.class.getDeclaredField("loadingDialog");
        loading.setAccessible(true);
        assertFalse(((ProgressDialog) loading.get(main)).isShowing());
    }

    @Test
    public void showFragmentExtraOpensTheOptionItNames() throws Exception {
        String[] account = newAccount(true);
        signIn(account[0]);
        // A screen of the main activity takes the default's place.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GlobalActivity.class).putExtra("showFragment", "Downloads");
        GlobalActivity main = loaded(Robolectric.buildActivity(GlobalActivity.class, intent).setup().get());
        // A fragment option replaces the default content.
        assertTrue(content(main) instanceof DownloadedClassroomFragment);
        // Another screen opens over the default one.
        intent = new Intent(RuntimeEnvironment.getApplication(), GlobalActivity.class).putExtra("showFragment", "Feedback");
        main = loaded(Robolectric.buildActivity(GlobalActivity.class, intent).setup().get());
        // An activity option is started, while the content frame keeps StudyFragment.
        assertEquals(FeedbackActivity.class.getName(), started(main).getComponent().getClassName());
        assertTrue(content(main) instanceof StudyFragment);
    }

    // ---------------------------------------------------------------- shared by the main screen's tests

    public static Fragment content(GlobalActivity main) {
        // Returns null until a fragment has been added to content_frame.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Waits until the main screen has its exam and shows its first screen. */
    public static GlobalActivity loaded(final GlobalActivity main) throws Exception {
        waitFor("the exam's subjects and the first screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions are needed: the exam arrives from the network and the fragment
                // from a transaction, in either order.
                return main.exam != null && content(main) != null;
            }
        });
        return main;
    }

    /** The next screen the activity starts, once it has. */
    public static Intent started(final android.app.Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor("a screen started by " + activity.getClass().getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = nextStarted(activity);
                // Intents whose class name ends in Service are passed over so a background service
                // is not taken for the next screen, and polling continues.
                return next[0] != null && !next[0].getComponent().getClassName().endsWith("Service");
            }
        });
        return next[0];
    }

    /** Taps the drawer item and waits for its screen: a fragment of the main screen or a started activity. */
    public static Intent opens(final GlobalActivity main, RecyclerView list, String item, final Class<?> screen) throws Exception {
        tap(list, item);
        // A Fragment class is checked in content_frame and yields null; any other class is
        // expected as a started activity, and its intent is returned for further checks.
        if (Fragment.class.isAssignableFrom(screen)) {
            waitFor(item + " showing " + screen.getSimpleName(), new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return screen.isInstance(content(main));
                }
            });
            return null;
        }
        Intent next = started(main);
        // The item label is the failure message, so a wrong target names the drawer row.
        assertEquals(item, screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The message of the sign-out dialog, once shown (it is shown from a worker thread). */
    public static String signOutQuestion() throws Exception {
        waitFor("the sign-out dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both a dialog and its showing state are required; an older dialog that has
                // closed does not count.
                return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    public static void layOut(RecyclerView list) {
        // A 1080 by 5000 exact size gives these short lists room to lay out every row as a child;
        // rows beyond 5000 pixels would not exist to label or tap.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        // Rows that move or appear (a group expanding) are where they end up.
        if (list.getItemAnimator() != null) {
            // Pending animations would leave rows at their old positions, so tap coordinates would
            // miss.
            list.getItemAnimator().endAnimations();
        }
    }

    /** The visible text of each row of a list, in order ("" for a row without text). */
    public static List<String> labels(RecyclerView list) {
        layOut(list);
        List<String> labels = new ArrayList<>();
        // Only attached children are read, which matches the rows laid out above.
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(text(list.getChildAt(i)));
        }
        return labels;
    }

    private static String text(View view) {
        // A non-visible view contributes "" and its children are not visited.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = text(((ViewGroup) view).getChildAt(i));
                // Non-empty child texts are joined by one space and empty ones are skipped, so
                // children "June 2026" and "" give "June 2026", and "A" and "B" give "A B".
                text.append(text.length() > 0 && !child.isEmpty() ? " " : "").append(child);
            }
        }
        return text.toString();
    }

    /** A finger's tap on the row of the list whose text starts with the label. */
    public static void tap(RecyclerView list, String label) {
        // A pause since the last tap, which would otherwise make this one the second of a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The first row whose text starts with the label wins, so a label that is a prefix of
            // an earlier row hits that row instead.
            if (text(row).startsWith(label)) {
                // Row bounds are relative to the list, so this centre is already in the
                // coordinates dispatchTouchEvent expects.
                float x = row.getLeft() + row.getWidth() / 2f;
                float y = row.getTop() + row.getHeight() / 2f;
                long now = SystemClock.uptimeMillis();
                // Down and up share one down time and point and come 20 ms apart, which the list
                // treats as a single tap.
                list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
                return;
            }
        }
        // Lists the rows actually present when no row matches.
        fail("no row " + label + " in " + labels(list));
    }
}
