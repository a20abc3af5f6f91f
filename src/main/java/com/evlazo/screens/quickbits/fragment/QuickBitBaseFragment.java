/*
 * Shows one day's quick-bit article in a ViewPager and lets the user change the day with arrow
 * buttons, horizontal swipes on the empty-state text, or a date picker. The fields selectedMonth
 * and selectedDay hold the shared selection, and each lookup turns them into a date key for
 * DbHandler. When no article is stored for that date, QuickBitUpdateService is started with the
 * date's UTC midnight and the empty layout is shown. Otto bus events, received only between
 * onResume and onPause, then load the article if it matches the selection. The pager switches
 * between a cached bit adapter and a freshly built question adapter, and a background task loads
 * bookmarked ids before notifying child pages.
 */
package com.evlazo.screens.quickbits.fragment;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;
import com.evlazo.R;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.QuickbitsArticleTable;
import com.evlazo.database.tables.QuickbitsBookmarkTable;
import com.evlazo.events.QuickBitsAddedEvent;
import com.evlazo.events.QuickBitsNotFound;
import com.evlazo.models.quickbits.Bit;
import com.evlazo.models.quickbits.Option;
import com.evlazo.models.quickbits.Question;
import com.evlazo.screens.classroom.contract.UpdateOnVisibleListener;
import com.evlazo.screens.quickbits.activity.BookmarkedQuickbitActivity;
import com.evlazo.screens.quickbits.adapter.DayListAdapter;
import com.evlazo.screens.quickbits.adapter.MonthListAdapter;
import com.evlazo.screens.quickbits.adapter.QuestionAdapter;
import com.evlazo.screens.quickbits.adapter.QuickBitPagerAdapter;
import com.evlazo.screens.quickbits.contract.AdapterChangable;
import com.evlazo.screens.quickbits.contract.DayUpdatable;
import com.evlazo.screens.quickbits.contract.LeftRightSwipable;
import com.evlazo.screens.quickbits.contract.MonthUpdatable;
import com.evlazo.screens.quickbits.service.QuickBitUpdateService;
import com.evlazo.utils.AppUtils;
import com.evlazo.utils.Constants;
import com.evlazo.utils.DateTimeUtil;
import com.evlazo.utils.MainApplication;
import com.evlazo.utils.TypeFaceSpan;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Acts as the callback target for its own adapters and child pages through the implemented
 * contracts. Months are zero-based like Calendar.MONTH, days are 1-based, and every date built
 * here takes the year from the current clock.
 */
public class QuickBitBaseFragment extends Fragment implements AdapterChangable, MonthUpdatable, DayUpdatable, LeftRightSwipable
{

	private static final String TAG= QuickBitBaseFragment.class.getSimpleName();
	private ViewPager viewPager;

	DayListAdapter dayListAdapter;
	MonthListAdapter monthListAdapter;

	private TextView tvPrev;
	private TextView tvNext;
	/**
	 * A value above zero makes getArticle load that article by id; the default -1 falls back to
	 * the selected date.
	 */
	public long articleId = -1;
	private TextView tvCurrentDate;
	Properties properties;

	private String examCategory;
	private String examId;
	private String examName;
	/**
	 * Stays null until the first BookMarkedIdFetcher finishes, and is replaced with a new set on
	 * each fetch.
	 */
	HashSet<Long> bookMarkQuickBitIds;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
		// called.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
	{
		inflater.inflate(R.menu.menu_quick_bit, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.view_bookmark:
				viewBookmarkedQuickBits();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void viewBookmarkedQuickBits()
	{
		Intent intent = new Intent(getActivity(), BookmarkedQuickbitActivity.class);
		getActivity().startActivity(intent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_qbits_base, container, false);

		LinearLayout layout = (LinearLayout) view.findViewById(R.id.ll_qbit_base_date);

		llMonthListParent = (LinearLayout) view.findViewById(R.id.ll_month_list_layout);
		llViewPagerParent = (LinearLayout) view.findViewById(R.id.ll_view_pager_parent);
		tvNotBitsForTheDay = (TextView) view.findViewById(R.id.tv_not_bits_for_day);
		llNoBitFragment = (LinearLayout) view.findViewById(R.id.ll_no_bit);

		// Swipes on the no-article message change the day, so the user can leave an empty date
		// without the arrows.
		tvNotBitsForTheDay.setOnTouchListener(new ActivitySwipeDetector(getActivity()));

		tvPrev = (TextView) view.findViewById(R.id.tv_prev);
		tvNext = (TextView) view.findViewById(R.id.tv_next);
		tvCurrentDate = (TextView) view.findViewById(R.id.tv_current_date);

		/**
		 * resolve the selected exam
		 */
		SharedPreferences settings = getActivity().getSharedPreferences("selectedExamData", Context.MODE_PRIVATE);
		// Each value falls back to an empty string when no exam has been saved under these keys.
		examCategory = settings.getString("selectedExamCategory", "");
		examName = settings.getString("selectedExam", "");
		examId = settings.getString("selectedExamId", "");

		// The cast assumes the host is an AppCompatActivity with a support action bar; any other
		// host throws here.
		setUpResourcesToolBar(((AppCompatActivity) getActivity()).getSupportActionBar());

		viewPager = (ViewPager) view.findViewById(R.id.pager);
		/**
		 * hiding the ll_month_list on touching outside.
		 */

		llMonthListParent.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				llMonthListParent.setVisibility(View.GONE);
			}
		});

