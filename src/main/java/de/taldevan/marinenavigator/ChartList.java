/*
 * Shows the loaded charts as a list, lets the user pick one to hand back to the calling activity,
 * and offers chart-set switching, deleting or moving chart files, and license activation by mail
 * or web. ChartAdapter is filled from the global chart map in MarineNavigator. It gives each chart
 * a state from its license header and from the chart view's screen centre, then sorts the rows
 * with ChartDistanceComparator. Switching the chart set empties that map, adds the world base
 * chart back and runs a ChartLoadTask behind progress dialog 0. The task's onDone callback
 * refreshes the list and closes the dialog. A running task is carried across configuration changes
 * in ChartListState and gets this activity as its listener again.
 */
package de.taldevan.marinenavigator;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import de.taldevan.marinenavigator2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Managed dialog ids are 0 for loading progress and 1 for the activation chooser, and request code
 * 2 launches ChartSetChooser. The caller gets RESULT_OK with a "chart_name" extra, or result code
 * 1 when it should start a chart import.
 */
public class ChartList extends FragmentActivity implements RadioGroup.OnCheckedChangeListener, ChartLoadTask.ChartLoadListener {
	private static final String TAG = ChartList.class.getName();
	
	/**
	 * SHORT_LIST keeps only charts whose polygon contains the chart view's screen centre, while
	 * ALL_CHARTS keeps every entry of the chart map; the choice is stored under "ListMode".
	 */
	private enum ListMode {ALL_CHARTS, SHORT_LIST};
	private ChartAdapter chartAdapter;
	private ListMode listMode;
	/**
	 * Returned from onRetainCustomNonConfigurationInstance so that an unfinished load task reaches
	 * the activity instance created after a rotation.
	 */
	private class ChartListState {
		ChartLoadTask loadTask = null;
	}
	
	/**
	 * Null until a chart set is switched, and reset to null in onDestroy once the task's listener
	 * has been cleared.
	 */
	private ChartLoadTask loadTask = null;
	
	/**
	 * Loaded once in onCreate and picked per row by chart state in getView; UNSPECIFIED and
	 * CHART_SET_MISSING both use chartErrorIcon.
	 */
	private Drawable chartErrorIcon;
	private Drawable chartOkIcon;
	private Drawable chartUpdateIcon;
	private Drawable chartIcon;
	private Drawable documentIcon;
	private Drawable lockedIcon;
	
	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		ActivityHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String chartSetName = prefs.getString("ChartSetName", "Default");
		Resources res = this.getResources();
		chartErrorIcon = res.getDrawable(R.drawable.ic_list_chart_error);
		chartOkIcon = res.getDrawable(R.drawable.ic_list_chart_ok);
		chartUpdateIcon = res.getDrawable(R.drawable.ic_list_chart_update);
		chartIcon = res.getDrawable(R.drawable.ic_list_chart);
		documentIcon = res.getDrawable(R.drawable.ic_list_document);
		lockedIcon = res.getDrawable(R.drawable.ic_list_chart_locked);
		setTitle(chartSetName);
		
        setContentView(R.layout.chart_list_activity);

        // valueOf throws IllegalArgumentException if the stored text is not an exact ListMode
        // name; with nothing stored the default SHORT_LIST is used.
        listMode = ListMode.valueOf(prefs.getString("ListMode", "SHORT_LIST"));
        // Must come after setContentView because it looks up the hint views by id.
        updateEmptyHints();
        
        // The adapter is handed the list that reloadCharts later clears and refills, so the
        // adapter and its charts field share one backing list.
        chartAdapter = new ChartAdapter(this, R.layout.list_chart, new ArrayList<Chart>());
        chartAdapter.reloadCharts();
        chartAdapter.sort(new ChartDistanceComparator());
        
