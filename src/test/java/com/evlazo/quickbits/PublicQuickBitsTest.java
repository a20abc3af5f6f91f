/*
 * Robolectric tests walk the app's quick-bits screens end to end and check what a visitor sees,
 * from the day's pages through the quiz, sharing and bookmarks. Each test starts at StartActivity
 * and builds every later screen from the intent the previous one started, so navigation is checked
 * as it goes. openQuickBits fills the shared fields activity and base, and pager, page,
 * waitForPage and tapDay read them, so it must run before those helpers. The download service
 * never runs by itself: runUpdateService takes its queued intent and drives it until it stops.
 * Loading and storing finish later, so most checks poll through the inherited waitFor.
 */
package com.evlazo.quickbits;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlazo.AppTest;
import com.evlazo.R;
import com.evlazo.database.DbHandler;
import com.evlazo.screens.prelogin.activity.MainActivity;
import com.evlazo.screens.prelogin.activity.StartActivity;
import com.evlazo.screens.quickbits.activity.BookmarkedArticle;
import com.evlazo.screens.quickbits.activity.BookmarkedQuickbitActivity;
import com.evlazo.screens.quickbits.activity.PublicExamSelectionctivity;
import com.evlazo.screens.quickbits.activity.PublicQuickbitActivity;
import com.evlazo.screens.quickbits.service.QuickBitUpdateService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Quick bits as a visitor sees them: from the start screen's "quick bits" through the exam choice
 * to the day's pages, their quiz, sharing and bookmarks.
 */
public class PublicQuickBitsTest extends AppTest {

    /**
     * The quick-bits screen opened last; nextStarted and the menu click in openBookmark read the
     * intents and menu of this instance.
     */
    private PublicQuickbitActivity activity;
    /**
     * Root view of the fragment in fl_content_frame; the day label, the arrows and the pager are
     * all looked up under it, so it must be reset whenever activity is replaced.
     */
    private View base;

    /** The service's "running" flag is process state; a real process would start without it. */
    @Before
    public void serviceNotRunning() {
        QuickBitUpdateService.IS_RUNNING = false;
    }

    @Test
    public void todaysBitsDownloadAndTheDaysCanBeChanged() throws Exception {
        // The screen's days have no year: they run from 22 April of the current year to today.
        Calendar earliest = Calendar.getInstance();
        // The date picker later goes three days back, so that day must fall in the current year
        // and after 21 April; otherwise the test is skipped rather than failed.
        earliest.add(Calendar.DAY_OF_MONTH, -3);
        assumeTrue(earliest.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)
                && earliest.get(Calendar.DAY_OF_YEAR) > new GregorianCalendar(earliest.get(Calendar.YEAR), Calendar.APRIL, 21).get(Calendar.DAY_OF_YEAR));
        openQuickBits();
        assertEquals("Today", text(base, R.id.tv_current_date));
        // Three bits ("1/3" below) plus one last page holding the Take Quiz Now button, which the
        // quiz test reaches at index 3.
        assertEquals(4, pager().getAdapter().getCount());
        assertNotNull(page(R.id.tv_bit_title, "What depreciation is"));
        // tv_bit_num shows the bit's position over the count of bits, excluding the quiz page.
        assertEquals("1/3", text(page(R.id.tv_bit_title, "What depreciation is"), R.id.tv_bit_num));
        // The markup of a bit's detail is shown, not printed.
        assertEquals("Depreciation spreads the cost of a fixed asset over its useful life.",
                text(page(R.id.tv_bit_title, "What depreciation is"), R.id.tv_bit_detail).trim());

        // Yesterday came with today's download.
        tapDay(R.id.tv_prev);
        assertEquals("Yesterday", text(base, R.id.tv_current_date));
        waitForPage(R.id.tv_bit_title, "Why reconcile");
        // No service is run here, so yesterday's page must come from stored data; assertNoDownload
        // empties the started-service queue and fails if the download was asked for again.
        assertNoDownload();

        // The day before has no bits: asked for, and the empty screen stays.
        tapDay(R.id.tv_prev);
        assertEquals("2 days ago", text(base, R.id.tv_current_date));
        // An empty day queues a download request; runUpdateService fails if none was started, then
        // lets it finish with nothing found.
        runUpdateService();
        // The no-bits layout and the pager's parent swap visibility, so only one of them shows at
        // a time.
        assertEquals(View.VISIBLE, base.findViewById(R.id.ll_no_bit).getVisibility());
        assertEquals(View.GONE, base.findViewById(R.id.ll_view_pager_parent).getVisibility());

