/*
 * Shows a swipeable pager of activity-type pages above a frame that holds either a sleep chart or
 * a standard charts child fragment, chosen through a day/week popup menu. On activity creation it
 * reads the user and starting type from its arguments, shows a progress dialog and starts loading.
 * When the current user's hasPebbleId() is true, sleep logs are fetched and parsed first, then
 * chart activity data is fetched and parsed with per-day sleep totals; otherwise only chart data
 * is fetched. After a successful parse the child fragments are added, the pager is filled and the
 * progress dialog closes, while any failure shows an error dialog whose button presses back. Both
 * child fragments report selection changes through one shared listener, which refreshes the ring
 * and value on the current pager page.
 */
package com.briratec.app.android.charts;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.customviews.ChartPopupMenu;
import com.briratec.app.android.customviews.RingCounterView;
import com.briratec.app.android.customviews.BriratecPager;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.android.fragments.UpdatableFragment;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.app.api.APIResponseParser;
import com.briratec.app.constants.ServerConstants;
import com.briratec.app.model.ActivityData;
import com.briratec.app.model.User;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.PeripheralUtil;
import com.briratec.app.util.WeightsAndMeasuresUtil;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartFragment extends Fragment implements UpdatableFragment, BriratecPager.BriratecPagerListener {
  public static final String FRAGMENT_TAG = "fragment_CHART";
  /**
   * Bundle key for the ordinal of the ChartActivityType to show first; getBundleForChart writes it
   * and onActivityCreated reads it, defaulting to STEP.
   */
  private static final String INTENT_TYPE = "chart_type";//the activity to display first

  /**
   * Grouped with at most one decimal digit, so 12345.67 is shown as "12,345.7"; twoDecimalFormater
   * keeps two digits and is used only for distance.
   */
  private final NumberFormat formatter = new DecimalFormat("###,###.#");
  private final NumberFormat twoDecimalFormater = new DecimalFormat("###,###.##");
  private ChartPagerAdapter chartPagerAdapter;
  private User me;
  /**
   * Both are set only when the chart response parses; chartRangeBest is created empty and filled
   * by the parser, then both are handed to the standard charts fragment through its bundle.
   */
  private ActivityData[] chartData;
  private ActivityData chartRangeBest;
  private BriratecProgressDialog dialog;
  private BriratecInfoDialog errorDialog;
  private ChartArrayAdapter.ChartActivityType currentType;
  private Bundle arguments;
  private ChartPopupMenu menu;
  private SleepChartFragment sleepChartFragment;
  private StandardChartsFragment standardChartsFragment;
  /**
   * One listener is shared by both child fragments, so a change in either one refreshes the pager
   * value for the selected menu option.
   */
  private final SelectedDataChangedListener mDataChangedListener = new SelectedDataChangedListener() {
    @Override
    public void onSelectedDataChanged() {
      updateChartPager();
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Kept as a field so setNewArguments can merge later bundles into the same object that
    // onActivityCreated reads.
    arguments = this.getArguments();


  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.chart_view, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Requires arguments to contain a serialized "user"; it becomes the user for both API requests
    // and for the goals used by the pager rings.
    me = (User) arguments.getSerializable("user");
    setUpMenu();

    // The stored int is used as an index into values(), so it must be a valid ordinal of
    // ChartActivityType.
    final int chartType = arguments.getInt(INTENT_TYPE, ChartArrayAdapter.ChartActivityType.STEP.ordinal());
    currentType = ChartArrayAdapter.ChartActivityType.values()[chartType];
    // Runs before any child fragment exists, so here it only dismisses the menu and finds nothing
    // to update.
    updateDisplay();
    // The progress dialog must exist before loadData, because showErrorDialog and initFragments
    // both dismiss it without a null check.
    dialog = new BriratecProgressDialog(getActivity());

    dialog.setMessage(R.string.loading_charts);
    dialog.show();
    loadData();

  }

  @Override
  public void setNewArguments(Bundle bundle) {
    // New keys are merged into the existing arguments, overwriting matching keys; a null bundle
    // leaves the arguments unchanged.
    if (arguments != null && bundle != null) {
      arguments.putAll(bundle);
    } else if (bundle != null) {
      arguments = bundle;
    }
  }

  @Override
  public void onPositionChanged(int position) {

    // Maps the swiped page position to its activity type through the adapter's entry list, whose
    // order matches the pages.
    final ChartArrayAdapter.ChartActivityType type = chartPagerAdapter.getEntry(position).activityType;
    refreshChartWithType(type);

  }

  private void setUpMenu() {

    // The calendar button belongs to the host activity's layout, so that view must exist when this
    // runs.
    final View calendarMenu = getActivity().findViewById(BriratecMainActivity.RightButton.CALENDAR.getViewId());
    menu = new ChartPopupMenu(getActivity());
    // DAY and WEEK both call changeFragment, which reads the menu's selected option to decide
    // which child fragment to show.
    menu.setOnOptionClicked(ChartPopupMenu.Option.DAY, new ChartPopupMenu.OptionClickListener() {
      @Override
      public void onOptionClicked() {
        changeFragment();
      }
    });

    menu.setOnOptionClicked(ChartPopupMenu.Option.WEEK, new ChartPopupMenu.OptionClickListener() {
      @Override
      public void onOptionClicked() {
        changeFragment();
      }
    });


    calendarMenu.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Tapping the calendar button toggles the popup open and closed.
        if (!menu.isShowing()) {
          menu.showAsDropDown(calendarMenu);
        } else {
          menu.dismiss();
        }
      }
    });
  }

  public void dismissMenu() {
    if (menu != null) {
      menu.dismiss();
    }
  }

  /**
   * currentType is set first because changeFragment and updateDisplay both read it to choose menu
   * options, the header and the page value.
   */
  private void refreshChartWithType(ChartArrayAdapter.ChartActivityType type) {
    currentType = type;
    changeFragment();
    updateDisplay();
    if (standardChartsFragment != null) {
      standardChartsFragment.refreshChartWithType(type);
    }
  }

  /**
   * Hides both child fragments and shows the target one, so both must have been created before
   * this is called.
   */
  private void
  switchToFragment(Fragment fragment
  ) {
    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
    fragmentTransaction.hide(standardChartsFragment);
    fragmentTransaction.hide(sleepChartFragment);
    fragmentTransaction.show(fragment);
    // Allowing state loss lets the commit run from a late network callback after the state is
    // saved, at the cost of the change possibly being lost on restore.
    fragmentTransaction.commitAllowingStateLoss();
    updateDisplay();
  }

  private void updateDisplay() {
    updateChartPager();
    updateHeader();

  }

  public static Bundle getBundleForChart(ChartArrayAdapter.ChartActivityType type) {
    Bundle bundle = new Bundle();
    bundle.putInt(INTENT_TYPE, type.ordinal());
    return bundle;
  }

  /**
   * Does nothing when the view is gone, so a response that arrives after the view is destroyed
   * adds no fragments. The standard fragment gets a copy of the arguments plus user, best values,
   * chart data and type, and the sleep fragment gets the arguments and its entries through a
   * setter.
   */
  private void initFragments(List<SleepChartFragment.Entry> sleepEntries) {
    if (getView() != null) {
      Bundle bundle = new Bundle();
      bundle.putAll(arguments);
      bundle.putSerializable("user", me);
      bundle.putSerializable("chartRangeBest", chartRangeBest);
      bundle.putSerializable("chartData", chartData);
      bundle.putInt("currentType", currentType.ordinal());

      standardChartsFragment = new StandardChartsFragment();
      standardChartsFragment.setArguments(bundle);
      standardChartsFragment.setSelectedDataChangedListener(mDataChangedListener);
      FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
      // sleepEntries is null when loadData skipped the sleep request, and then no sleep fragment
      // is created.
      if (sleepEntries != null) {
        sleepChartFragment = new SleepChartFragment();
        sleepChartFragment.setArguments(arguments);
        sleepChartFragment.setSelectedDataChangedListener(mDataChangedListener);
        sleepChartFragment.setSleepEntries(sleepEntries);
        fragmentTransaction.add(R.id.chart_frame, sleepChartFragment);
        // The sleep chart starts hidden; changeFragment below shows it only when the DAY option is
        // selected.
        fragmentTransaction.hide(sleepChartFragment);
      }

      fragmentTransaction.add(R.id.chart_frame, standardChartsFragment);
      fragmentTransaction.commitAllowingStateLoss();
      initPagerAdapter();
      dialog.dismiss();
      changeFragment();

    }
  }

  private void loadData() {
    // The host must be a BriratecMainActivity; its current user, not the "user" argument, decides
    // whether sleep data is requested.
    User user = ((BriratecMainActivity) getActivity()).getCurrentUser();

    if (user.hasPebbleId()) {
      loadSleepData();
    } else {
      loadGraphData(null);
    }


  }


  private void loadSleepData() {

    // The Handler is created on the calling thread, so the result callbacks are posted back to
    // that thread.
    final ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(new Handler(), getActivity()) {
      @Override
      public void onReceiveValidResult(int resultCode, Bundle responseBundle) {
        switch (resultCode) {
          case 200:
            String result = responseBundle.getString("response_string");
            try {

              final ArrayList<SleepChartFragment.Entry> sleepEntries = new ArrayList<>();
              final JSONObject fullJson = new JSONObject(result);
              final JSONArray sleepArray = fullJson.getJSONArray("sleep");

              // Both arrays are read from last to first, so entries are stored in reverse of the
              // JSON order, which is the order createSleepMinutesMap groups them in.
              for (int sleepIndex = sleepArray.length() - 1; sleepIndex >= 0; sleepIndex--) {
                final JSONObject sleepObject = sleepArray.getJSONObject(sleepIndex);
                final JSONArray sleepLogs = sleepObject.getJSONArray("logs");

                for (int logIndex = sleepLogs.length() - 1; logIndex >= 0; logIndex--) {
                  final JSONObject logObject = sleepLogs.getJSONObject(logIndex);
                  final int totalMinutes = logObject.getInt("totalMinutes");

                  //start time may be in seconds or millis since epoch
                  long startTime = logObject.getLong("startTime");
                  final JSONArray data = logObject.getJSONArray("data");

                  //If the date does not seem to be in millis since epoch, convert from seconds
                  if (!DateUtil.isMillisEpoch(startTime))  {
                    // For example, a start of 1,500,000,000 seconds becomes 1,500,000,000,000
                    // milliseconds.
                    startTime = TimeUnit.SECONDS.toMillis(startTime);

                  }
                  SleepChartFragment.Entry entry = new SleepChartFragment.Entry(new Date(startTime), data, startTime, totalMinutes);
                  sleepEntries.add(entry);

                }
              }
              // Chart data is requested only after the sleep JSON parses. A JSONException here is
              // logged and shows the error dialog.
              loadGraphData(sleepEntries);
            } catch (JSONException e) {
              Crashlytics.getInstance().core.logException(e);
              Log.e(FRAGMENT_TAG, "", e);
              showErrorDialog();
            }
            break;
          // Any code other than 200 shows the error dialog and skips the chart request.
          default:
            showErrorDialog();
            Log.e(FRAGMENT_TAG, "error1");

        }

      }
    };
    APIAccessUtil.getSleep(getActivity(), me, resultReceiver);

  }

  /**
   * Sums sleep minutes per local day, keyed by the midnight of the day each entry ends, start plus
   * totalMinutes. Consecutive entries ending on the same day add up: 420 and 30 minutes ending on
   * one day, then 480 ending the next, give 450 and 480. The first key is seeded from the first
   * entry's start day, so an entry starting at 23:00 for 480 minutes first stores that start day
   * with 0, and a later run ending on an already stored day replaces that day's total.
   */
  private LongSparseArray<Integer> createSleepMinutesMap(List<SleepChartFragment.Entry>
                                                           entryList
  ) {
    final LongSparseArray<Integer> sleepMinutesMap = new LongSparseArray<>();
    if (entryList != null && entryList.size() > 0) {
      Date currentDate = entryList.get(0).getDate();
      currentDate = getDateNoTimeFromDate(currentDate);
      int currentTotal = 0;
      for (int i = 0; i < entryList.size(); i++) {
        final SleepChartFragment.Entry entry = entryList.get(i);
        final Date thisDate = entry.getDate();
        final long duration = TimeUnit.MINUTES.toMillis(entry.getTotalMinutes());
        final Date thisDate1 = new Date(thisDate.getTime() + duration);
        final Date thisDate2 = getDateNoTimeFromDate(thisDate1);
        final int thisMinutes = entry.getTotalMinutes();
        assert currentDate != null;
        assert thisDate2 != null;
        if (currentDate.getTime() == thisDate2.getTime()) {
          currentTotal += thisMinutes;
        } else {
          //reset everything
          sleepMinutesMap.put(currentDate.getTime(), currentTotal);
          currentDate = thisDate2;
          currentTotal = thisMinutes;
        }
        //last one..
        if (i == entryList.size() - 1) {
          sleepMinutesMap.put(currentDate.getTime(), currentTotal);
        }
      }
    }


    return sleepMinutesMap;
  }

  /**
   * Does nothing until the child fragments exist. The DAY option is shown only for SLEEP; for
   * other types it is hidden and, if DAY was selected, WEEK is checked instead. The selected
   * option then picks the child fragment, switching only when that fragment is hidden.
   */
  private void changeFragment() {
    if (standardChartsFragment != null) {
      switch (currentType) {
        case SLEEP:
          // When setOptionVisible reports true, the open popup is dismissed.
          if (menu.setOptionVisible(ChartPopupMenu.Option.DAY, View.VISIBLE)) {
            menu.dismiss();
          }
          break;
        default:
          if (menu.setOptionVisible(ChartPopupMenu.Option.DAY, View.GONE)) {
            menu.dismiss();
          }
          if (menu.getSelectedOption() == ChartPopupMenu.Option.DAY) {
            menu.setChecked(ChartPopupMenu.Option.WEEK.getCheckId());
          }
          break;
      }

      switch (menu.getSelectedOption()) {
        case DAY:
          menu.dismiss();
          if (sleepChartFragment.isHidden()) {
            switchToFragment(sleepChartFragment);
          }
          break;
        case WEEK:
          menu.dismiss();
          if (standardChartsFragment.isHidden()) {
            switchToFragment(standardChartsFragment);
          }
          break;
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // The popup and any open dialogs are closed whenever the fragment pauses.
    menu.dismiss();

    if (errorDialog != null && errorDialog.isShowing()) {
      errorDialog.cancel();
    }
    if (dialog != null && dialog.isShowing()) {
      dialog.cancel();
    }

  }

  /**
   * Skipped when the fragment is detached. The sleep totals are computed before the request and
   * captured for the parser, and sleepEntries is passed on to initFragments.
   */
  private void loadGraphData(final List<SleepChartFragment.Entry> sleepEntries) {
    if (getActivity() != null) {
      final LongSparseArray<Integer> sleepMinutesMap = createSleepMinutesMap(sleepEntries);
      final ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(new Handler(), getActivity()) {
        @Override
        public void onReceiveValidResult(int resultCode, Bundle responseBundle) {
          final String responseBody = ServerConstants.getResponseStringFromBundle(responseBundle);
          switch (resultCode) {
            case 200:
              // A new best-values object is created on each success and filled by the parser.
              chartRangeBest = new ActivityData();
              try {
                // A JSONException here skips initFragments and shows the error dialog, which also
                // closes the progress dialog.
                chartData = APIResponseParser.parseChartResponses(responseBody, chartRangeBest, me, sleepMinutesMap);
                initFragments(sleepEntries);
              } catch (JSONException e) {
                Log.e(FRAGMENT_TAG, e.getMessage(), e);
                showErrorDialog();
              }
              break;
            default:
              showErrorDialog();
              Log.e(FRAGMENT_TAG, "error2");

          }

        }
      };
      APIAccessUtil.getChartActivityData(getActivity(), me, resultReceiver);
    }
  }

  /**
   * Drops the time of day by formatting to year-month-day and parsing back, so 23:40 becomes 00:00
   * of the same local day. A new formatter is built on each call, and on a parse error null is
   * returned.
   */
  private Date getDateNoTimeFromDate(Date date) {
    final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    Date date1;
    try {
      String string = dateFormatter.format(date);
      date1 = dateFormatter.parse(string);
    } catch (ParseException e) {
      Log.e(FRAGMENT_TAG, e.getMessage(), e);
      date1 = null;
    }
    return date1;
  }

  /**
   * The progress dialog is closed first; the error dialog's button closes it and presses back on
   * the host activity when it is still attached.
   */
  private void showErrorDialog() {
    dialog.dismiss();
    if (getActivity() != null) {
      errorDialog = new BriratecInfoDialog(getActivity());
      errorDialog.setWarningMode();
      errorDialog.setMessage(R.string.chart_data_error);
      errorDialog.setNegativeButton(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          errorDialog.dismiss();
          if (getActivity() != null) {
            ((BriratecMainActivity) getActivity()).pressBackButton();
          }
        }
      });
      errorDialog.show();
    }
  }


  /**
   * Shows the selected child's value on the current page: the sleep fragment's progress for DAY,
   * or the standard fragment's middle value for WEEK.
   */
  public void updateChartPager() {
    menu.dismiss();
    switch (menu.getSelectedOption()) {
      case DAY:
        if (sleepChartFragment != null) {
          chartPagerAdapter.updatePage(sleepChartFragment.getActivityProgress());
        }
        break;
      case WEEK:
        if (standardChartsFragment != null) {
          final double value = standardChartsFragment.getMiddleValue();
          chartPagerAdapter.updatePage(value);
        }
        break;
    }
  }

  /**
   * Forwards the header update to whichever child fragment matches the selected menu option, when
   * it exists.
   */
  public void updateHeader() {
    switch (menu.getSelectedOption()) {
      case DAY:
        if (sleepChartFragment != null) {
          sleepChartFragment.updateHeader();
        }
        break;
      case WEEK:
        if (standardChartsFragment != null) {
          standardChartsFragment.updateHeaderView();
        }
        break;
    }
  }

  /**
   * Adds one page per activity type in enum order, skipping SLEEP unless hasPebbleId() is true and
   * STAIRS unless the device supports stair counting. The DISTANCE title is metric when units is 0
   * and imperial otherwise. The pager then moves to the page whose type equals currentType.
   */
  private void initPagerAdapter() {
    if (getView() != null) {
      final BriratecPager briratecPager = (BriratecPager) getView().findViewById(R.id.briratec_pager);
      chartPagerAdapter = new ChartPagerAdapter();
      for (ChartArrayAdapter.ChartActivityType activityType : ChartArrayAdapter.ChartActivityType.values()) {
        if (activityType != ChartArrayAdapter.ChartActivityType.SLEEP || me.hasPebbleId()) {
          if (activityType != ChartArrayAdapter.ChartActivityType.STAIRS || PeripheralUtil.hasStairCountingAbilities(me.getPebbleId())) {
            int titleId = activityType.getTitleId();
            if (activityType == ChartArrayAdapter.ChartActivityType.DISTANCE) {
              if (me.getProfile().getUnits() == 0) {
                titleId = R.string.TILES_DISTANCE_METRIC_TITLE;
              } else {
                titleId = R.string.TILES_DISTANCE_IMPERIAL_TITLE;
              }
            }

            chartPagerAdapter.addEntry(activityType.getPageColorId(), activityType.getIconId(), activityType, titleId);
          }
        }
      }
      briratecPager.setPagerAdapter(chartPagerAdapter);
      briratecPager.setListener(this);
      for (int position = 0; position < chartPagerAdapter.getCount(); position++) {
        if (chartPagerAdapter.getEntry(position).activityType == currentType) {
          briratecPager.setCurrentItem(position);
        }
      }
    }
  }

  /**
   * Each page view is tagged with its type's ordinal, which updatePage uses to find the page's
   * ring and value views.
   */
  class ChartPagerAdapter extends PagerAdapter {
    private Holder holder;
    private final ArrayList<Entry> entries = new ArrayList<>();

    @Override
    public int getCount() {
      return entries.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
      // instantiateItem returns the page view itself, so identity comparison matches page to key.
      return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      final Entry entry = entries.get(position);

      final View view = View.inflate(getActivity(), R.layout.chart_pager_view, null);
      view.setTag(entry.activityType.ordinal());

      view.setBackgroundColor(getResources().getColor(entry.backgroundColorId));

      final RingCounterView ringCounterView = (RingCounterView) view.findViewById(R.id.ring);
      ringCounterView.setColor(getResources().getColor(entry.activityType.getColorId()));

      final ImageView iconView = (ImageView) view.findViewById(R.id.icon);
      iconView.setImageResource(entry.drawableId);

      final TextView unitsView = (TextView) view.findViewById(R.id.units);
      // unitsId holds the title string id that initPagerAdapter passed to addEntry.
      unitsView.setText(entry.unitsId);

      container.addView(view);
      return view;
    }

    public void addEntry(int colorId, int drawableId, ChartArrayAdapter.ChartActivityType activityType, int unitsId) {
      entries.add(new Entry(colorId, drawableId, activityType, unitsId));
    }

    public Entry getEntry(int position) {
      return entries.get(position);
    }

    /**
     * Caches the current page's views in holder and looks them up again only when currentType
     * changes. If that page is not yet created it returns without updating holder, so the next
     * call retries. The ring fill is 360 × value / goal, so 5000 against a goal of 10000 fills 180
     * degrees.
     */
    public void updatePage(double value) {
      if (holder == null) {
        holder = new Holder();
      }
      if (currentType != null) {

        if (currentType != holder.activityType) {
          final View currentView = getView().findViewWithTag(currentType.ordinal());
          if (currentView == null) {
            Log.d(FRAGMENT_TAG, "view not yet instantiated");
            return; //return uninstantiated
          }
          holder.activityType = currentType;
          holder.valueView = (TextView) currentView.findViewById(R.id.value);
          holder.valueView.setContentDescription(getString(R.string.chart_progress_main_cont_desc));
          holder.ringCounterView = (RingCounterView) currentView.findViewById(R.id.ring);
        }
        if (holder.ringCounterView != null) {
          // The ring uses the raw value, before the negative clamp below, and the cast to int
          // drops the fraction.
          holder.ringCounterView.setDegreesFilled((int) (360 * value / currentType.getGoal(me)));
        }

        if (holder.valueView != null) {
          if (value < 0) {
            value = 0;
          }
          switch (currentType) {
            case SLEEP:
              if (getActivity() != null) {
                holder.valueView.setText(DateUtil.getHoursAndMinutesFromMinutes(getActivity(), (int) value));
              }
              break;
            case DISTANCE:
              /*check to see if we should display in metric */
              if (me != null && me.getProfile() != null
                      && me.getProfile().getUnits() != 1) {
                value = WeightsAndMeasuresUtil.convertToMetricKm(value);
              }
              holder.valueView.setText(twoDecimalFormater.format(value));
              break;
            default:
              holder.valueView.setText(formatter.format(value));
              break;
          }
        }
      }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }

    private class Holder {
      RingCounterView ringCounterView;
      TextView valueView;
      ChartArrayAdapter.ChartActivityType activityType;
    }

    /**
     * Holds the fixed resources and activity type for one pager page.
     */
    private class Entry {
      final ChartArrayAdapter.ChartActivityType activityType;
      final int backgroundColorId;
      final int drawableId;
      final int unitsId;


      public Entry(int backgroundColorId, int drawableId, ChartArrayAdapter.ChartActivityType activityType, int unitsId) {
        this.backgroundColorId = backgroundColorId;
        this.drawableId = drawableId;
        this.activityType = activityType;
        this.unitsId = unitsId;
      }
    }
  }

  /**
   * Implemented by mDataChangedListener, which child fragments call when their selected data
   * changes.
   */
  public interface SelectedDataChangedListener {
    void onSelectedDataChanged();
  }
}