        RadioGroup radioGroup = (RadioGroup)findViewById(R.id.radioGroup);
        // The listener is set before check, so check can run onCheckedChanged, saving the mode and
        // reloading the list, whenever it changes the checked button.
        radioGroup.setOnCheckedChangeListener(this);
        if (listMode == ListMode.SHORT_LIST)
            radioGroup.check(R.id.radio_short_list);
        else
            radioGroup.check(R.id.radio_all_charts);
        
        Button activationButton = (Button)findViewById(R.id.activation_button);
        activationButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { showDialog(1); }
        });
        
        ListView lv = (ListView)findViewById(R.id.list);
        lv.setAdapter(chartAdapter);
        lv.setTextFilterEnabled(true);
        registerForContextMenu(lv);

        // Only an unfinished task is adopted; a finished one is dropped and loadTask stays null.
        ChartListState state = (ChartListState)getLastCustomNonConfigurationInstance();
        if (state != null) {
	        if (state.loadTask != null && state.loadTask.getStatus() != AsyncTask.Status.FINISHED) {
	            loadTask = state.loadTask;
	            loadTask.setListener(this);
	        }
        }
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			// The base chart has no mnx file, so the fixed name "world.kap" is returned for it;
			// every other chart is returned by its file name, which is also its key in the chart
			// map.
			public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
				Bundle conData = new Bundle();
				Chart chart = (Chart)av.getItemAtPosition(pos);
				if (chart.mnxFile != null) {
					conData.putString("chart_name", chart.mnxFile.getName());
				} else {
					conData.putString("chart_name", "world.kap");
				}
				Intent intent = new Intent();
				intent.putExtras(conData);
				ChartList.this.setResult(RESULT_OK, intent);
				finish();
			}
        });
        
        // The home button is enabled only from API 14; its android.R.id.home item opens
        // ChartSetChooser in onOptionsItemSelected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	ActionBar actionBar = getActionBar();
	        if (actionBar != null)
	        	actionBar.setHomeButtonEnabled(true);
		}
    }
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The superclass result is ignored; only this activity's state object is kept.
		super.onRetainCustomNonConfigurationInstance();
		ChartListState state = new ChartListState();
        state.loadTask = loadTask;
		return state;
	}
	
	@Override
    public void onDestroy() {
    	super.onDestroy();
        // The task can outlive this instance, so its listener is cleared here to stop callbacks
        // into a destroyed activity; the next instance reattaches it in onCreate.
        if (loadTask != null) {
	        loadTask.clearListener();
	        loadTask = null;
        }
        removeDialog(0);
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Runs only for touches that no view consumed. Each finger lift opens the chart set
		// chooser, and returning true consumes every event that reaches here.
		if (event.getAction() == MotionEvent.ACTION_UP) {
            Intent chartSetChooserIntent = new Intent(this, ChartSetChooser.class);
            startActivityForResult(chartSetChooserIntent, 2);
		}
        return true;
	}
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

    	// Only request code 2 from ChartSetChooser is handled; other codes fall through.
    	switch (requestCode) {
	    	case 2:
	    		switch (resultCode) {
		    		case Activity.RESULT_OK:
		    			// For RESULT_OK the chooser is expected to return an intent whose extras
		    			// carry "ChartSetName".
		    			Bundle extras = data.getExtras();
		    			setChartSet(extras.getString("ChartSetName"));
						break;
		    		case Activity.RESULT_CANCELED:
		    			// On cancel, a stored set whose folder "charts/<name>" under the app's
		    			// external files dir no longer exists falls back to "Default"; for example
		    			// a removed set "Baltic" becomes "Default".
		    			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		                String chartSetName = prefs.getString("ChartSetName", "Default");
		                java.io.File chartFolder = new java.io.File(this.getExternalFilesDir(null), "charts" + File.separator + chartSetName);
		                if (!chartFolder.exists())
		                	setChartSet("Default");
		    			break;
		    		case 1:
		    			// Result code 1 from the chooser is passed on to this activity's caller
		    			// unchanged, the same code the import menu item sends.
		    			setResult(1, new Intent());
		    			finish();
		    			break;
	    		}
	    		break;
    	}
    }
	
	private void setChartSet(String chartSetName) {
		// A null name is ignored and nothing changes.
		if (chartSetName != null) {
			// Set new chart set name in title
			setTitle(chartSetName);
			
			// Save new chart set name in preferences
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("ChartSetName", chartSetName);
			editor.commit();

			// Loaded charts are released before the map is emptied.
			MarineNavigator.releaseCharts();
			MarineNavigator.getCharts().clear(); // removes all loaded charts
			
			// Add world base chart
			MarineNavigator.getCharts().put("world.kap", Chart.loadFromName("world.kap"));
			
			// Update chart list
        	loadTask = new ChartLoadTask(this);
            // The progress dialog shown next is tied to the task in onPrepareDialog, and onDone
            // dismisses it when loading ends.
            loadTask.execute();
			showDialog(0);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids other than 0 and 1 yield null.
		Dialog dialog = null;
		
		switch (id) {
    		case 0:
	    		ProgressDialog progressDialog = new ProgressDialog(this);
	    		progressDialog.setTitle("Loading...");
	    		// Not cancelable, so the list cannot be used until onDone dismisses it.
	    		progressDialog.setCancelable(false);
	    		dialog = progressDialog;
    			break;
    		case 1:
    	    	// Lists the distinct header keys of loaded charts whose license has no device
    	    	// binding yet. Every key is looked up in getHeaders() and expected to be there.
    	    	Set<String> licenseSet = new HashSet<String>();
    	    	// Collecting keys into a set means a header shared by several charts is offered
    	    	// once.
    	    	for (String name : MarineNavigator.getCharts().keySet()) {
    	    		Chart chart = MarineNavigator.getCharts().get(name);
    	    		if (chart.headerKey != null)
    	    			licenseSet.add(chart.headerKey);
    	    	}
    	    	List<String> items_ = new ArrayList<String>();
    	    	for (String key: licenseSet) {
    	    		License license = MarineNavigator.getHeaders().get(key);
    	    		// Only headers with no binding at all are listed; headers bound to another
    	    		// device, which reloadCharts also shows as locked, are not offered here.
    	    		if (license.binding == null)
    	    			items_.add(key);
    	    	}
    	    	// Kept final because the click listener below maps the clicked index back into
    	    	// this array.
    	    	final String[] items = items_.toArray(new String[items_.size()]);
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			builder.setTitle("Select chart set you want to activate")
    			       .setCancelable(true)
    					.setOnCancelListener(new DialogInterface.OnCancelListener() {
    						public void onCancel(DialogInterface dialog) {
    							// Removing rather than dismissing makes the next showDialog(1)
    							// rebuild the list from current headers instead of reusing a
    							// cached dialog.
    							removeDialog(1);
    						}
    					})
    					.setItems(items, new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int item) {
    							String chartSetName = items[item];
    							License license = MarineNavigator.getHeaders().get(chartSetName);
    			                // The header sent along is "<external files
    			                // dir>/headers/<key>.hdx", for example headers/Baltic.hdx for key
    			                // "Baltic".
    			                java.io.File headersFolder = new java.io.File(ChartList.this.getExternalFilesDir(null), "headers");

    			                java.io.File headerFile = new java.io.File(headersFolder.getPath(), chartSetName + ".hdx");

								if (license.renewalUrl != null) {
									// Matching is on the lowercased protocol: "http" opens the
									// activation fragment with the URL and header file, and
									// "email" uses the URL path as mail recipient. Any other
									// protocol only closes the list.
									switch (license.renewalUrl.getProtocol().toLowerCase()) {
										case "http":
											ChartSetActivationFragment chartSetActivationFragment = ChartSetActivationFragment.newInstance(license.renewalUrl, headerFile);
											chartSetActivationFragment.show(ChartList.this.getSupportFragmentManager(), "dialog");
											break;
										case "email":
											sendActivationRequest(license.renewalUrl.getPath(), headerFile);
											break;
									}
								} else { // no renewal url defined
									// With no renewal URL, the license's customerName field is
									// used as the mail recipient.
									sendActivationRequest(license.customerName, headerFile);
								}
    							removeDialog(1);
    						}
    					});
    			dialog = builder.create();
    			break;
		}
		
		return dialog;
	}

	/**
	 * Builds a mail intent with an instruction template in the body and the header file attached.
	 * The file is shared through a FileProvider whose authority comes from R.string.file_provider.
	 */
	private void sendActivationRequest(String recipient, File headerFile) {
		Intent i;
		i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		String[] recipients = new String[] {recipient};
		i.putExtra(Intent.EXTRA_EMAIL, recipients);
		i.putExtra(Intent.EXTRA_SUBJECT, Uri.encode("ActivationRequest"));
		// The body joins several string resources around the install id, leaving the remaining
		// fields for the user to fill in.
		i.putExtra(Intent.EXTRA_TEXT, getString(R.string.fill_out_instructions)
				+ getString(R.string.unique_hw_id) + MarineNavigator.installId.toString()
				+ getString(R.string.customer_name)
				+ getString(R.string.date_of_purchase)
				+ getString(R.string.unique_paypal_transaction_number)
				+ getString(R.string.additional_recipient)
		);
		try {
			// Use a URI to a file that is shared via a FileProvider
			Uri fileUri = FileProvider.getUriForFile(MarineNavigator.getAppContext(),
					MarineNavigator.getAppContext().getString(R.string.file_provider),
					headerFile);
			if (fileUri != null) {
				i.putExtra(Intent.EXTRA_STREAM, fileUri);
				// The read grant lets the chosen mail app open the content URI of the header file.
				i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(Intent.createChooser(i, "Send mail..."));
			}
		}
		catch (java.lang.IllegalArgumentException iaex) {
			Log.e("File Selector",
					"The selected file can't be shared: "
							+ headerFile.getName());
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
    	// Runs each time dialog 0 is shown, including when a managed dialog is restored after
    	// rotation, so the current task reports onDone to this instance.
    	switch (id) {
    		case 0:
    			if (loadTask != null) {
    	            loadTask.setListener(this);
    			}
    			break;
    	}
	}

	/**
	 * Progress values are ignored; the dialog shows no percentage.
	 */
	@Override
	public void onLoadProgress(float f) {
	}

	@Override
	@SuppressLint("NewApi")
	public void onDone() {
		// Runs after a chart set has loaded: the hints and list are refreshed from the new chart
		// map before the progress dialog is closed.
		updateEmptyHints();
        chartAdapter.reloadCharts();
	    chartAdapter.sort(new ChartDistanceComparator());
        chartAdapter.notifyDataSetChanged();
	    dismissDialog(0);
	}
    
	/**
	 * An unknown id leaves listMode unchanged, but the current mode is still saved and the list
	 * rebuilt.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		switch(checkedId) {
            case R.id.radio_short_list:
                listMode = ListMode.SHORT_LIST;
                break;
			case R.id.radio_all_charts:
                listMode = ListMode.ALL_CHARTS;
                break;
        }

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("ListMode", listMode.name());
		editor.commit();
		
		chartAdapter.reloadCharts();
	    chartAdapter.sort(new ChartDistanceComparator());
        chartAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The position indexes the rows the adapter shows, which a text filter may narrow, not the
		// global chart map.
		final Chart chart = chartAdapter.getItem(info.position);
		// The base chart, which has no mnx file, gets no context menu.
		if (chart.mnxFile != null) {
			super.onCreateContextMenu(menu, v, menuInfo);
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.context_list_charts, menu);
			// Move items are offered only for charts whose header is not valid. Portfolio folder
			// names from all storage roots are merged by name and sorted. The items carry no id,
			// so onContextItemSelected recognises them by their "Move to " title prefix.
			if (!chart.headerValid) {
				Set<String> tmpDirNameSet = new HashSet<String>();
				/* check all storage directories and scan for chart portfolios */
				File[] storageDirs = ActivityHelper.getStorageDirs(this);
				if (storageDirs != null) {
					for (File rootDir : storageDirs) {
						File chartsDir = new File (rootDir, "charts");
						File[] chartPortfolioDirs = chartsDir.listFiles(new ActivityHelper.ReadableDirFilter());
						if (chartPortfolioDirs != null) {
							for (File chartPortfolioDir : chartPortfolioDirs) {
								tmpDirNameSet.add(chartPortfolioDir.getName());
							}
						}
					}
				}
				List<String> dirNameList = new ArrayList<String>(tmpDirNameSet);
				Collections.sort(dirNameList);
				for (String dirName : dirNameList)
					menu.add("Move to " + dirName);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		Chart chart = chartAdapter.getItem(info.position);
		// Deleting removes the mnx file and its raster folder, then the chart map entry keyed by
		// file name, then the list row. The delete results are not checked.
		switch (item.getItemId()) {
			case R.id.delete_chart:
				if (chart.mnxFile != null) {
					chart.mnxFile.delete();
					ActivityHelper.deleteRecursive(chart.rasterDir);
					MarineNavigator.getCharts().remove(chart.mnxFile.getName());
					chartAdapter.remove(chart);
					chartAdapter.notifyDataSetChanged();
				}
				return true;
	    }
	    
	    String itemStr = item.getTitle().toString();
	    // The destination is a sibling of the chart's own portfolio folder on the chart's storage
	    // root. For example .../charts/A/x.mnx with "Move to B" goes to .../charts/B/x.mnx, and
	    // the raster folder moves to .../charts/B/x.
	    if (itemStr.startsWith("Move to ")) {
	    	if (chart.mnxFile != null) {
	    		File destRootDir = new File(chart.mnxFile.getParentFile().getParentFile(), itemStr.substring("Move to ".length()));
	    		if (destRootDir.exists() || destRootDir.mkdir()) {
	    			File destFile = new File(new File(destRootDir, chart.mnxFile.getName()).getPath());
	    			if (!destFile.exists()) {
	    				// The raster folder is moved first, and the mnx file follows only if that
	    				// rename succeeded. The name must contain a dot, because lastIndexOf
	    				// returning -1 makes substring throw.
	    				if (chart.rasterDir.renameTo(new File(destRootDir, chart.mnxFile.getName().substring(0, chart.mnxFile.getName().lastIndexOf('.'))))) {
	    					chart.mnxFile.renameTo(destFile);
		    				// The moved chart leaves the current set, so its map entry and row are
		    				// removed; the result of the mnx rename is not checked.
		    				MarineNavigator.getCharts().remove(chart.mnxFile.getName());
		    				chartAdapter.remove(chart);
		    				chartAdapter.notifyDataSetChanged();
	    				} else
		    				Toast.makeText(this, "chart cannot be moved", Toast.LENGTH_LONG).show();
	    			} else
	    				Toast.makeText(this, "chart cannot be moved - it already exists at destination", Toast.LENGTH_LONG).show();
	    		} else
	    			Log.e(TAG, "Could not create destination folder \"" + destRootDir.getPath() + "\" to store chart");
	    	}
	    	// A "Move to " item counts as handled even when the chart has no mnx file.
	    	return true;
	    }
    
		return super.onContextItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.basic_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
			// Result code 1 tells the calling chart view to run its chart import.
			case R.id.import_chart:
				// send result code 1 to calling activity
				setResult(1, new Intent());
				finish(); // -> back to chart view
				break;
			case R.id.settings:
				startActivity(new Intent(this, Preferences.class));
				break;
			case R.id.show_help:
		        Intent helpIntent = new Intent(this, Help.class);
		        startActivity(helpIntent);
				break;
			case R.id.migrate_chart:
		        Intent migrateIntent = new Intent(this, MigrateChartSetsActivity.class);
		        startActivity(migrateIntent);
				break;
			case android.R.id.home:
				Intent chartSetChooserIntent = new Intent(this, ChartSetChooser.class);
				startActivityForResult(chartSetChooserIntent, 2);
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	@SuppressLint("NewApi")
	private void updateEmptyHints() {
		View showHintEmptyChartListMenuKey = findViewById(R.id.showHintEmptyChartListMenuKey);
		View showHintEmptyChartListOverflowButton = findViewById(R.id.showHintEmptyChartListOverflowButton);
        // More than one entry means charts beyond the world base chart, which setChartSet always
        // puts back, so both hints are hidden.
        if (MarineNavigator.getCharts().size() > 1) {
        	showHintEmptyChartListMenuKey.setVisibility(View.GONE);
        	showHintEmptyChartListOverflowButton.setVisibility(View.GONE);
        }
        else {
	     	// Overflow hint on API 11 to 13, and on API 14 and up without a hardware menu key;
	     	// menu-key hint otherwise. For example API 10 gets the menu-key hint and API 12 the
	     	// overflow hint.
	     	if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
	     		&& ((Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	     			|| !ViewConfiguration.get(this).hasPermanentMenuKey())) {
	    		showHintEmptyChartListMenuKey.setVisibility(View.GONE);
	    		showHintEmptyChartListOverflowButton.setVisibility(View.VISIBLE);
	    	} else {
	   			showHintEmptyChartListMenuKey.setVisibility(View.VISIBLE);
		        showHintEmptyChartListOverflowButton.setVisibility(View.GONE);
	    	}
        }
	}

    /**
     * Inner class that reads the activity's views, listMode and icons, so it works only inside a
     * ChartList instance.
     */
    public class ChartAdapter extends ArrayAdapter<Chart> {

        public ArrayList<Chart> charts;

        public ChartAdapter(Context context, int textViewResourceId, ArrayList<Chart> charts) {
                super(context, textViewResourceId, charts);
                this.charts = charts;
        }
        
        public void reloadCharts() {
        	// Hidden first and shown again as soon as any chart is found locked.
        	Button activationButton = (Button)findViewById(R.id.activation_button);
        	activationButton.setVisibility(View.GONE); // if one chart is locked, it is made visible again below
        	
        	charts.clear();
        	Chart baseChart = null;
        	NauticalLocation screenMidLocation = null;
        	// Without a chart view the screen centre stays null, so no chart becomes IN_VIEW and
        	// the short list ends up empty.
        	if (MarineNavigator.getChartView() != null) {
        		baseChart = MarineNavigator.getChartView().getChart();
	        	screenMidLocation = baseChart.pixelToGeo(MarineNavigator.getChartView().getmidScreenPosition());
        	}
        	for (Chart chart : MarineNavigator.getCharts().values()) {
        		// State is reset on each reload so a previous classification cannot carry over.
        		chart.state = Chart.ChartState.UNSPECIFIED;
        		// For a valid header, a key missing from the header map gives CHART_SET_MISSING. A
        		// license with no binding, or one bound to another device id, gives LOCKED.
        		if (chart.headerValid) {
	        		if (MarineNavigator.getHeaders().containsKey(chart.headerKey)) {
	        			License license = MarineNavigator.getHeaders().get(chart.headerKey);
	        			if (license.binding == null ||
	        				!license.binding.deviceId.equals(ActivityHelper.deviceUuid(ChartList.this))) {
	            			chart.state = Chart.ChartState.LOCKED;
	            			activationButton.setVisibility(View.VISIBLE);
	        			}
	        		} else
	        			chart.state = Chart.ChartState.CHART_SET_MISSING;
        		}
        		// Only charts the license checks left UNSPECIFIED are placed by validity and by
        		// whether the screen centre lies in their polygon.
        		if (chart.state == Chart.ChartState.UNSPECIFIED) {
	        		if (chart.valid) {
		        		if (screenMidLocation != null && ActivityHelper.isInsidePolygon(screenMidLocation, chart.polygon.toArray(
		        				new NauticalLocation[chart.polygon.size()]), chart.crossesDateline))
		        			chart.state = Chart.ChartState.IN_VIEW;
		        		else
		        			chart.state = Chart.ChartState.OUT_OF_VIEW;
	        		} else
	        			chart.state = Chart.ChartState.NO_CHART;
        		}
        		// The short list keeps only IN_VIEW rows, so locked, missing and non-chart entries
        		// appear only in ALL_CHARTS.
        		if (listMode == ListMode.ALL_CHARTS)
        			charts.add(chart);
        		else
        			if (chart.state == Chart.ChartState.IN_VIEW)
            			charts.add(chart);
        		
        	}
        	// Set after the loop so the chart shown in the chart view is marked ACTIVE whatever
        	// state the loop gave it.
        	if (baseChart != null)
        		baseChart.state = Chart.ChartState.ACTIVE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;

                // A recycled row view is reused; a new one is inflated only when none is passed
                // in.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.list_chart, null);
                }

                Chart chart = getItem(position);

                if (chart != null) {

                        ImageView iv = (ImageView)v.findViewById(R.id.icon);
                        TextView filenameText = (TextView)v.findViewById(R.id.chart_filename);
                        TextView descriptionText = (TextView)v.findViewById(R.id.chart_name);
                        TextView ratioText = (TextView)v.findViewById(R.id.chart_data);
                        
                        if (iv != null)
                        	switch (chart.state) {
	                        	case UNSPECIFIED:
	                        		iv.setImageDrawable(chartErrorIcon);
	                        		break;
	                        	case ACTIVE:
	                        		iv.setImageDrawable(chartOkIcon);
	                        		break;
	                        	case IN_VIEW:
	                        		iv.setImageDrawable(chartUpdateIcon);
	                        		break;
	                        	case OUT_OF_VIEW:
	                        		iv.setImageDrawable(chartIcon);
	                        		break;
	                        	case NO_CHART:
	                        		iv.setImageDrawable(documentIcon);
	                        		break;
	                        	case LOCKED:
	                        		iv.setImageDrawable(lockedIcon);
	                        		break;
	                        	case CHART_SET_MISSING:
	                        		iv.setImageDrawable(chartErrorIcon);
	                        		break;
                        	}
                        
                        // A chart without an mnx file is the base chart and gets a fixed bold
                        // label.
                        if (filenameText != null)
                        	if (chart.mnxFile == null)
                        		filenameText.setText(Html.fromHtml("<b>Navigator Base Chart</b>"));
                        	else
                        		filenameText.setText(Html.fromHtml("<b>" + chart.mnxFile.getName() + "</b>"));

                        if (descriptionText != null)
                        	descriptionText.setText(chart.name);

                        // A whole scale prints as an integer, for example 50000.0 with a 4000x3000
                        // raster gives "1:50000 (4000x3000)". A fractional scale such as 12500.5
                        // uses two decimals in the default locale, giving "1:12500.50".
                        if (ratioText != null)
                        	ratioText.setText("1:" + ((chart.scale == (long)chart.scale) ? 
                        		Long.toString((long)chart.scale) :
                        		String.format("%.2f", chart.scale))
                        		+ " (" + Integer.toString(chart.rasterSize.width)
                        		+ "x" + Integer.toString(chart.rasterSize.height) + ")");
                }

                return v;
        }
    }
}
