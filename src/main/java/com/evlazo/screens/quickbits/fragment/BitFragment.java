/*
 * Shows one bit (page) of a quickbits article: its image, title, HTML detail, an "n/total" counter
 * and a bookmark toggle. The factory stores the article, bit index and parent fragment in plain
 * fields. onCreateView inflates the layout, wires the share and bookmark buttons, and loads the
 * image once. resume() fills the text and bookmark icon, and runs on both onResume and
 * onViewVisible. Bookmark state lives in a shared id set held by the parent fragment, or else by a
 * BookmarkedArticle activity, and each change is also written to the database on a background
 * task. A touch listener on the root view turns horizontal swipes into calls on the parent
 * fragment.
 */
package com.evlazo.screens.quickbits.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.evlazo.R;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.QuickbitsArticleTable;
import com.evlazo.database.tables.QuickbitsBookmarkTable;
import com.evlazo.models.quickbits.Bit;
import com.evlazo.screens.classroom.contract.UpdateOnVisibleListener;
import com.evlazo.screens.quickbits.activity.BookmarkedArticle;
import com.evlazo.utils.UrlConstants;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Shows a single bit of a quickbits article.
 * Use the {@link BitFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BitFragment extends Fragment implements UpdateOnVisibleListener {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Article whose bits are paged through. While it is null, onCreateView loads no image, resume
     * sets no text, and share and bookmark do nothing.
     */
    QuickbitsArticleTable quickbitsArticleTable;
    /**
     * Zero-based index into quickbitsArticleTable.bits. It must be below bits.size(), or the get
     * calls in onCreateView and resume throw.
     */
    int bitIndex = 0;
    TextView tvTitle, tvDetail, tvBitNumber;
    ImageView imageView, ivBookmark, ivShare, ivStack;
    View vShade;
    /**
     * When this parent holds a non-null bookMarkQuickBitIds set, that set is used in preference to
     * the activity's set.
     */
    QuickBitBaseFragment quickBitBaseFragment;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public BitFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment
     *
     * @return A new instance of fragment BitFragment.
     */
    public static BitFragment newInstance(QuickbitsArticleTable quickbitsArticleTable, int position, QuickBitBaseFragment quickBitBaseFragment) {
        // The values are assigned to fields rather than put in an arguments Bundle. A copy rebuilt
        // by the system through the empty constructor starts with a null article and index 0, so
        // the null guards below leave its views empty.
        BitFragment fragment = new BitFragment();
        fragment.quickbitsArticleTable = quickbitsArticleTable;
        fragment.bitIndex = position;
        fragment.quickBitBaseFragment = quickBitBaseFragment;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // newInstance attaches no arguments, so this branch only runs when a caller supplies a
        // Bundle itself.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_qbits, container, false);

        // The whole root view detects swipes. The detector returns true on ACTION_DOWN, which is
        // what lets the matching ACTION_UP reach it.
        view.setOnTouchListener(new ActivitySwipeDetector(getActivity()));

        imageView = (ImageView) view.findViewById(R.id.iv_bit);
        vShade = view.findViewById(R.id.v_shade);
        tvTitle = (TextView) view.findViewById(R.id.tv_bit_title);
        tvDetail = (TextView) view.findViewById(R.id.tv_bit_detail);
        tvBitNumber = (TextView) view.findViewById(R.id.tv_bit_num);

        ivBookmark = (ImageView) view.findViewById(R.id.iv_bit_bookmark);
        ivShare = (ImageView) view.findViewById(R.id.iv_bit_share);
        ivStack = (ImageView) view.findViewById(R.id.iv_bit_stack);

        ivBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bookmarkQuickBits();
            }
        });

        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTheArticle();
            }
        });

        // Set the image of this bit.
        if (quickbitsArticleTable != null && quickbitsArticleTable.bits != null) {
            // The image is set only here, once per view creation, while the text fields are
            // refreshed in resume().
            Bit bit = quickbitsArticleTable.bits.get(bitIndex);

            setArticleImage(imageView, bit);
        }

        return view;
    }

    private void shareTheArticle() {
        if (quickbitsArticleTable == null)
            return;
        // Builds plain text from every bit in the article, not just this one. Each bit adds its
        // title, a newline, its detail HTML reduced to body text by Jsoup, and a newline; a credit
        // line goes last. For example, two bits give "T1\nD1\nT2\nD2\n" followed by the credit.
        StringBuilder stringBuilder = new StringBuilder();
        for (Bit bit : quickbitsArticleTable.bits) {
            stringBuilder.append(bit.title);
            stringBuilder.append('\n');

            Document doc = Jsoup.parse(bit.detail);
            stringBuilder.append(doc.body().text());
            stringBuilder.append('\n');
        }

        stringBuilder.append("by www.tutorsite.example");

        // Sends the text through the system chooser, with the article title as the subject.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, stringBuilder.toString());
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, quickbitsArticleTable.title);
        startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    private void bookmarkQuickBits() {
        if (quickbitsArticleTable == null)
            return;
        // The bookmark applies to the whole article id, so every bit of one article shares a
        // single state. The in-memory set and the icon change at once, while the database write
        // runs asynchronously on the thread pool.
        if (quickBitBaseFragment != null && quickBitBaseFragment.bookMarkQuickBitIds != null) {
            if (quickBitBaseFragment.bookMarkQuickBitIds.contains(quickbitsArticleTable.id)) {
                quickBitBaseFragment.bookMarkQuickBitIds.remove(quickbitsArticleTable.id);
                new BookmarkArticleTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, quickbitsArticleTable);
                ivBookmark.setImageResource(R.mipmap.ic_bookmark_border_black_24dp);
            } else {
                quickBitBaseFragment.bookMarkQuickBitIds.add(quickbitsArticleTable.id);
                new BookmarkArticleTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, quickbitsArticleTable);
                ivBookmark.setImageResource(R.mipmap.ic_bookmark_black_24dp);
            }
        } else if (isAdded() && getActivity() instanceof BookmarkedArticle) {
            BookmarkedArticle bookmarkedArticle = ((BookmarkedArticle) getActivity());

            if (bookmarkedArticle.bookMarkQuickBitIds.contains(quickbitsArticleTable.id)) {
                bookmarkedArticle.bookMarkQuickBitIds.remove(quickbitsArticleTable.id);
                new BookmarkArticleTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, quickbitsArticleTable);
                ivBookmark.setImageResource(R.mipmap.ic_bookmark_border_black_24dp);
            } else {
                bookmarkedArticle.bookMarkQuickBitIds.add(quickbitsArticleTable.id);
                new BookmarkArticleTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, quickbitsArticleTable);
                ivBookmark.setImageResource(R.mipmap.ic_bookmark_black_24dp);
            }
        }
    }

    @Override
    public void onViewVisible() {
        // Repeats the same refresh as onResume when the page is reported visible, so a bookmark
        // toggled on a sibling page of the same article shows up here.
        resume();
    }

    @Override
    public void onResume() {
        super.onResume();

        resume();
    }

    private void resume() {
        if (quickbitsArticleTable != null && quickbitsArticleTable.bits != null) {
            Bit bit = quickbitsArticleTable.bits.get(bitIndex);

            tvTitle.setText(bit.title);
            tvDetail.setText(Html.fromHtml(bit.detail));

            // Shows a one-based position. For example, bitIndex 0 in a five-bit article gives
            // "1/5".
            String bitNumStr = String.format("%d/%d", bitIndex + 1, quickbitsArticleTable.bits.size());
            tvBitNumber.setText(bitNumStr);

            // Picks the id set using the same precedence as bookmarkQuickBits, so the icon matches
            // what a tap would toggle.
            if (quickBitBaseFragment != null && quickBitBaseFragment.bookMarkQuickBitIds != null) {
                if (quickBitBaseFragment.bookMarkQuickBitIds.contains(quickbitsArticleTable.id))
                    ivBookmark.setImageResource(R.mipmap.ic_bookmark_black_24dp);
                else
                    ivBookmark.setImageResource(R.mipmap.ic_bookmark_border_black_24dp);
            } else if (getActivity() instanceof BookmarkedArticle) {
                if (((BookmarkedArticle) getActivity()).bookMarkQuickBitIds.contains(quickbitsArticleTable.id))
                    ivBookmark.setImageResource(R.mipmap.ic_bookmark_black_24dp);
                else
                    ivBookmark.setImageResource(R.mipmap.ic_bookmark_border_black_24dp);
            }
        }
    }

    /**
     * Chooses the image source from bit.image. A value ending in "no_img" hides the image and the
     * shade. A value starting with "http" is used as is. Any other value is appended to the media
     * base after "/media/media/" is collapsed to "/media/", so "/media/media/a.png" becomes base +
     * "/media/a.png".
     */
    public void setArticleImage(ImageView articleImage, Bit bit) {
        if (isAdded()) {
            try {
                String imageUrl = "";

                if (bit.image != null && bit.image.endsWith("no_img")) {
                    imageView.setVisibility(View.GONE);
                    vShade.setVisibility(View.GONE);

                } else if (bit.image != null && bit.image.startsWith("http")) {
                    imageUrl = bit.image;
                } else
                    imageUrl = UrlConstants.QUICK_BITS_MEDIA_BASE + bit.image.replace("/media/media/", "/media/");

                // This second test decides between loading and hiding. A blank image string gets a
                // base-only URL above but is hidden here, and Picasso's fit() scales the picture
                // to the view's size.
                if (bit.image != null && !bit.image.trim().isEmpty() && !bit.image.trim().endsWith("no_img")) {
                    articleImage.setVisibility(View.VISIBLE);
                    Picasso.with(getActivity()).load(imageUrl).fit().into(articleImage);
                } else {
                    articleImage.setImageResource(R.color.white);
                    articleImage.setVisibility(View.GONE);
                }
            } catch (NullPointerException e) {
                articleImage.setImageResource(R.color.white);
                articleImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Forwards the uri to mListener only when one is set, and onDetach clears it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Classifies a gesture by comparing the ACTION_DOWN and ACTION_UP positions, with no velocity
     * check.
     */
    public class ActivitySwipeDetector implements View.OnTouchListener {

        private Context activity;
        /**
         * Threshold in view pixels, since MotionEvent.getX and getY report pixels. A move must
         * exceed it, not just equal it.
         */
        static final int MIN_DISTANCE = 180;
        private float downX, downY, upX, upY;

        public ActivitySwipeDetector(Context activity) {
            this.activity = activity;
        }

        public final void onRightToLeftSwipe() {

            // Forwards to the parent fragment, if there is one, to change the page. The log line
            // runs either way.
            if (quickBitBaseFragment != null)
                quickBitBaseFragment.onRightToLeftSwipe();

            Log.i("swipelog", "RightToLeftSwipe!");
        }

        public void onLeftToRightSwipe() {

            if (quickBitBaseFragment != null)
                quickBitBaseFragment.onLeftToRightSwipe();
            Log.i("swipelog", "LeftToRightSwipe!");
        }

        public void onTopToBottomSwipe() {
            Log.i("swipelog", "onTopToBottomSwipe!");
        }

        public void onBottomToTopSwipe() {
            Log.i("swipelog", "onBottomToTopSwipe!");
        }

        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    downX = event.getX();
                    downY = event.getY();
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    upX = event.getX();
                    upY = event.getY();

                    // Computed as down minus up, so a rightward finger move gives a negative
                    // deltaX. For example, down at 400 and up at 100 gives 300, which is above 180
                    // and counts as right-to-left.
                    float deltaX = downX - upX;
                    float deltaY = downY - upY;

                    // horizontal swipe detection
                    if (Math.abs(deltaX) > MIN_DISTANCE) {
                        // left or right
                        if (deltaX < 0) {
                            // A horizontal swipe is checked first and consumes the event. When
                            // both deltas pass the threshold, the vertical case is never reached.
                            this.onLeftToRightSwipe();
                            return true;
                        }
                        if (deltaX > 0) {
                            this.onRightToLeftSwipe();
                            return true;
                        }
                    } else {
                        Log.i("swipelog", "Swipe was only " + Math.abs(deltaX) + " long, need at least " + MIN_DISTANCE);
                    }

                    // vertical swipe detection
                    if (Math.abs(deltaY) > MIN_DISTANCE) {
                        // top or down
                        if (deltaY < 0) {
                            // Vertical swipes are only logged, and returning false leaves the
                            // event unconsumed.
                            this.onTopToBottomSwipe();
                            return false;
                        }
                        if (deltaY > 0) {
                            this.onBottomToTopSwipe();
                            return false;
                        }
                    } else {
                        Log.i("swipelog", "Swipe was only " + Math.abs(deltaX) + " long, need at least " + MIN_DISTANCE);
                    }
                    return false;
                }
            }
            // ACTION_MOVE, ACTION_CANCEL and every other action are left unconsumed.
            return false;
        }

    }

    /**
     * Runs one bookmark change off the main thread. toSave true inserts a bookmark row built from
     * the article, and false deletes rows by the article id.
     */
    class BookmarkArticleTask extends AsyncTask<QuickbitsArticleTable, Integer, Boolean> {
        boolean toSave;

        public BookmarkArticleTask(boolean toSave) {
            this.toSave = toSave;
        }

        @Override
        protected Boolean doInBackground(QuickbitsArticleTable... params) {

            // Starts the database singleton with the activity if no one has yet, so the task works
            // even when it is the first database user.
            if (!DbHandler.isStarted())
                DbHandler.start(getActivity());

            DbHandler dbHandler = DbHandler.getDbHandler();

            if (toSave)
                dbHandler.saveBookmarkQuickBits(new QuickbitsBookmarkTable(params[0]));
            else
                dbHandler.removeBookmarkQuickBitsWith(params[0].id);

            return null;
        }
    }
}
