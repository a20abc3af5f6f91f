/*
 * Drives the side drawer, which holds two expandable lists: a default menu and a user list built
 * from exam attempts. A header row swaps which of the two is visible. The host activity must be a
 * BaseActivity that also implements NavigationDrawerCallbacks; onCreate casts it to both, and
 * setUp, called once the view exists, attaches the drawer toggle and both adapters. Item-touch
 * listeners catch taps, read the tapped child's title and pass it to the callbacks. For the
 * default list, the handler also stores the tapped position in the adapter's static selected_item
 * and redraws.
 */
package com.evlazo.screens.sidebar.fragment;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.UiThread;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.analytics.SegmentIOUtils;
import com.evlazo.database.tables.SelectedAttempt;
import com.evlazo.interfeces.ChangeNavigationIconListener;
import com.evlazo.interfeces.ImageConvertedListener;
import com.evlazo.interfeces.NavigationDrawerCallbacks;
import com.evlazo.models.exam.Exam;
import com.evlazo.models.sidebar.MenuOptions;
import com.evlazo.models.sidebar.MenuOptionsMap;
import com.evlazo.models.sidebar.MenuParentItem;
import com.evlazo.screens.sidebar.activity.BaseActivity;
import com.evlazo.screens.sidebar.adapter.NavigationDrawerAdapter;
import com.evlazo.screens.sidebar.viewHolder.NavigationChildViewHolder;
import com.evlazo.utils.MainMenu;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment implements ImageConvertedListener, ChangeNavigationIconListener {


    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Assigned only in setUp; the tap handlers and the drawer toggle both use it.
     */
    private DrawerLayout mDrawerLayout;
    private RecyclerView defaultDrawerList;
    /**
     * After setUp this holds the user list's adapter, because the second assignment replaces the
     * first. For that reason, getAdapter and onNavigationChanged read the default list's adapter
     * from its RecyclerView instead.
     */
    private NavigationDrawerAdapter adapter;
    private RecyclerView userDetailDrawerList;
    private LinearLayout changeViewLayout;
    private CircleImageView profileImage;
    private TextView userNameView, currentAttempt;
    private ImageView imageView;
    /**
     * True while the default list is visible and the arrow points down; false while the user list
     * is shown.
     */
    private boolean isArrowDown = true;
    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;
    private RelativeLayout bgImage;
    /**
     * The same object as mCallbacks, kept under its BaseActivity type for showSubjectList,
     * invalidateOptionsMenu and the analytics category.
     */
    private BaseActivity baseActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If either cast fails, the exception is rethrown with this message.
        try {
            mCallbacks = (NavigationDrawerCallbacks) getActivity();
            baseActivity = (BaseActivity) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        // Each RecyclerView needs its own layout manager, because one instance cannot be attached
        // to two lists.
        LinearLayoutManager layoutManagerOne = new LinearLayoutManager(getActivity());
        layoutManagerOne.setOrientation(LinearLayoutManager.VERTICAL);

        LinearLayoutManager layoutManagerTwo = new LinearLayoutManager(getActivity());
        layoutManagerTwo.setOrientation(LinearLayoutManager.VERTICAL);

        defaultDrawerList = (RecyclerView) rootView.findViewById(R.id.drawer_list);
        userDetailDrawerList = (RecyclerView) rootView.findViewById(R.id.user_details_list);
        imageView = (ImageView) rootView.findViewById(R.id.arrow);
        currentAttempt = (TextView) rootView.findViewById(R.id.current_attempt);
        changeViewLayout = (LinearLayout) rootView.findViewById(R.id.change_view_layout);
        profileImage = (CircleImageView) rootView.findViewById(R.id.profile_image);
        userNameView = (TextView) rootView.findViewById(R.id.user_name);
        bgImage = (RelativeLayout) rootView.findViewById(R.id.navigationHeader);
        // Even an empty listener makes the header clickable, so taps on it are consumed there and
        // do not reach the views behind it.
        bgImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }
        );

        defaultDrawerList.setLayoutManager(layoutManagerOne);
        userDetailDrawerList.setLayoutManager(layoutManagerTwo);
        // The listeners are attached here, while the drawer they close is supplied later by setUp.
        setClickListenerForChangingLayout();

        setClickListenersForNavigationItems();

        // Records a screen view each time the drawer's view is created.
        SegmentIOUtils.sendScreenEvent(getActivity(),"Viewed Mob_LSB");

        return rootView;
    }


    private void setClickListenerForChangingLayout() {
        changeViewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SegmentIOUtils.sendScreenEvent(getActivity(),"Clicked on Dropdown");
                // Each click flips between the lists: from down it shows the user list and an up
                // arrow, and from up it restores the default list and a down arrow.
                if (isArrowDown) {
                    isArrowDown = false;
                    defaultDrawerList.setVisibility(View.GONE);
                    userDetailDrawerList.setVisibility(View.VISIBLE);
                    imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.mipmap.ic_arrow_drop_up_white_24dp));
                } else {
                    isArrowDown = true;
                    userDetailDrawerList.setVisibility(View.GONE);
                    defaultDrawerList.setVisibility(View.VISIBLE);
                    imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.mipmap.ic_arrow_drop_down_white_24dp));
                }
            }
        });
    }

    private void setClickListenersForNavigationItems() {
        // Because onSingleTapUp returns true, onTouchEvent reports true on the up event of a
        // single tap, so the handlers below act on taps and ignore drags and scrolls.
        final GestureDetector mGestureDetector = new GestureDetector(getActivity(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        return true;
                    }
                });

        defaultDrawerList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                                                     @Override
                                                     public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                                                         View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
                                                         if (child != null && mGestureDetector.onTouchEvent(motionEvent)) {
                                                             RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(child);
                                                             if (viewHolder instanceof NavigationChildViewHolder) {
                                                                 // The action is chosen by the row's visible title,
                                                                 // compared against the strings MenuOptionsMap gives
                                                                 // for each option.
                                                                 String currentTitle = ((NavigationChildViewHolder) viewHolder).getTextView().getText().toString();
                                                                 if (currentTitle.equals(MenuOptionsMap.getMenuString(MenuOptions.STUDY))) {
                                                                     // The study entry opens the subject list and does
                                                                     // not close the drawer here; every other title
                                                                     // closes the drawer and goes to the activity
                                                                     // callback.
                                                                     baseActivity.showSubjectList();
                                                                 } else {
                                                                     mDrawerLayout.closeDrawers();

                                                                     mCallbacks.onNavigationDrawerItemSelected(currentTitle);
                                                                 }
                                                                 // Resources and doubts entries leave the highlight
                                                                 // where it is; any other tap, study included, stores
                                                                 // the tapped position as selected_item.
                                                                 if (!(currentTitle.equals(MenuOptionsMap.getMenuString(MenuOptions.RESOURCES))
                                                                         || currentTitle.equals(MenuOptionsMap.getMenuString(MenuOptions.MAH_DOUBTS)))) {
                                                                     // getChildAdapterPosition gives the flat position
                                                                     // that counts parents and children, the same
                                                                     // numbering onBindChildViewHolder compares against;
                                                                     // for example, the first child under an expanded
                                                                     // parent at 0 is 1.
                                                                     NavigationDrawerAdapter.selected_item = recyclerView.getChildAdapterPosition(child);
                                                                     // Rebinding every row turns the old highlight
                                                                     // inactive and the new one active.
                                                                     recyclerView.getAdapter().notifyDataSetChanged();
                                                                 }


                                                             }
                                                         }

                                                         // Returning false never claims the gesture, so the
                                                         // rows themselves still receive the touch.
                                                         return false;
                                                     }

                                                     @Override
                                                     public void onTouchEvent(RecyclerView rv, MotionEvent e) {

                                                     }

                                                     @Override
                                                     public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

                                                     }
                                                 }

        );

        userDetailDrawerList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                                                        @Override
                                                        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                                                            View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
                                                            if (child != null && mGestureDetector.onTouchEvent(motionEvent)) {
                                                                // In the user list, every tap closes the drawer
                                                                // first, even one on a parent row. Only child rows
                                                                // trigger the callback, and the highlight does not
                                                                // change.
                                                                mDrawerLayout.closeDrawers();
                                                                RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(child);
                                                                if (viewHolder instanceof NavigationChildViewHolder) {
                                                                    String currentTitle = ((NavigationChildViewHolder) viewHolder).getTextView().getText().toString();
                                                                    mCallbacks.onNavigationDrawerItemSelected(currentTitle);
                                                                }
                                                            }

                                                            return false;
                                                        }

                                                        @Override
                                                        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

                                                        }

                                                        @Override
                                                        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

                                                        }
                                                    }

        );
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(
            DrawerLayout drawerLayout,
            Toolbar toolbar,
            final List<SelectedAttempt> examAttempts, String selectedExamAttempt, String selectedName, Exam selectedExam) {

        // Must run after onCreateView, because it writes to the views found there.
        mDrawerLayout = drawerLayout;

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        mDrawerToggle = new ActionBarDrawerToggle(
                baseActivity,                    /* host Activity */
                mDrawerLayout,                    /* DrawerLayout object */
                toolbar,
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // isAdded keeps these callbacks from touching the activity once the fragment is
                // detached.
                if (isAdded())
                    baseActivity.invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (isAdded()) {
                    baseActivity.invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
                    if (baseActivity != null && baseActivity instanceof BaseActivity) {
                       BaseActivity baseActivity=(BaseActivity)NavigationDrawerFragment.this.baseActivity;
                       // Opening the drawer sends a click-menu analytics event under the category
                       // the activity reports for its current fragment.
                       SegmentIOUtils.sendClickEvent(baseActivity,baseActivity.getCategoryFromCurrentFragment(),"click-menu",null);
                    }
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Forwarding 0 instead of slideOffset keeps the toggle's icon in its closed state
                // while the drawer moves.
                super.onDrawerSlide(drawerView, 0);
            }

        };

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // syncState runs from a posted message, after the activity's state has been
                // restored, so the icon matches whether the drawer is open.
                mDrawerToggle.syncState();
            }
        });

        // Registers the toggle so that it receives the open, close and slide events overridden
        // above.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        userNameView.setText(selectedName);
        currentAttempt.setText(selectedExamAttempt);

        // MainMenu builds both lists; only the user list depends on examAttempts.
        List<MenuParentItem> mydrawerList = MainMenu.loadDefaultData(baseActivity);
        List<MenuParentItem> mydrawerUserList = MainMenu.loadUserData(baseActivity, examAttempts);

        // Only this adapter is built with isDefaultList set to true, so only the default list
        // shows the selected_item highlight.
        adapter = new NavigationDrawerAdapter(baseActivity.getBaseContext(), mydrawerList,true);

        adapter.notifyDataSetChanged();
        defaultDrawerList.setAdapter(adapter);

        adapter = new NavigationDrawerAdapter(baseActivity.getBaseContext(), mydrawerUserList,false);
        adapter.notifyDataSetChanged();
        userDetailDrawerList.setAdapter(adapter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button press that opens or closes the drawer; all other
        // items go to the superclass.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle action buttons
        return super.onOptionsItemSelected(item);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the activity reference once the fragment is destroyed.
        mCallbacks = null;
    }

    @Override
    public void onImageConvertedToBitmap(Bitmap bitmap) {
        // Receives the profile bitmap through ImageConvertedListener and needs profileImage to
        // have been found in onCreateView.
        profileImage.setImageBitmap(bitmap);
    }

    @Override
    @UiThread
    public void onNavigationChanged(String currentTitle) {

        // Whatever title is passed, the highlight returns to position 1 and the default list
        // redraws.
        NavigationDrawerAdapter.selected_item = 1;
        NavigationDrawerAdapter adapter = (NavigationDrawerAdapter) defaultDrawerList.getAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Null until setUp runs.
     */
    public ActionBarDrawerToggle getmDrawerToggle() {
        return mDrawerToggle;
    }

    /**
     * Returns the default list's adapter, not the adapter field.
     */
    public NavigationDrawerAdapter getAdapter() {
        return (NavigationDrawerAdapter) defaultDrawerList.getAdapter();
    }

}