        // A swipe to the left on the message goes a day on.
        View message = base.findViewById(R.id.tv_not_bits_for_day);
        // Both events share one down time; the finger lands at x 300 and lifts at x 100 a hundred
        // milliseconds later on the same row, a 200-pixel move to the left.
        long time = SystemClock.uptimeMillis();
        message.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 300, 50, 0));
        message.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 100, 50, 0));
        // One day on from "2 days ago" is yesterday, whose first bit has this title.
        waitForPage(R.id.tv_bit_title, "Why reconcile");
        assertEquals(View.GONE, base.findViewById(R.id.ll_no_bit).getVisibility());

        // The date picker goes to three days ago.
        base.findViewById(R.id.tv_current_date).performClick();
        // The tap on the date label has just opened this dialog, so the latest one recorded is the
        // picker.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -3);
        // Calendar months are counted from zero, as the picker's are, so the month passes straight
        // through.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Again no service is run, so three days ago's bits must already have been stored by the
        // first download.
        waitForPage(R.id.tv_bit_title, "Offer");
        assertEquals("3 days ago", text(base, R.id.tv_current_date));

        // No step past today.
        tapDay(R.id.tv_next);
        // Forward from three days ago: the empty day, then yesterday, then today, and a fourth tap
        // leaves the label on Today.
        waitFor("the empty day", () -> base.findViewById(R.id.ll_no_bit).getVisibility() == View.VISIBLE);
        tapDay(R.id.tv_next);
        waitForPage(R.id.tv_bit_title, "Why reconcile");
        tapDay(R.id.tv_next);
        waitForPage(R.id.tv_bit_title, "What depreciation is");
        tapDay(R.id.tv_next);
        assertEquals("Today", text(base, R.id.tv_current_date));
    }

    @Test
    public void theQuizMarksAnswersScoresAndCanBeRetakenOrReread() throws Exception {
        openQuickBits();
        // Index 3 is the page after the three bits.
        pager().setCurrentItem(3);
        // The finish button turns the pager into the quiz: one page per question followed by a
        // score page.
        waitForPage(R.id.bt_finish, "Take Quiz Now").findViewById(R.id.bt_finish).performClick();

        View first = waitForPage(R.id.tv_qbit_question_num, "1/2");
        assertEquals("Which method charges the same amount every year?", text(first, R.id.tv_qbit_question_title));
        // Four options are lettered A to D; the next question's two stand alone.
        assertEquals("D) Sinking fund method", text(first, R.id.tv_qbit_option4));
        // Option 1 is the right answer here, so its background turns green and its icon shows
        // while the other icons stay hidden.
        first.findViewById(R.id.tv_qbit_option1).performClick();
        assertMarked(first, R.id.tv_qbit_option1, R.id.iv_opt1, R.color.green);
        assertEquals(View.INVISIBLE, first.findViewById(R.id.iv_opt2).getVisibility());

        // The next question comes on its own after a moment.
        waitFor("the second question", () -> pager().getCurrentItem() == 1);
        View second = page(R.id.tv_qbit_question_num, "2/2");
        // With only two options, the third and fourth option views are hidden entirely.
        assertEquals(View.GONE, second.findViewById(R.id.tv_qbit_option3).getVisibility());
        second.findViewById(R.id.tv_qbit_option1).performClick();
        // A wrong choice turns red and the right one is revealed in green beside it.
        assertMarked(second, R.id.tv_qbit_option1, R.id.iv_opt1, R.color.red);
        assertMarked(second, R.id.tv_qbit_option2, R.id.iv_opt2, R.color.green);
        // A second tap changes nothing.
        second.findViewById(R.id.tv_qbit_option2).performClick();
        // The answer is locked after the first tap, so the chosen option keeps its red mark.
        assertMarked(second, R.id.tv_qbit_option1, R.id.iv_opt1, R.color.red);

        // After two questions the score page sits at index 2.
        waitFor("the score", () -> pager().getCurrentItem() == 2);
        View score = page(R.id.bt_take_quiz_again, "Retake Quiz");
        assertEquals("Total Questions: 2", text(score, R.id.tv_bit_title));
        assertEquals("1", text(score, R.id.tv_qbit_correct_num));
        assertEquals("1", text(score, R.id.tv_qbit_wrong_num));
        assertEquals("0", text(score, R.id.tv_qbit_skip_num));
        // One right out of two questions gives 50; with none right, as below, it gives 0.
        assertEquals("50", text(score, R.id.tv_qbit_accuracy_num));
        // At this score the mood image is the sad one, compared by the resource id the drawable
        // was loaded from.
        assertEquals(R.mipmap.sad, shadowOf(((ImageView) score.findViewById(R.id.iv_bit_mood)).getDrawable()).getCreatedFromResId());

        // Retake starts over with no answers.
        score.findViewById(R.id.bt_take_quiz_again).performClick();
        View again = waitForPage(R.id.tv_qbit_question_num, "1/2");
        assertEquals(0, pager().getCurrentItem());
        // Answers are cleared, so no mark icon shows on the first question.
        assertEquals(View.INVISIBLE, again.findViewById(R.id.iv_opt1).getVisibility());

        // Straight to the score: both skipped.
        pager().setCurrentItem(2);
        score = waitForPage(R.id.bt_take_quiz_again, "Retake Quiz");
        // The skip count is filled in after the page appears, so the wait is on the count's text
        // itself rather than on the page.
        waitFor("the skipped count", () -> "2".equals(text(page(R.id.bt_take_quiz_again, "Retake Quiz"), R.id.tv_qbit_skip_num)));
        assertEquals("0", text(score, R.id.tv_qbit_accuracy_num));

        score.findViewById(R.id.bt_view_bit_again).performClick();
        waitForPage(R.id.tv_bit_title, "What depreciation is");
        // Reading again returns the pager to the three bits plus the quiz page.
        assertEquals(4, pager().getAdapter().getCount());
    }

    @Test
    public void aBitIsSharedAsPlainText() throws Exception {
        openQuickBits();
        page(R.id.tv_bit_title, "What depreciation is").findViewById(R.id.iv_bit_share).performClick();
        // The share button starts a chooser that wraps the send intent in its EXTRA_INTENT.
        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Today's bits: depreciation", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text puts the title, the detail and each heading with its explanation on separate
        // lines, and ends with the site line.
        assertEquals("What depreciation is\n"
                        + "Depreciation spreads the cost of a fixed asset over its useful life.\n"
                        + "Straight line method\n"
                        + "The same amount is charged every year: (cost - residual value) / useful life.\n"
                        + "Written down value method\n"
                        + "A fixed rate is applied to the opening book value, so the charge falls every year.\n"
                        + "by www.tutorsite.example",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aSecondVisitShowsTheStoredBitsOfTheChosenExam() throws Exception {
        openQuickBits();
        // The earlier download and exam choice are kept, so this second path from the start screen
        // goes straight to the bits without the exam selection screen; open fails if any other
        // screen is started.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(start)).setup().get();
        main.findViewById(R.id.tv_quick_bits).performClick();
        activity = open(PublicQuickbitActivity.class, nextStarted(main));
        // base must follow the new activity, since page and pager read through it.
        base = activity.getSupportFragmentManager().findFragmentById(R.id.fl_content_frame).getView();
        waitForPage(R.id.tv_bit_title, "What depreciation is");
        // The stored bits show without a new download being queued.
        assertNoDownload();
    }

    @Test
    public void aBookmarkedBitIsListedOpenedAndRemoved() throws Exception {
        BookmarkedArticle bookmarked = openBookmark();
        View first = page((ViewPager) bookmarked.findViewById(R.id.pager), R.id.tv_bit_title, "What depreciation is");
        // The filled bookmark icon marks a bookmarked bit.
        assertEquals(R.mipmap.ic_bookmark_black_24dp, iconOf(first, R.id.iv_bit_bookmark));

        first.findViewById(R.id.iv_bit_bookmark).performClick();
        assertEquals(R.mipmap.ic_bookmark_border_black_24dp, iconOf(first, R.id.iv_bit_bookmark));
        // The icon changes at once, but the row leaves the database only later, so that is polled.
        waitFor("the bookmark removed", () -> DbHandler.getDbHandler().getBookmarkedQuickBits().isEmpty());

        // A freshly built list screen reads the database again and shows its empty message.
        final BookmarkedQuickbitActivity empty = Robolectric.buildActivity(BookmarkedQuickbitActivity.class).setup().get();
        waitFor("the empty list", () -> empty.findViewById(R.id.tv_no_bitmarks).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aBookmarkedBitsQuizRunsOnItsOwnScreen() throws Exception {
        BookmarkedArticle bookmarked = openBookmark();
        final ViewPager pages = (ViewPager) bookmarked.findViewById(R.id.pager);
        pages.setCurrentItem(3);
        waitFor("the last bit", () -> page(pages, R.id.bt_finish, "Take Quiz Now") != null);
        page(pages, R.id.bt_finish, "Take Quiz Now").findViewById(R.id.bt_finish).performClick();
        waitFor("the first question", () -> page(pages, R.id.tv_qbit_question_num, "1/2") != null);
        View first = page(pages, R.id.tv_qbit_question_num, "1/2");
        // Option 2 is wrong for the first question, so it is marked red.
        first.findViewById(R.id.tv_qbit_option2).performClick();
        assertMarked(first, R.id.tv_qbit_option2, R.id.iv_opt2, R.color.red);
        waitFor("the second question", () -> pages.getCurrentItem() == 1);

        // Finish skips the rest.
        page(pages, R.id.tv_qbit_question_num, "2/2").findViewById(R.id.bt_qbit_qustion_finish).performClick();
        // Finish moves the pager to the score page at once, without waiting.
        assertEquals(2, pages.getCurrentItem());
        waitFor("the score", () -> page(pages, R.id.bt_take_quiz_again, "Retake Quiz") != null
                && "1".equals(text(page(pages, R.id.bt_take_quiz_again, "Retake Quiz"), R.id.tv_qbit_skip_num)));
        View score = page(pages, R.id.bt_take_quiz_again, "Retake Quiz");
        assertEquals("0", text(score, R.id.tv_qbit_correct_num));
        assertEquals("1", text(score, R.id.tv_qbit_wrong_num));

        score.findViewById(R.id.bt_view_bit_again).performClick();
        waitFor("the bits again", () -> page(pages, R.id.tv_bit_title, "What depreciation is") != null);
        assertEquals(4, pages.getAdapter().getCount());
    }

    @Test
    public void aBookmarkedBitTurnedOnItsLastPageOrOnItsScoreKeepsWorking() throws Exception {
        BookmarkedArticle bookmarked = openBookmark();
        final ViewPager pages = (ViewPager) bookmarked.findViewById(R.id.pager);
        pages.setCurrentItem(3);
        waitFor("the last bit", () -> page(pages, R.id.bt_finish, "Take Quiz Now") != null);
        // rotated recreates the screen, so the pager has to be looked up again from the new
        // instance.
        bookmarked = rotated(bookmarked);
        final ViewPager again = (ViewPager) bookmarked.findViewById(R.id.pager);
        waitFor("the last bit again", () -> page(again, R.id.bt_finish, "Take Quiz Now") != null);
        page(again, R.id.bt_finish, "Take Quiz Now").findViewById(R.id.bt_finish).performClick();
        waitFor("the first question", () -> page(again, R.id.tv_qbit_question_num, "1/2") != null);
        // Finish on the first question skips both and goes straight to the score.
        page(again, R.id.tv_qbit_question_num, "1/2").findViewById(R.id.bt_qbit_qustion_finish).performClick();
        waitFor("the score", () -> page(again, R.id.bt_take_quiz_again, "Retake Quiz") != null);
        // Turned on the score, beside the last question: the screen comes back on its bits.
        final ViewPager last = (ViewPager) rotated(bookmarked).findViewById(R.id.pager);
        waitFor("the bits once more", () -> page(last, R.id.bt_finish, "Take Quiz Now") != null);
    }

    /** Bookmarks today's first bit and opens it from the bookmarks list. */
    private BookmarkedArticle openBookmark() throws Exception {
        // Leaves activity and base on today's downloaded bits.
        openQuickBits();
        // The bookmarks are read when the screen opens.
        waitFor("the bookmarks read", () -> {
            // Each poll taps again until a tap shows the filled icon, then stops, so a tap that
            // lands before the bookmarks are read is simply retried without toggling the bookmark
            // back off.
            View page = page(R.id.tv_bit_title, "What depreciation is");
            page.findViewById(R.id.iv_bit_bookmark).performClick();
            return R.mipmap.ic_bookmark_black_24dp == iconOf(page, R.id.iv_bit_bookmark);
        });
        // Exactly one stored bookmark is expected, so a duplicate from a repeated tap would fail
        // here.
        waitFor("the bookmark stored", () -> DbHandler.getDbHandler().getBookmarkedQuickBits().size() == 1);

        // The menu item starts the bookmark list screen, which open checks before building it.
        shadowOf(activity).clickMenuItem(R.id.view_bookmark);
        final BookmarkedQuickbitActivity list = open(BookmarkedQuickbitActivity.class, nextStarted(activity));
        final RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler_view);
        waitFor("the bookmarks listed", () -> rows.getAdapter() != null);
        // The RecyclerView has no rows until it is measured and laid out; an exact 1080 by 1920
        // size gives room for the first row, so position 0 has a holder.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(0);
        assertNotNull("the bookmark's row is laid out", row);
        assertEquals("Today's bits: depreciation", text(row.itemView, R.id.tv_qbit_item_bookmark));

        row.itemView.performClick();
        // Tapping the row starts the screen that shows that bookmark's pages.
        BookmarkedArticle bookmarked = open(BookmarkedArticle.class, nextStarted(list));
        final ViewPager pages = (ViewPager) bookmarked.findViewById(R.id.pager);
        waitFor("the bookmarked bit's pages", () -> page(pages, R.id.tv_bit_title, "What depreciation is") != null);
        return bookmarked;
    }

    // ------------------------------------------------------------------ the way there

    /**
     * From the start screen: "quick bits", the first CA exam, and the day's download run by the
     * service that the screen starts.
     */
    private void openQuickBits() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(start)).setup().get();
        main.findViewById(R.id.tv_quick_bits).performClick();
        // Choosing quick bits on the main screen first leads to the exam selection screen.
        PublicExamSelectionctivity exams = Robolectric.buildActivity(PublicExamSelectionctivity.class, nextStarted(main)).setup().get();
        // This button picks the first exam and starts the quick-bits screen.
        exams.findViewById(R.id.button).performClick();
        activity = open(PublicQuickbitActivity.class, nextStarted(exams));
        base = activity.getSupportFragmentManager().findFragmentById(R.id.fl_content_frame).getView();
        // Before the download the day has nothing stored, so the no-bits layout shows.
        assertEquals(View.VISIBLE, base.findViewById(R.id.ll_no_bit).getVisibility());
        runUpdateService();
        waitForPage(R.id.tv_bit_title, "What depreciation is");
        assertEquals(View.GONE, base.findViewById(R.id.ll_no_bit).getVisibility());
    }

    /** Runs the quick bits download the screen asked for, until it stops itself. */
    private void runUpdateService() throws Exception {
        // Each call takes one intent off the queue of started services; others ahead of the
        // download's are skipped, and an empty queue fails the assertion.
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull("the download is started", intent);
        } while (!QuickBitUpdateService.class.getName().equals(intent.getComponent().getClassName()));
        final ServiceController<QuickBitUpdateService> service = Robolectric.buildService(QuickBitUpdateService.class, intent)
                .create().startCommand(0, 1);
        // Polls until the service calls stopSelf, meaning the download is done, then destroys it.
        waitFor("the download", () -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Checks that the intent names the expected screen before building it, so a wrong turn
        // fails here with both class names.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void assertNoDownload() {
        // Takes every queued start intent until the queue is empty; an empty queue passes, and
        // only a download service start fails.
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            assertNotEquals("nothing to download", QuickBitUpdateService.class.getName(), service.getComponent().getClassName());
        }
    }

    /** A day arrow tapped as a user would, some milliseconds after what came before (page ids carry the time). */
    private void tapDay(int arrow) {
        // Advances the main looper's clock by 50 ms and runs the tasks due within it, so each tap
        // gets its own time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        base.findViewById(arrow).performClick();
    }

    private ViewPager pager() {
        return (ViewPager) base.findViewById(R.id.pager);
    }

    private View page(int id, String text) {
        return page(pager(), id, text);
    }

    private View waitForPage(final int id, final String text) throws Exception {
        // The wait only reports whether the page exists, so it is looked up once more to return
        // it.
        waitFor("a page with " + text, () -> page(id, text) != null);
        return page(id, text);
    }

    /** The pager's page that shows the text in the view with the id, or null. */
    private static View page(ViewPager pager, int id, String text) {
        // Only pages the pager currently has as children are searched, so a page far from the
        // current item gives null until the pager moves near it.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View view = pager.getChildAt(i).findViewById(id);
            // The instanceof check also rejects the null returned when a page has no view with
            // this id.
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View parent, int id) {
        // The view must exist and be a TextView; otherwise the lookup throws.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int iconOf(View parent, int id) {
        // Robolectric's drawable shadow keeps the resource id the drawable came from, so icons are
        // compared with R.mipmap ids.
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void assertMarked(View page, int option, int icon, int color) {
        // The color id is resolved through resources, and the option's background must be a plain
        // ColorDrawable for the cast to hold.
        int expected = RuntimeEnvironment.getApplication().getColor(color);
        assertEquals(expected, ((android.graphics.drawable.ColorDrawable) page.findViewById(option).getBackground()).getColor());
        assertEquals(View.VISIBLE, page.findViewById(icon).getVisibility());
    }
}