		// Each page selection re-notifies the child pages through handlePageSelectionChangedTo.
		viewPager.addOnPageChangeListener(pageChangeListener);
		tvPrev.setText("<");
		tvNext.setText(">");

		tvPrev.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The previous-day arrow takes the same path as a left-to-right swipe, including
				// the 21 April stop in updateDay.
				onLeftToRightSwipe();
			}
		});
		tvNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The next-day arrow is checked against the current time in onRightToLeftSwipe
				// before the day changes.
				onRightToLeftSwipe();
			}
		});

		tvCurrentDate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showDatePickerDialog();
			}
		});


		/**
		 * set day and date .
		 */
		setupDateSelectors();

		/**
		 * Load the article into the view pager.
		 */

		getRecentArticle();
		// This runs after the pager has been set above, so the visibility notice sent once the ids
		// arrive reaches the pages just created.
		setupBookMarkQuikcBits();
		AppUtils.logEvent("quickbits open");
		return view;
	}


	/**
	 * Shared selection read by every lookup and label; set from today, from an article's date,
	 * from the picker or by day stepping.
	 */
	int selectedDay;
	int selectedMonth;

	/**
	 * Opens the picker at the selected month and day of the current year, limited to the range
	 * from 22 April of this year to the end of today. Any exception while building or showing the
	 * dialog is logged, and no dialog appears.
	 */
	private void showDatePickerDialog(){
		try {

			Calendar calendar = Calendar.getInstance();


			DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), dateSetListener,
					calendar.get(Calendar.YEAR), selectedMonth,
					selectedDay);

			// The maximum is the last second of today rather than the current instant, so today
			// stays selectable at any hour.
			calendar.set(Calendar.HOUR_OF_DAY, 23);
			calendar.set(Calendar.MINUTE, 59);
			calendar.set(Calendar.SECOND, 59);
			datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());

			// 22 April is the earliest selectable date.
			calendar.set(calendar.get(Calendar.YEAR), 3, 22, 0,0, 0);
			// Month index 3 is April because Calendar months are zero-based; the calendar was
			// already moved to the day's end for the maximum and is reused here.
			datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());

			datePickerDialog.show();
		}
		catch (Exception ex){
			AppUtils.log("DATE_PICKER", ex);
		}
	}

	/**
	 * The selection fields are written before the checks, so a rejected date still changes
	 * selectedMonth and selectedDay. A date is loaded only if it is not after now and falls after
	 * 21 April of the chosen year. Picking 21 April compares equal to the bound and is not loaded;
	 * 22 April is. The lookup then uses only month and day, not the picked year.
	 */
	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
							  int dayOfMonth) {

			Calendar currentDate = Calendar.getInstance();
			selectedDay = dayOfMonth;
			selectedMonth = monthOfYear;

			Calendar selectedDate = (Calendar) currentDate.clone();
			selectedDate.set(year, monthOfYear, dayOfMonth);

			// Both calendars come from one instant and carry the same time of day, so these
			// comparisons test the date alone.
			if (currentDate.compareTo(selectedDate) >= 0) {
				currentDate.set(year, 3, 21);
				if (currentDate.compareTo(selectedDate) < 0) {
					getArticleForCurrentDay();
					tvCurrentDate.setText(DateTimeUtil.getPublicationDateFromEpochSeconds(selectedDate.getTimeInMillis() / 1000, true));
				}
			}
		}
	};

	/**
	 * The thread-pool executor lets this task run beside other AsyncTasks instead of waiting in
	 * the default serial queue. It is called from both onCreateView and onResume, so the first
	 * display starts two fetches.
	 */
	private void setupBookMarkQuikcBits()
	{
		new BookMarkedIdFetcher().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The position passed is not used by handlePageSelectionChangedTo, so 0 simply means notify
	 * every page.
	 */
	private void updateFragments()
	{
		handlePageSelectionChangedTo(0);
	}

	/**
	 * Notify the child fragments that their view is visible.
	 */
	private void handlePageSelectionChangedTo(int position)
	{
		// The null check covers a manager that has no list of child fragments yet.
		final FragmentManager fragmentManager = getChildFragmentManager();
		final List<Fragment> fragments = fragmentManager.getFragments();
		if (fragments != null)
		{
			for (Fragment fragment : fragments)
			{
				// Every attached child fragment that implements the listener is notified, not only
				// the one at the selected position, so off-screen pages kept by the pager are
				// notified as well.
				if (fragment instanceof UpdateOnVisibleListener)
				{
					final UpdateOnVisibleListener updateOnVisibleListener = (UpdateOnVisibleListener) fragment;
					updateOnVisibleListener.onViewVisible();
				}
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Paired with the unregister in onPause, so bus events reach this fragment only while it
		// is resumed.
		MainApplication.BUS.register(this);
		// The root view must be focusable and focused for its key listener to receive the back
		// key.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new View.OnKeyListener()
		{

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				return onKeyPressedHandler(v, keyCode, event);
			}
		});
		// Bookmark ids are read again on every resume.
		setupBookMarkQuikcBits();
		setUpResourcesToolBar(((AppCompatActivity) getActivity()).getSupportActionBar());
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MainApplication.BUS.unregister(this);
	}

	private void setupDateSelectors()
	{
		// The initial selection is today in the device's default time zone.
		Calendar calendar = Calendar.getInstance();

		/**
		 * Setting the calendar for current day and month .
		 */

		selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
		selectedMonth = calendar.get(Calendar.MONTH);

		// Both adapters are created here, and updateMonth and updateMonthAndDay dereference them,
		// so this must run before any article sets the date.
		dayListAdapter = new DayListAdapter(getActivity(), selectedMonth, selectedDay, this);
		tvCurrentDate.setText(DateTimeUtil.getPublicationDateFromEpochSeconds(calendar.getTimeInMillis() / 1000, true));

		monthListAdapter = new MonthListAdapter(getActivity(), selectedMonth, this);
	}

	/**
	 * Builds an in-memory article with fixed sample content. The same Bit object is added five
	 * times, the same Question seven times and the same Option three times, so changing any one
	 * entry changes all of its copies.
	 */
	public QuickbitsArticleTable getArticleStub()
	{
		QuickbitsArticleTable articleTable = new QuickbitsArticleTable();

		articleTable.id = 1;
		articleTable.pubDate = new Date().getTime();
		articleTable.title = "what is data structure";

		articleTable.bits = new ArrayList<Bit>();

		Bit bit = new Bit();
		bit.image = "http://image.slidesharecdn.com/datastructures-130325001518-phpapp02/95/data-structures-4-638.jpg?cb=1364170589";
		bit.title = "what is data structures?";
		bit.detail = "In computer science, a data structure is a particular way of organizing data in a computer so that it can be used efficiently.[1][2] Data structures can implement one or more particular abstract data types (ADT), which specify the operations that can be performed on a data structure and the computational complexity of those operations. In comparison, a data structure is a concrete implementation of the specification provided by an ADT.";

		articleTable.bits.add(bit);
		articleTable.bits.add(bit);
		articleTable.bits.add(bit);
		articleTable.bits.add(bit);
		articleTable.bits.add(bit);

		Question question = new Question();
		question.title = "what is the new date suggested by Maharsatra Govt for IPL?";
		question.options = new ArrayList<Option>();

		Option option = new Option();
		option.option = "March 30";
		question.options.add(option);
		question.options.add(option);
		question.options.add(option);

		Option option1 = new Option();
		option1.option = "April 30";
		option1.correct = true;
		question.options.add(option1);

		articleTable.questions = new ArrayList<Question>();
		articleTable.questions.add(question);
		articleTable.questions.add(question);

		articleTable.questions.add(question);

		articleTable.questions.add(question);
		articleTable.questions.add(question);
		articleTable.questions.add(question);
		articleTable.questions.add(question);
		return articleTable;
	}

	public QuickbitsArticleTable getArticle()
	{
		// The date path has side effects: it may start the update service and it switches the
		// pager and the empty layout itself.
		return articleId > 0 ? getArticleFor(articleId) : getArticleForCurrentDay();
	}

	/**
	 * Requires setupDateSelectors to have run, because the date lookup reads the selection and
	 * setDateAsPerArticle updates the adapters. On the date path getArticleForCurrentDay has
	 * already installed an adapter; this installs a new one for the same article and syncs the
	 * date to it.
	 */
	public void getRecentArticle()
	{
		quickbitsArticleTable = getArticle();
		if (quickbitsArticleTable != null)
		{
			bitPagerAdapter = new QuickBitPagerAdapter(getChildFragmentManager(), quickbitsArticleTable, this);
			viewPager.setAdapter(bitPagerAdapter);

			// On the id path this moves the selection from today to the article's own publication
			// day.
			setDateAsPerArticle(quickbitsArticleTable);

			llNoBitFragment.setVisibility(View.GONE);
			llViewPagerParent.setVisibility(View.VISIBLE);
		}
		else
		{
			llNoBitFragment.setVisibility(View.VISIBLE);
			llViewPagerParent.setVisibility(View.GONE);
		}
	}

	/**
	 * pubDate is read as epoch milliseconds and split into month and day in the default time zone.
	 */
	private void setDateAsPerArticle(final QuickbitsArticleTable quickbitsArticleTable)
	{
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(quickbitsArticleTable.pubDate);
		updateMonthAndDay(calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Only page selection matters here; scrolling and state changes are ignored.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
	{
		@Override
		public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels)
		{

		}

		@Override
		public void onPageSelected(final int position)
		{
			handlePageSelectionChangedTo(position);
		}

		@Override
		public void onPageScrollStateChanged(final int state)
		{

		}
	};


	@Override
	public void onAttach(Context context)
	{

		super.onAttach(context);


	}

	/**
	 * The span covers the whole title, from 0 to its length. A null action bar would throw at
	 * setTitle.
	 */
	public void setUpResourcesToolBar(final ActionBar actionBar)
	{
		final SpannableString s = new SpannableString("QuickBits");
		s.setSpan(new TypeFaceSpan(Constants.FONT_FACTORY.getFont("fontRegular")), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		actionBar.setTitle(s);

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
	}


	/**
	 * Kept so the BIT_ADAPTER case can restore the bit pages after the question pages; replaced
	 * whenever a new article is shown.
	 */
	private QuickBitPagerAdapter bitPagerAdapter;

	@Override
	public void changeThePagerAdapter(int adpaterType)
	{
		switch (adpaterType)
		{
			case BIT_ADAPTER:
				/**
				 * call to this from question pager to Quickbits list
				 */

                /**
                 * Skip when no quick bit adapter has been created yet.
                 */
				if (bitPagerAdapter != null)
				{
					// Old page views are removed before the adapter swap so pages of the previous
					// adapter are not left in the pager.
					viewPager.removeAllViews();
					viewPager.setAdapter(bitPagerAdapter);
					bitPagerAdapter.notifyDataSetChanged();

					if(quickbitsArticleTable != null){
						final TreeMap<String, String> dataMap = new TreeMap<>();
						dataMap.put("title", quickbitsArticleTable.title);
						AppUtils.logEvent("quickBit displayed", dataMap);
					}

				}
				break;
			case QUESTION_ADPATER:
				// Needs a current article; with quickbitsArticleTable null this call throws,
				// unlike the bit case, which checks its adapter first.
				quickbitsArticleTable.resetQuestions();
				final QuestionAdapter quesAdapter = new QuestionAdapter(getChildFragmentManager(), quickbitsArticleTable, this);
				viewPager.removeAllViews();
				viewPager.setAdapter(quesAdapter);
				quesAdapter.notifyDataSetChanged();
				break;
			default:
				break;
		}
	}

	@Override
	public void updateMonth(int monthToUpdate)
	{
		/**
		 * Update the selectedMonth and set the days list for the month .
		 */


		this.selectedMonth = monthToUpdate;
		llMonthListParent.setVisibility(View.GONE);

		/**
		 * Update the RecyclerView to show the days .
		 */
		dayListAdapter.changeMonth(selectedMonth);
		dayListAdapter.changeDay(selectedDay);
		dayListAdapter.notifyDataSetChanged();

		/**
		 * Update the months list adapters selected month .
		 */
		monthListAdapter.changeMonth(selectedMonth);
		monthListAdapter.notifyDataSetChanged();
	}

	/**
	 * Builds the label from the current year with the selected month and day; a lenient Calendar
	 * rolls an out-of-range day into the next month. Dividing by 1000 gives the epoch seconds the
	 * formatter expects.
	 */
	private void updateCurrentDateString()
	{
		final Calendar calendar = Calendar.getInstance();
		calendar.set(calendar.get(Calendar.YEAR), selectedMonth, selectedDay);
		tvCurrentDate.setText(DateTimeUtil.getPublicationDateFromEpochSeconds(calendar.getTimeInMillis() / 1000, true));
	}

	/**
	 * Syncs the label and both adapters to a given date without loading an article, so it is safe
	 * to call while an article is being shown.
	 */
	public void updateMonthAndDay(final int month, final int day)
	{
		this.selectedMonth = month;
		this.selectedDay = day;

		updateCurrentDateString();

		/**
		 * Update the RecyclerView to show the days .
		 */
		dayListAdapter.changeMonth(selectedMonth);
		dayListAdapter.changeDay(selectedDay);
		dayListAdapter.notifyDataSetChanged();

		/**
		 * Update the months list adapters selected month .
		 */
		monthListAdapter.changeMonth(selectedMonth);
		monthListAdapter.notifyDataSetChanged();
	}


	/**
	 * Back on key-down closes the month list if it is open, otherwise it hands back to the
	 * activity. Back on key-up is consumed without action, and every other key returns false so
	 * normal handling continues.
	 */
	boolean onKeyPressedHandler(View v, int keyCode, KeyEvent event)
	{
		boolean isHandled = true;
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (llMonthListParent.getVisibility() == View.VISIBLE)
			{
				llMonthListParent.setVisibility(View.GONE);
			}
			else
			{
				getActivity().onBackPressed();
			}
		}
		else if (keyCode != KeyEvent.KEYCODE_BACK)
		{
			isHandled = false;
		}
		return isHandled;
	}


	/**
	 * Returns the stored article for the selected month and day, or null. On null it requests a
	 * download for the date's UTC midnight and shows the empty layout; the result then arrives
	 * through the bus handlers below.
	 */
	QuickbitsArticleTable getArticleForCurrentDay()
	{

		final QuickbitsArticleTable quickbitsArticleTable = getArticleFor(selectedMonth, selectedDay);
		if (quickbitsArticleTable == null)
		{
			final Intent intent = new Intent(getActivity(), QuickBitUpdateService.class);
			intent.putExtra("art_date", getArticleDownloadDateTime());
			getActivity().startService(intent);

			llNoBitFragment.setVisibility(View.VISIBLE);
			llViewPagerParent.setVisibility(View.GONE);
		}
		else
		{
			// The stored article and adapter are replaced before changeThePagerAdapter(BIT_ADAPTER), which
			// installs whatever bitPagerAdapter holds.
			QuickBitBaseFragment.this.quickbitsArticleTable = quickbitsArticleTable;
			bitPagerAdapter = new QuickBitPagerAdapter(getChildFragmentManager(), quickbitsArticleTable, this);

			changeThePagerAdapter(BIT_ADAPTER);
			llNoBitFragment.setVisibility(View.GONE);
			llViewPagerParent.setVisibility(View.VISIBLE);

		}
		return quickbitsArticleTable;
	}


	/**
	 * Steps the selection, wrapping across month ends. With March selected, a request for day 0
	 * gives February and its last day, 28 or 29 in the current year. With April selected, day 31
	 * exceeds 30 and gives 1 May. A request for 21 April returns early, so stepping back from 22
	 * April does nothing.
	 */
	@Override
	public void updateDay(int dayToUpdate)
	{

		Calendar day = Calendar.getInstance();
		// Day 1 is set before the month so that, on the 31st, moving to a shorter month does not
		// roll the calendar into the following month before its length is read.
		day.set(Calendar.DAY_OF_MONTH, 1);
		day.set(Calendar.MONTH, selectedMonth);
		// Length of the selected month in the current year, the upper bound for a plain day
		// change.
		final int MAX_DAYS = day.getActualMaximum(Calendar.DAY_OF_MONTH);

		/**
		 * do not move below the 21st April.
		 */

		if ((dayToUpdate == 21 && selectedMonth == Calendar.APRIL))
		{
			return;
		}

		if (dayToUpdate < 1)
		{
			selectedMonth = selectedMonth - 1;
			day.set(Calendar.MONTH, selectedMonth);
			final int actualMaximum = day
					.getActualMaximum(Calendar.DAY_OF_MONTH);
			selectedDay = actualMaximum;
		}
		else if (dayToUpdate > MAX_DAYS)
		{
			selectedMonth = selectedMonth + 1;
			day.set(Calendar.MONTH, selectedMonth);
			selectedDay = 1;
		}
		else
		{
			selectedDay = dayToUpdate;
		}

		/**
		 * Update the days value here.
		 */

		updateCurrentDateString();
		getArticleForCurrentDay();
	}

	/**
	 * DbHandler is started with the activity on first use, so lookups work even if nothing else
	 * has started it.
	 */
	private QuickbitsArticleTable getArticleFor(final long articleId)
	{
		if (!DbHandler.isStarted())
		{
			DbHandler.start(getActivity());
		}
		return DbHandler.getDbHandler().getRecentQuickBitArticleWith(articleId);
	}


	private QuickbitsArticleTable getArticleFor(final int selectedMonth, final int selectedDay)
	{
		if (!DbHandler.isStarted())
		{
			DbHandler.start(getActivity());
		}

		// The key comes from month and day only, so the same date in any year maps to the same
		// stored article.
		return DbHandler.getDbHandler().getArticleForDate(DateTimeUtil.getDateStr(selectedMonth, selectedDay));
	}


	/**
	 * The year comes from the current UTC date, which around New Year can differ from the local
	 * year. Example: month 3, day 22 gives midnight UTC on 22 April, returned in milliseconds.
	 */
	long getArticleDownloadDateTime()
	{
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.set(cal.get(Calendar.YEAR), selectedMonth, selectedDay, 0, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * The event date is split in the default time zone; only an event for the selected month and
	 * day replaces the shown article.
	 */
	@Subscribe
	public void onQuickBitsAddedEvent(QuickBitsAddedEvent quickBitsAddedEvent)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(quickBitsAddedEvent.quickbitDate);
		if (selectedMonth == cal.get(Calendar.MONTH) && selectedDay == cal.get(Calendar.DAY_OF_MONTH))
		{
			// Unlike getArticleFor, this assumes DbHandler has already been started.
			quickbitsArticleTable = DbHandler.getDbHandler().getRecentQuickBitArticleWith(quickBitsAddedEvent.quickBitArticleId);
			setQuickBitInPager(quickbitsArticleTable);
		}
	}

	/**
	 * Does not set quickbitsArticleTable; onQuickBitsAddedEvent assigns it before calling this.
	 */
	private void setQuickBitInPager(final QuickbitsArticleTable quickbitsArticleTable)
	{
		bitPagerAdapter = new QuickBitPagerAdapter(getChildFragmentManager(), quickbitsArticleTable, this);
		changeThePagerAdapter(BIT_ADAPTER);
		llNoBitFragment.setVisibility(View.GONE);
		llViewPagerParent.setVisibility(View.VISIBLE);
	}

	/**
	 * The database is queried again for the current selection whatever date the event carries. If
	 * an article is now found it is shown; otherwise the empty layout is shown only when the
	 * fragment is attached and the event matches the selected date.
	 */
	@Subscribe
	public void onQuickBitsNotFoundEvent(QuickBitsNotFound quickBitsNotFound)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(quickBitsNotFound.quickbitDate);
		QuickbitsArticleTable quickBit = getArticleFor(selectedMonth, selectedDay);

		if (quickBit == null)
		{
			if (isAdded())
			{
				if (selectedMonth == cal.get(Calendar.MONTH) && selectedDay == cal.get(Calendar.DAY_OF_MONTH))
				{
					llNoBitFragment.setVisibility(View.VISIBLE);
					llViewPagerParent.setVisibility(View.GONE);
				}
			}
		}
		else
		{
			setQuickBitInPager(quickBit);
		}
	}

	/**
	 * The article on screen, read by the bit-case analytics title and as the source for question
	 * pages.
	 */
	QuickbitsArticleTable quickbitsArticleTable;
	private LinearLayout llMonthListParent;
	private LinearLayout llViewPagerParent,llNoBitFragment;
	private TextView tvNotBitsForTheDay;


	/**
	 * Moves to the page after the given question index, and only while question pages are shown.
	 */
	public void changeQuestionfrom(int questionIndex)
	{
		if (viewPager.getAdapter() != null)
		{
			if (viewPager.getAdapter() instanceof QuestionAdapter)
			{
				viewPager.setCurrentItem(questionIndex + 1);
			}
		}
	}

	@Override
	public void onLeftToRightSwipe()
	{
		updateDay(selectedDay -1);
	}

	/**
	 * True when the day adapter exists and the day lies between 1 and its item count; the month
	 * argument does not affect the result.
	 */
	private boolean isDayValid(final int selectedDay, final int selectedMonth){
		return (dayListAdapter != null && (selectedDay > 0 && selectedDay <= dayListAdapter.getItemCount()));
	}

	@Override
	public void onRightToLeftSwipe()
	{
		final Calendar currentDate = Calendar.getInstance();
		final Calendar selecTedDate = (Calendar) currentDate.clone();

		// Calendar is lenient, so selectedDay + 1 past the month's end rolls into the next month.
		// Both instances carry the same current time of day, so the step is allowed only while the
		// next day is not after now.
		selecTedDate.set(selecTedDate.get(Calendar.YEAR), selectedMonth, selectedDay + 1);

		if (currentDate.compareTo(selecTedDate) >= 0){
			// Example: with today selected, the next day lies after now, the comparison is
			// negative and the selection stays.
			updateDay(selectedDay + 1);
		}
	}


	/**
	 * Pages in (0,1] fade and shrink while a negative translation holds them in place. At position
	 * 0.5 alpha is 0.5, scale is 0.75 + 0.25 × 0.5 = 0.875, and translation is minus half the
	 * width.
	 */
	public class DepthPageTransformer implements ViewPager.PageTransformer {
		private static final float MIN_SCALE = 0.75f;

		public void transformPage(View view, float position) {
			int pageWidth = view.getWidth();

			if (position < -1) { // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(0);

			} else if (position <= 0) { // [-1,0]
				// Use the default slide transition when moving to the left page
				view.setAlpha(1);
				view.setTranslationX(0);
				view.setScaleX(1);
				view.setScaleY(1);

			} else if (position <= 1) { // (0,1]
				// Fade the page out.
				view.setAlpha(1 - position);

				// Counteract the default slide transition
				view.setTranslationX(pageWidth * -position);

				// Scale the page down (between MIN_SCALE and 1)
				float scaleFactor = MIN_SCALE
						+ (1 - MIN_SCALE) * (1 - Math.abs(position));
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);

			} else { // (1,+Infinity]
				// This page is way off-screen to the right.
				view.setAlpha(0);
			}
		}
	}


	/**
	 * Pages within one width of the center shrink to at least 0.85 and fade with their scale. At
	 * position 0.1 scale is 0.9, and alpha is 0.5 + (0.05 / 0.15) × 0.5 ≈ 0.67; from 0.15 outward
	 * both stay at 0.85 and 0.5.
	 */
	public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
		private static final float MIN_SCALE = 0.85f;
		private static final float MIN_ALPHA = 0.5f;

		public void transformPage(View view, float position) {
			int pageWidth = view.getWidth();
			int pageHeight = view.getHeight();

			if (position < -1) { // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(0);

			} else if (position <= 1) { // [-1,1]
				// Modify the default slide transition to shrink the page as well
				float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
				float vertMargin = pageHeight * (1 - scaleFactor) / 2;
				float horzMargin = pageWidth * (1 - scaleFactor) / 2;
				if (position < 0) {
					view.setTranslationX(horzMargin - vertMargin / 2);
				} else {
					view.setTranslationX(-horzMargin + vertMargin / 2);
				}

				// Scale the page down (between MIN_SCALE and 1)
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);

				// Fade the page relative to its size.
				view.setAlpha(MIN_ALPHA +
						(scaleFactor - MIN_SCALE) /
								(1 - MIN_SCALE) * (1 - MIN_ALPHA));

			} else { // (1,+Infinity]
				// This page is way off-screen to the right.
				view.setAlpha(0);
			}
		}
	}

	/**
	 * Turns a touch on the view into day changes. The down position is stored, and on release a
	 * horizontal move beyond MIN_DISTANCE steps the day; vertical moves are only logged.
	 */
	public class ActivitySwipeDetector implements View.OnTouchListener {

		/**
		 * Measured in raw event pixels with a strict greater-than, so a 100-pixel move does not
		 * count.
		 */
		static final int MIN_DISTANCE = 100;
		private float downX, downY, upX, upY;

		private Context activity;

		public final void onRightToLeftSwipe(){
			QuickBitBaseFragment.this.onRightToLeftSwipe();
		}

		public void onLeftToRightSwipe(){
			QuickBitBaseFragment.this.onLeftToRightSwipe();
		}

		public void onTopToBottomSwipe(){
			Log.i("SwipeDetector", "onTopToBottomSwipe!");
		}

		public void onBottomToTopSwipe(){
			Log.i("SwipeDetector", "onBottomToTopSwipe!");
		}

		public ActivitySwipeDetector(Context activity){
			this.activity = activity;
		}

		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()){
				case MotionEvent.ACTION_DOWN: {
					downX = event.getX();
					downY = event.getY();
					// Returning true on down keeps the gesture with this listener, so the matching
					// up event arrives here.
					return true;
				}
				case MotionEvent.ACTION_UP: {
					upX = event.getX();
					upY = event.getY();

					// Example: down at x 300 and up at x 150 gives 150, over 100 and positive, so
					// the finger moved left and the next day is requested. Horizontal movement is
					// tested first and wins when both axes exceed the distance.
					float deltaX = downX - upX;
					float deltaY = downY - upY;

					// horizontal swipe detection
					if (Math.abs(deltaX) > MIN_DISTANCE){
						// left or right
						if(deltaX < 0) { this.onLeftToRightSwipe(); return true; }
						if(deltaX > 0) { this.onRightToLeftSwipe(); return true; }
					}
					else {
						Log.i("SwipeDetector", "Swipe was only " + Math.abs(deltaX) + " long, need at least " + MIN_DISTANCE);
					}

					// vertical swipe detection
					if (Math.abs(deltaY) > MIN_DISTANCE){
						// top or down
						if(deltaY < 0) { this.onTopToBottomSwipe(); return false; }
						if(deltaY > 0) { this.onBottomToTopSwipe(); return false; }
					}
					else {
						Log.i("SwipeDetector", "Swipe was only " + Math.abs(deltaY) + " long, need at least " + MIN_DISTANCE);
					}

					return false;
				}
			}
			return false;
		}

	}


	/**
	 * Reads all bookmark rows off the main thread and collects their ids into a set, so duplicate
	 * ids collapse. onPostExecute runs on the main thread, stores the set and notifies the child
	 * pages.
	 */
	class BookMarkedIdFetcher extends AsyncTask<Void, Integer, HashSet<Long>>
	{

		@Override
		protected HashSet<Long> doInBackground(final Void... params)
		{
			if (!DbHandler.isStarted())
			{
				DbHandler.start(getActivity());
			}

			final DbHandler dbHandler = DbHandler.getDbHandler();
			final List<QuickbitsBookmarkTable> bookmarkedArticles = dbHandler.getBookmarkedQuickBits();
			final HashSet<Long> bookmarkedIds = new HashSet<>();
			for (final QuickbitsBookmarkTable quickbitsBookmarkTable : bookmarkedArticles)
			{
				bookmarkedIds.add(quickbitsBookmarkTable.id);
			}
			return bookmarkedIds;
		}

		@Override
		protected void onPostExecute(final HashSet<Long> bookmarkedIds)
		{
			super.onPostExecute(bookmarkedIds);
			QuickBitBaseFragment.this.bookMarkQuickBitIds = bookmarkedIds;
			updateFragments();
		}
	}

}
