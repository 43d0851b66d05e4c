/*
 * Hosts a WebView charts page and feeds it data by loading javascript: URLs into it.
 * onActivityCreated loads the page from a string resource, with JavaScript on and caching off.
 * When WebClient sees a finished load that is not a redirect, it injects the translation language
 * and the goals, then requests activity and sleep data from the REST API. The receivers inject
 * those results wrapped in jQuery ready callbacks that call Briratec functions on the page. The
 * progress dialog shown when a page starts is dismissed when sleep data arrives or an error dialog
 * appears. Menu swiping is turned off while the fragment is visible and turned back on in
 * onDestroyView.
 */
package com.briratec.app.android.charts;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.app.model.ActivityData;
import com.briratec.app.model.Motion;
import com.briratec.app.model.User;
import com.briratec.app.services.BriratecRESTService;
import com.briratec.app.util.LocationUtil;
import com.briratec.app.util.WeightsAndMeasuresUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebChartsFragment extends Fragment {
	
	private BriratecProgressDialog dialog;
	/**
	 * Today's daily ActivityData, set only when a user is present; its counts are put into the
	 * setTodayActivity call.
	 */
	private ActivityData ad; 
	
	/**
	 * Cached in onCreate so that loadSleepData can read the section ordinal later.
	 */
	private Bundle arguments;
	
	private User me;
	
	/**
	 * Tag identifying this fragment.
	 */
	public static final String FRAGMENT_TAG = "fragment_WEBCHARTS";
	private static final String INTENT_TYPE = "webchart_type";
	
	private WebView webChartsView;
	
	/**
	 * Set false when a page starts and true when a load finishes without a redirect; data is
	 * injected only when it is true and redirect is false.
	 */
	private boolean loadingFinished = true;
	private boolean redirect = false;
	/**
	 * Created with the fragment, so activity-data results are delivered on the thread that created
	 * it.
	 */
	private Handler handler = new Handler();
	/**
	 * Built and shown only while null, so each fragment instance shows it at most once.
	 */
	private BriratecInfoDialog errorDialog;
    
	
	/**
	 * Each section maps to a string resource whose text is passed to Briratec.changeSection. Stored
	 * ordinals depend on the declaration order.
	 */
	public enum WebChartActivityType{
		STEP(R.string.step_section),
		DISTANCE(R.string.distance_section),
		MINUTE(R.string.activities_section),
		CALORIES(R.string.calories_section),
		SLEEP(R.string.sleep_section);
		
		/**
		 * Resolved with getResources().getString in loadSleepData to give the section name.
		 */
		int sectionNameStringId;
		
		WebChartActivityType(int sectionNameStringId){
			this.sectionNameStringId = sectionNameStringId;
		}
		
		public int getSectionStringId(){
			return this.sectionNameStringId;
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		arguments = getArguments();
		// Read under the literal key "user"; getBundleForChart does not add it.
		me = (User) arguments.getSerializable("user");
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(FRAGMENT_TAG, "onCreateView");
		View view = inflater.inflate(R.layout.tips_view, container, false);
        webChartsView = (WebView)view.findViewById(R.id.tipsWebview);
        return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		dialog = new BriratecProgressDialog(getActivity());
    	// The page address comes from a string resource, not from code.
    	String webChartsHtmlFile = getResources().getString(R.string.webcharts_no_data_file);
        webChartsView.setWebViewClient(new WebClient());  
        webChartsView.getSettings().setJavaScriptEnabled(true);
        //force no cache for the main charts
        webChartsView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        Log.d(FRAGMENT_TAG, "loading main charts URL");
        webChartsView.loadUrl(webChartsHtmlFile);
        //disable swipe in charts view.
        ((BriratecMainActivity)getActivity()).swipeToOpenMenu(false);
        if(me != null){
        	// Only the daily entry is kept here; loadActivityData reads its counts when activity
        	// data comes back.
        	ad = me.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY); //get the daily AD object
        }
	}

	public class WebClient extends WebViewClient{  
    	
        @Override  
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        	// Every page start shows the progress dialog again; it stays up until sleep data
        	// succeeds or an error dialog replaces it.
        	loadingFinished = false;
    		if(dialog != null){
    			dialog.setTitle(R.string.status);
    			dialog.setMessage(R.string.loading_charts);
    			dialog.show();
    		}
        }  
    
        @Override  
        public void onPageFinished(WebView view, String url) {  
            if (!redirect) {
            	loadingFinished = true;
            }
            // Translation, goals, activity and sleep are injected in this order, and the two data
            // requests run asynchronously, so their results may arrive in either order.
            if (loadingFinished && !redirect) {
            	setLocale();
            	loadGoalData();
                SimpleDateFormat requestDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Calendar yearToTrack = Calendar.getInstance();
                yearToTrack.setTime(new Date());
                // Goes back three calendar months from now, while yesterDay is exactly 86400000
                // ms, that is 24 hours, before now.
                yearToTrack.add(Calendar.MONTH, -3); 
                Date today = new Date(new Date().getTime());
                Date yesterDay = new Date(new Date().getTime() - 86400000);
                Date thirtyDayHistory = yearToTrack.getTime();
                Log.i("INFO", "yesterday: " + requestDateFormat.format(yesterDay) + " 3 months ago " + requestDateFormat.format(thirtyDayHistory));
                loadActivityData(requestDateFormat, yesterDay, thirtyDayHistory);
                loadSleepData(requestDateFormat, today, thirtyDayHistory);
            } else {  
                // A finished redirect only clears the flag, so the page that follows it triggers
                // the injection instead.
                redirect = false;  
            }  
        }
        
    	@Override
    	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    		if(getActivity() != null){
    			// The WebView's error description is shown as a short toast when the fragment is
    			// still attached.
    			Toast.makeText(getActivity(), description, Toast.LENGTH_SHORT).show();
    		}
    	}
        
		public boolean onConsoleMessage(ConsoleMessage cm) {
			Log.d(FRAGMENT_TAG, cm.message() + "source: " + cm.sourceId() + " line "
	                    		+ cm.lineNumber());
			return true;
		}
    }  
    
    private void setLocale() {
    	//set the locale
		Log.d(FRAGMENT_TAG, "webcharts locale: " + Locale.getDefault());
		Log.d(FRAGMENT_TAG, "webcharts locale substring: " + LocationUtil.getLanguageCode(getActivity()).toUpperCase());
		// The language code is upper-cased; "ZH" and "PT" get a suffix appended, e.g. "PT" becomes
		// "PT-PT", and every other code is passed on unchanged.
		String lang = LocationUtil.getLanguageCode(getActivity()).toUpperCase();
		switch (lang) {
			case "ZH":
				lang += "-TR";
				break;
			case "PT":
				lang += "-PT";
				break;
		}
		webChartsView.loadUrl("javaScript: Briratec.loadTranslation(\"" + lang + "\");");
    }
    
    private void loadActivityData(SimpleDateFormat requestDateFormat, final Date yesterday, final Date threeMonthsAgo) {
    	if(getActivity() != null) {
			ExtendedResultReceiver receiver = new ExtendedResultReceiver(handler, getActivity()) {
				@Override
				public void onReceiveValidResult(int resultCode, Bundle resultData) {
					// Only result code 200 is handled as success; any other code shows the error
					// dialog.
					switch (resultCode) {
						case 200:
							String data = BriratecRESTService.getResponseStringFromBundle(resultData);			
							//build the activity data starting with an empty startDate
							String response;
							try {
								JSONObject activityJson = new JSONObject(data);
								// The new object starts with an empty "startDate" and then gets
								// every key of the response copied into it, so a "startDate" in
								// the response replaces the empty one.
								JSONObject activityData = new JSONObject();
								activityData.put("startDate", "");
								Iterator<String> keys = activityJson.keys();
								while (keys.hasNext()) {
									String key = keys.next();
									activityData.put(key, activityJson.get(key));
								}
								response = "var activityData = " + activityData.toString();
							} catch (JSONException e) {
								Crashlytics.getInstance().core.logException(e);
								showErrorDialog();
								// On a parse failure the break leaves the switch before anything
								// is injected.
								break;
							}
							String nl = "\n";
							// The jQuery ready wrapper runs once the DOM is ready. If the page
							// defines no Briratec.loadActivityData, the wrapper only logs to the
							// console.
							String callback = "$(function () {" + nl + 
							"  if (Briratec && Briratec.loadActivityData) {" + nl +
							"    Briratec.loadActivityData(activityData);" + nl +
							//load in the most recent activity
							"    Briratec.setTodayActivity(" + ad.getWalkCount() + ", " + ad.getRunCount() + ", " +
								ad.getStairCount() + ", " + ad.getActivitySeconds() + ", " + ad.getDistance() + ", " + ad.getCalories() + ");" + nl +	
							"  }" + nl +
							"  else {" + nl +
							"    console.log('Unable to load activity data.');" + nl +
							"  }" + nl +
							"});";
		               
		                Log.d(FRAGMENT_TAG, "loading activityData into charts");
		                // The variable declaration and the ready callback go in one URL, so the
		                // callback sees activityData as a page global.
		                webChartsView.loadUrl("javascript:" + response + ";" + nl + callback);
						break;
					default:
						showErrorDialog();
						break;
					}
					
				}
			};
		            
			//get the activity data to load into the webcharts
			APIAccessUtil.getChartActivityData(getActivity(), me, receiver);
    	}
    }

    
    private void loadSleepData(SimpleDateFormat requestDateFormat, final Date today, final Date thirtyDayHistory) {
    	if(getActivity() != null) {
	    	//work out the type of charts currently active
	    	int position = arguments.getInt(WebChartsFragment.INTENT_TYPE, WebChartActivityType.STEP.ordinal());
	    	int typeStringResourceId = WebChartActivityType.values()[position].getSectionStringId();
	    	String sectionString = getResources().getString(typeStringResourceId);
	    	
	    	ExtendedResultReceiver sleepReceiver = new ExtendedResultReceiver(new Handler(), getActivity()) {
	    		@Override
	    		public void onReceiveValidResult(int resultCode, Bundle resultData) {        		        		
	    			switch (resultCode) {
	    			case 200:
	    				String data = BriratecRESTService.getResponseStringFromBundle(resultData);			
	    				//find today's sleep minutes
	    				String todayTotalSleepMinutes = "0";
	    				String todayTypeSleepMinutes = "[0, 0, 0]";
	    				String sleepDataJson = "{}";
	    				JSONArray sleepArray;
	    				try {
	    					JSONObject sleepJson = new JSONObject(data);
	    					sleepDataJson = sleepJson.toString();
	    					sleepArray = sleepJson.getJSONArray("sleep");
	    					for(int i = 0; i < sleepArray.length(); i++){
	    						// Today is formatted as yyyy-MM-dd with the same formatter, so it
	    						// can be compared as text with each entry's "date".
	    						String dateToFind = requestDateFormat.format(new Date(new Date().getTime()));
	    						
	    						Log.i(FRAGMENT_TAG, sleepArray.getJSONObject(i).toString());
	    						Log.i(FRAGMENT_TAG, sleepArray.getJSONObject(i).get("totalMinutes").toString());
	    						Log.i(FRAGMENT_TAG, sleepArray.getJSONObject(i).get("typeMinutes").toString());
								
	    						// When several entries carry today's date, the last one wins.
	    						if(sleepArray.getJSONObject(i).get("date").toString().equals(dateToFind)){
	    		    				todayTotalSleepMinutes = JSONObject.numberToString(sleepArray.getJSONObject(i).getDouble("totalMinutes"));
	    		    				todayTypeSleepMinutes = sleepArray.getJSONObject(i).getJSONArray("typeMinutes").toString();		
	    							
	    	                	} else {
	    							Log.i(FRAGMENT_TAG, "no sleep object for current date");
	    	                	}
	    					}
	    				} catch (JSONException e) {
	    					// A parse failure is only logged; unlike the activity path, the
	    					// defaults are still injected and the dialog is still dismissed.
	    					Crashlytics.getInstance().core.logException(e);
	    				}
	    				
	    				String nl = "\n";
	    				String callback = "$(function () {" + nl + 
	    				"  if (Briratec && Briratec.loadSleepData) {" + nl +
	    				"    Briratec.loadSleepData(sleepData);" + nl +
	    				//push today's sleep data to the charts
						"    Briratec.setTodaySleep(" + todayTotalSleepMinutes + ", " + todayTypeSleepMinutes + ");" + nl +	    				
	    				"  }" + nl +
	    				"  else {" + nl +
	    				"    console.log('Unable to load sleep data.');" + nl +
	    				"  }" + nl +
	    				"});";
	    	            
	    	            Log.d(FRAGMENT_TAG, "loading sleepData into charts");
	    	            webChartsView.loadUrl("javascript:var sleepData = " + sleepDataJson + ";" + nl + callback);
	    	            // switch the charts to the selected section
	    	            webChartsView.loadUrl("javascript: Briratec.changeSection('" + sectionString + "')");
	    				// Only a successful sleep result dismisses the progress dialog; the
	    				// activity result leaves it showing.
	    				if(dialog != null){
	    	    			dialog.dismiss();
	    	    		}
	    				break;
	    			default:
	    				showErrorDialog();
	    				break;
	    			}
	    			
	    		}
	    	};

	    	   APIAccessUtil.getSleep(getActivity(), me, sleepReceiver);
    	}
   	}
	    	
    /**
     * Requires me and its profile to be set; units 0 sends the stored goal distance unchanged, and
     * any other value converts it with convertToImperialMiles.
     */
    private void loadGoalData() {
    	//get the goals in imperial if needed
    	double goalDistance = me.getProfile().getUnits() == 0 ? me.getGoalDistance() : WeightsAndMeasuresUtil.convertToImperialMiles(me.getGoalDistance());
    	//now send the goals data to the chart webpage
        String nl = "\n";
        String data = "var goalsData = {" + nl +
        "  \"steps\": " + me.getGoalSteps() + "," + nl +
        "  \"duration\": " + 60.0*me.getGoalMinutes() + "," + nl + //minutes to seconds
        "  \"distance\": " + goalDistance + "," + nl +
        "  \"calories\": " + me.getGoalCalories() + "," + nl + 
        "  \"sleep\": " + me.getGoalSleep() + nl +
		"};" + nl + nl +
		"$(function () {" + nl +
		"  if (Briratec && Briratec.loadGoalsData) {" + nl +
		"    Briratec.loadGoalsData(goalsData);" + nl +
		"  }" + nl +
		"  else {" + nl +
		"    console.log('Unable to load goals data.');" + nl +
		"  }" + nl +
		"});";
        webChartsView.loadUrl("javascript:" + data);
    }
    
    /**
     * Dismisses the progress dialog first, then builds the warning dialog once; its negative
     * button dismisses it and calls pressBackButton on the host activity.
     */
    private void showErrorDialog(){
    	if(dialog != null){
			dialog.dismiss();
		}  
    	if(getActivity() != null){
    		if(errorDialog == null){
				errorDialog = new BriratecInfoDialog(getActivity());
				errorDialog.setWarningMode();
				errorDialog.setMessage(R.string.chart_data_error);
				errorDialog.setNegativeButton(new View.OnClickListener() {
					public void onClick(View v) {
						errorDialog.dismiss();
						((BriratecMainActivity) getActivity()).pressBackButton();
					}
				});
				errorDialog.show();
    		}
    	}
    }
    

	
	/**
	 * The bundle holds only the section ordinal under INTENT_TYPE, which loadSleepData reads back
	 * through values().
	 */
	public static Bundle getBundleForChart(WebChartActivityType type){
		Bundle bundle = new Bundle();
		bundle.putInt(INTENT_TYPE, type.ordinal());
		return bundle;
	}
	
	@Override
	public void onDestroyView() {
		// After super.onDestroyView the WebView stops loading and is destroyed, and menu swiping
		// is enabled again on the host activity.
		Log.d(FRAGMENT_TAG, "onDestroyView");
		// dialog is dismissed and cleared first, so callbacks that arrive later skip showing or dismissing it.
		if(dialog != null){
			dialog.dismiss();
		}
		dialog = null;
		super.onDestroyView();
		//stop the webview from loading
		webChartsView.stopLoading();
		//release resources
		webChartsView.destroy();
		//enable for menu open swipe.
        ((BriratecMainActivity) getActivity()).swipeToOpenMenu(true);
	}

}
