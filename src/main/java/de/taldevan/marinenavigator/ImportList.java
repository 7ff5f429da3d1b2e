/*
 * Lets the user pick a nautical chart file to import: it lists KAP charts and ZIP archives found
 * under a configured root directory and the Download folder, and returns the chosen path to the
 * caller. onCreate wires six download-site buttons and checks storage permission; initChartList
 * then sets the adapter, starts a background LoadChartsTask that walks the directories and builds
 * ChartItems, and starts a FileObserver on the download directory. Watcher events are posted
 * through ImportHandler with a one-second delay, and addDownloadedChart then adds or replaces an
 * item. The static loadTask field is shared by the activity and the task, and
 * onRetainNonConfigurationInstance hands the list and a loading flag to a recreated instance.
 */
package de.taldevan.marinenavigator;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Application;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.taldevan.marinenavigator2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ImportList extends ListActivity {

	private static final String logTag = ImportList.class.getName();

	/**
	 * Static, so the static ChartAdapter can read them; each onCreate replaces them with fresh
	 * drawables.
	 */
	private static Drawable okDrawable;
	private static Drawable updateDrawable;
	private static Drawable archiveDrawable;

	/**
	 * Set in initChartList only when the download directory exists, and stopped and cleared in
	 * onDestroy.
	 */
	private FileObserver observer;

	/**
	 * Non-null while a chart load is running; cleared by updateList when a load completes and by
	 * onDestroy, and read by onRetainNonConfigurationInstance as the loading flag.
	 */
	private static LoadChartsTask loadTask = null;

	/**
	 * Set to null in onDestroy; DownloadWatcher checks for null before sending, so file events
	 * after destruction are dropped.
	 */
	private ImportHandler handler = new ImportHandler(this);

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		ActivityHelper.applyTheme(this);

		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// chart icon bitmaps
		Resources res = this.getResources();
		okDrawable = res.getDrawable(R.drawable.ic_list_chart_ok);
		updateDrawable = res.getDrawable(R.drawable.ic_list_chart_update);
		archiveDrawable = res.getDrawable(R.drawable.ic_list_archive);

		setContentView(R.layout.import_list_activity);

		// One listener serves all six buttons: the button id picks an index into
		// chart_download_sites, e.g. b3 opens urls[2], and any other id falls back to urls[0].
		View.OnClickListener l = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String[] urls = ImportList.this.getResources().getStringArray(
						R.array.chart_download_sites);
				Uri uri;

				switch (view.getId()) {
				case R.id.b1:
					uri = Uri.parse(urls[0]);
					break;
				case R.id.b2:
					uri = Uri.parse(urls[1]);
					break;
				case R.id.b3:
					uri = Uri.parse(urls[2]);
					break;
				case R.id.b4:
					uri = Uri.parse(urls[3]);
					break;
				case R.id.b5:
					uri = Uri.parse(urls[4]);
					break;
				case R.id.b6:
					uri = Uri.parse(urls[5]);
					break;

				default:
					uri = Uri.parse(urls[0]);
					break;
				}
				// Without an app that handles ACTION_VIEW for the URL, startActivity throws and a
				// toast is shown instead.
				try {
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(ImportList.this, "No application can handle "
							+ "this request."
							+ " Please install a webbrowser", Toast.LENGTH_LONG)
							.show();
				}
			}

		};

		// The labels array needs at least six entries, in the same order as chart_download_sites,
		// or indexing throws.
		String[] labels = this.getResources().getStringArray(
				R.array.chart_download_labels);
		Button b = (Button) this.findViewById(R.id.b1);
		b.setText(labels[0]);
		b.setOnClickListener(l);
		b = (Button) this.findViewById(R.id.b2);
		b.setText(labels[1]);
		b.setOnClickListener(l);
		b = (Button) this.findViewById(R.id.b3);
		b.setText(labels[2]);
		b.setOnClickListener(l);
		b = (Button) this.findViewById(R.id.b4);
		b.setText(labels[3]);
		b.setOnClickListener(l);
		b = (Button) this.findViewById(R.id.b5);
		b.setText(labels[4]);
		b.setOnClickListener(l);
		b = (Button) this.findViewById(R.id.b6);
		b.setText(labels[5]);
		b.setOnClickListener(l);

		// request storage permission for SDCARD
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Checks read access and, when it is missing, requests write access under request code
			// 1; the list is then built in onRequestPermissionsResult rather than here.
			int permissionCheck = ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_EXTERNAL_STORAGE);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						1);
				// Returning skips initChartList, so the list stays empty until the permission
				// callback grants access.
				return;
			}
		}

		initChartList();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Only request code 1, sent from onCreate, is handled; other codes are ignored.
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted
				// check if bsb_root directory exists
				File dir = new File(Environment.getExternalStorageDirectory(), "bsb_root");
				// On the first grant this creates bsb_root under external storage; if that fails,
				// only a toast is shown and the list is still initialised.
				if (!dir.exists()) {
					// try to create bsb_root directory
					if (!dir.mkdirs()) {
						Toast.makeText(
								this,
								"Cannot create default bsb_root directory. Importing charts from BSB_ROOT will not work.",
								Toast.LENGTH_LONG).show();
					}
				}
				initChartList();
			} else {
				// permission denied
				Toast.makeText(
						this,
						"Permission to access storage isn't granted.  Importing charts from BSB_ROOT will not work.",
						Toast.LENGTH_LONG).show();
				// The title holds the root path after the "Charts: " prefix, so a later touch
				// passes "Permission required to access storage!" to PathChooser as the path.
				setTitle("Charts: Permission required to access storage!");
			}
			return;
		}
		}
	}

	/**
	 * Finishes with RESULT_CANCELED unless external storage is mounted and at least one of the
	 * root or download directories exists. The root comes from the bsb_root preference and
	 * defaults to the external storage root.
	 */
	private void initChartList() {

		// check if media mounted
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {

			// get selected path form preferences
			SharedPreferences sharedPref = PreferenceManager
					.getDefaultSharedPreferences(this);
			File bsbRoot = new File(sharedPref.getString("bsb_root",
					Environment.getExternalStorageDirectory().getPath()));
			// public downloads directory
			File downloadDir = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

			// Either directory is enough: an unreadable root still loads Download charts, but the
			// title then reads "Charts: invalid".
			if ((bsbRoot != null && bsbRoot.isDirectory())
					|| (downloadDir != null && downloadDir.isDirectory())) {

				ListView lv = getListView();
				lv.setTextFilterEnabled(true);

				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int i, long l) {
						Bundle b = new Bundle();

						// Returns the item's path under "file_to_import" with RESULT_OK; an item
						// without a file returns an empty string.
						ChartItem item = (ChartItem) parent.getItemAtPosition(i);
						if (item.file != null)
							b.putString("file_to_import", item.file.getPath());
						else
							b.putString("file_to_import", "");
						// set Result
						Intent intent = new Intent();
						intent.putExtras(b);
						setResult(RESULT_OK, intent);
						// finish activity
						finish();
					}
				});

				// set directory as title
				if (bsbRoot != null && bsbRoot.isDirectory()
						&& bsbRoot.canRead())
					setTitle("Charts: " + bsbRoot.getPath());
				else
					setTitle("Charts: invalid");

				// After a configuration change the old list is reused, and a new scan starts only
				// if there is no retained state or the old load was still running. Example: after
				// a rotation once loading has finished, state.loading is false and the list is
				// shown without rescanning.
				RetainedState state = (RetainedState) getLastNonConfigurationInstance();
				ArrayList<ChartItem> chartList = (state != null && state.charts != null) ? state.charts
						: new ArrayList<ChartItem>();
				setListAdapter(new ChartAdapter(this, R.layout.list_chart,
						chartList));

				if (state == null || state.loading) {
					// load charts
					loadTask = new LoadChartsTask(this);
					loadTask.execute(new Void[0]);
				}

				// initial DownloadWatcher (Download folder)
				if (downloadDir != null && downloadDir.isDirectory()) {
					// CLOSE_WRITE fires when a writer closes a file in the folder, so a download
					// is only reported once it has been written.
					observer = new DownloadWatcher(downloadDir.getAbsolutePath());
					observer.startWatching(); // watch for new files in the
												// Download folder
				} else {
					Toast.makeText(
							this,
							"default download directory '"
									+ downloadDir.getPath()
									+ "' doesn't exist",
							Toast.LENGTH_LONG).show();
				}

				// The home button enabled here is handled in onOptionsItemSelected, where it opens
				// PathChooser.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					// Enable the home button in the action bar.
					// requires API 14
					ActionBar actionBar = getActionBar();
					if (actionBar != null) {
						actionBar.setHomeButtonEnabled(true);
					}
				}
			} else {
				Toast.makeText(this,
						"Neither BSB_ROOT nor default download folder are valid directories.",
						Toast.LENGTH_LONG).show();
				setResult(RESULT_CANCELED);
				finish();
			}
		} else {
			Toast.makeText(this, "MEDIA not mounted", Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Carries the adapter's chart list and whether a load was running to the next instance after a
	 * configuration change.
	 */
	private static class RetainedState {
		private ArrayList<ChartItem> charts;
		private boolean loading;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The superclass result is discarded; the object returned here is what initChartList later
		// reads through getLastNonConfigurationInstance.
		super.onRetainNonConfigurationInstance();

		RetainedState state = new RetainedState();
		ChartAdapter adapter = (ChartAdapter) getListAdapter();
		if (adapter != null) {
			state.charts = adapter.chartList;
		}
		// onDestroy runs after this and cancels and clears loadTask, so a load running at rotation
		// is recorded here and restarted by the new instance.
		state.loading = (loadTask != null);

		return state;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// stop FileObserver
		if (observer != null) {
			observer.stopWatching();
			observer = null;
		}
		handler = null;
		// cancel(false) lets the background scan stop at its isCancelled checks; a cancelled
		// AsyncTask does not run onPostExecute, so updateList never reaches this destroyed
		// activity.
		if (loadTask != null) {
			loadTask.cancel(false);
			loadTask = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every finger release not handled by a child view opens PathChooser with the path taken
		// from the title after the "Charts: " prefix. Request code 1 is handled in
		// onActivityResult, and the event is always reported as consumed.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Intent intent = new Intent(this, PathChooser.class);
			intent.putExtra("Path",
					getTitle().toString().substring("Charts: ".length()));
			startActivityForResult(intent, 1);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// Opens the same PathChooser request as a touch, with request code 1.
		case android.R.id.home:
			// home button opens the path chooser
			Intent intent = new Intent(this, PathChooser.class);
			intent.putExtra("Path",
					getTitle().toString().substring("Charts: ".length()));
			startActivityForResult(intent, 1);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				// Expects a "Path" extra; a path that is not a readable directory is ignored,
				// which keeps the old title, preference and list.
				File f = new File(intent.getExtras().getString("Path"));
				if (f != null && f.isDirectory() && f.canRead()) {
					setTitle("Charts: " + f.getPath());
					// store path in preferences
					SharedPreferences sharedPref = PreferenceManager
							.getDefaultSharedPreferences(this);
					SharedPreferences.Editor ed = sharedPref.edit();
					ed.putString("bsb_root", f.getPath());
					// The new LoadChartsTask reads bsb_root from preferences in its constructor,
					// so the value is stored before the task is created.
					ed.commit();
					// reload charts; a load still running for the old path is cancelled, so its
					// end cannot clear loadTask while the new one runs
					if (loadTask != null)
						loadTask.cancel(false);
					loadTask = new LoadChartsTask(this);
					loadTask.execute(new Void[0]);
				}

			}
			break;
		}
	}

	/**
	 * file is always set by buildChartItem; chart is non-null only for KAP files, and updated is
	 * true when a matching .mnx already exists. For other files archiveChartCount is the number of
	 * KAP or MNX entries, or -1 when the file cannot be read as a ZIP.
	 */
	private static class ChartItem {
		public File file;
		public BsbHeader chart;
		public boolean updated;
		public int archiveChartCount;

		public ChartItem() {
			this.archiveChartCount = 0;
			this.chart = null;
		}
	}

	/**
	 * Created along with the activity on the main thread, so handleMessage, and with it
	 * addDownloadedChart, runs on the main thread.
	 */
	static class ImportHandler extends Handler {
		private ImportList activity;

		ImportHandler(ImportList activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			activity.addDownloadedChart(msg);
		}
	}

	/**
	 * If the file exists, any item with an equal File path is removed and a rebuilt item is
	 * appended. Example: downloading foo.zip again replaces its entry and moves it to the end of
	 * the list.
	 */
	private void addDownloadedChart(Message msg) {
		String filename = msg.getData().getString("path");
		if (filename != null) {
			File file = new File(filename);
			if (file != null && file.exists()) {
				ChartAdapter adapter = (ChartAdapter) getListAdapter();
				// check if the chart already exists in the list
				for (ChartItem item : adapter.chartList) {
					if (item.file.equals(file)) {
						adapter.remove(item);
						break;
					}
				}
				adapter.add(buildChartItem(this,file));

				Toast.makeText(this,
						"Download of chart '" + filename + "'completed.",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * A raw AsyncTask: doInBackground scans the directories and builds ChartItems into the charts
	 * field off the main thread, and onPostExecute copies them into the adapter. Paths are read in
	 * the constructor, which runs on the main thread.
	 */
	private static class LoadChartsTask extends AsyncTask {

		private File bsbRoot;
		private File downloadDir;
		private ImportList activity;
		private ArrayList<ChartItem> charts;

		public LoadChartsTask(ImportList activity) {
			this.charts = new ArrayList<ChartItem>();
			this.activity = activity;
			// get selected path form preferences
			SharedPreferences sharedPref = PreferenceManager
					.getDefaultSharedPreferences(activity);
			// preload bsbRoot dir
			this.bsbRoot = new File(sharedPref.getString("bsb_root",
					Environment.getExternalStorageDirectory().getPath()));
			// Download under the external storage root; the watcher in initChartList instead uses
			// the public downloads directory.
			this.downloadDir = new File(Environment
					.getExternalStorageDirectory(), "Download");
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object... params) {
			// execute is always called with new Void[0], so the runtime array type is Void[] and
			// the cast succeeds; loadCharts does not use it.
			return this.loadCharts((Void[])params);
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Object found) {
			// loadCharts only returns boolean literals, so found is never null here.
			this.updateList((Boolean)found);
		}

		/**
		 * Returns false when the task is cancelled or no files are found; otherwise it sorts the
		 * files with FileOrderComparator and builds one item per file.
		 */
		protected Boolean loadCharts(Void... dirs) {
			ArrayList<File> files = new ArrayList<File>();
			// search charts (KAP,BSB) in bsb_root
			collectChartFiles(bsbRoot, files);
			// early return
			if (isCancelled())
				return false;
			// search charts (KAP,BSB) in downloadDir, unless the search of bsb_root already
			// went through it
			if (downloadDir != null && downloadDir.isDirectory()
					&& !(downloadDir.getPath() + File.separator).startsWith(bsbRoot.getPath() + File.separator)) {
				// Example: root /sdcard and Download /sdcard/Download gives "/sdcard/Download/"
				// starting with "/sdcard/", so it is skipped; the added separator stops a root of
				// /sdcard/Down from matching.
				collectChartFiles(downloadDir, files);
			}
			// early return
			if (isCancelled())
				return false;
			// sort files
			Collections.sort(files, new FileOrderComparator());
			// early return
			if (files.isEmpty() || isCancelled())
				return false;
			// collect chart data
			for (File file : files) {
				this.charts.add(buildChartItem(this.activity,file));
			}
			return true;
		}

		// update list adapter
		protected void updateList(Boolean found) {
			// True replaces the adapter's contents with the loaded items; false empties the list
			// and shows a toast naming the root path.
			if (found.booleanValue()) {
				if (this.activity != null) {
					ChartAdapter chartAdapter = (ChartAdapter) this.activity
							.getListAdapter();
					if (chartAdapter != null) {
						chartAdapter.clear();
						// intialize adapter
						for (ChartItem item : this.charts)
							chartAdapter.add(item);
						chartAdapter.notifyDataSetChanged();
					} else {
						Log.e(logTag,
								"Cannot update list adapter (chartAdapter==null)");
					}
				} else {
					Log.e(logTag,
							"Cannot update list adapter (importList==null)");
				}
			} else {
				if (this.activity != null) {
					ChartAdapter chartAdapter = (ChartAdapter) this.activity.getListAdapter();
					if (chartAdapter != null) {
						chartAdapter.clear();
					}
					Application context = this.activity.getApplication();
					if (context != null) {
						Toast.makeText(
								context,
								"No charts found. Please put charts in "
										+ bsbRoot.getPath()
										+ " Read MENU->HELP for further instructions.",
								Toast.LENGTH_LONG).show();
					} else {
						Log.e(logTag, "Cannot show toast (context==null)");
					}
				} else {
					Log.e(logTag, "Cannot show toast (importList==null)");
				}
			}
			// Clearing the static field marks loading as done for
			// onRetainNonConfigurationInstance.
			loadTask = null;
		}

		/**
		 * Depth-first: in each directory it adds the ChartZipFilter matches, then KAP files, then
		 * recurses into readable subdirectories, and it stops as soon as the task is cancelled. An
		 * unreadable directory adds nothing, and order here does not matter because loadCharts
		 * sorts the list afterwards.
		 */
		private void collectChartFiles(File dir, ArrayList<File> files) {
			if (!dir.canRead() || files == null)
				return;
			// zip and KAP files in current dir
			File[] zips = dir
					.listFiles(new ActivityHelper.ChartZipFilter());
			if (zips != null) {
				for (File file : zips) {
					files.add(file);
					// early return
					if (isCancelled())
						return;
				}
			}
			File[] kaps = dir.listFiles(new ActivityHelper.ExtensionFilter("KAP"));
			if (kaps != null) {
				for (File file : kaps) {
					files.add(file);
					// early return
					if (isCancelled())
						return;
				}
			}
			// search in subdirs
			File[] subDirs = dir
					.listFiles(new ActivityHelper.ReadableDirFilter());
			if (subDirs != null) {
				for (File d : subDirs) {
					collectChartFiles(d, files);
					// early return
					if (isCancelled())
						return;
				}
			}
		}
	}

	/**
	 * An inner class so it can reach the activity's handler; FileObserver calls onEvent on its own
	 * thread, so work is passed to the main thread through messages.
	 */
	private class DownloadWatcher extends FileObserver {

		private String dirPath;

		public DownloadWatcher(String path) {
			super(path, CLOSE_WRITE);
			dirPath = path;
		}

		@Override
		public void onEvent(int event, String path) {
			if (path != null
					&& (path.toUpperCase(Locale.US).endsWith(".ZIP") || path
							.toUpperCase(Locale.US).endsWith(".KAP"))) {

				// The hash of the file name serves as a message code for each file. Two
				// close-writes for a.zip within a second leave one pending message, which fires a
				// second after the last one. path is relative to the watched directory, so the
				// full path is built with "/".
				int what = path.hashCode();
				// Read once: onDestroy sets the field to null on the main thread.
				ImportHandler handler = ImportList.this.handler;
				Message msg = Message.obtain(handler, what);
				Bundle b = new Bundle();
				b.putString("path", dirPath + "/" + path);
				msg.setData(b);
				if (handler != null) {
					handler.removeMessages(what);
					// delay the import, repeated events for the same file restart the delay
					handler.sendMessageDelayed(msg, 1000L);
				}
			}
		}
	}

	/**
	 * Builds a list item from a file. KAP files get a parsed header plus the updated check; every
	 * other file is opened as a ZIP to count its chart entries. Example: Bay.kap maps to Bay.mnx,
	 * which is looked up as charts/Default/Bay.mnx under each storage directory.
	 */
	private static ChartItem buildChartItem(Context context, File file) {
		ChartItem item = new ChartItem();
		item.file = file;

		if (file != null
				&& file.getName().toUpperCase(Locale.US).endsWith(".KAP")) {

			item.chart = new BsbHeader(file);

			// check if a chart file exists in charts dir
			String chartName = file.getName().replaceAll(
					"(\\.kap$|\\.KAP)$", ".mnx");
			// set default value
			item.updated = false;
			// The loop does not stop at a match, and once updated is true it stays true.
			for (File root : ActivityHelper.getStorageDirs(context)) {
				StringBuilder sb = new StringBuilder();
				sb.append("charts").append(File.separator).append("Default")
						.append(File.separator).append(chartName);
				File target = new File(root, sb.toString());
				if (target.exists()) {
					item.updated = true;
				}
			}
		} else {
			// check possible archive
			try {
				ZipFile zipFile = new ZipFile(file);
				Enumeration<? extends ZipEntry> zipFileEntries = zipFile
						.entries();
				int count = 0;
				while (zipFileEntries.hasMoreElements()) {
					String name = zipFileEntries.nextElement().getName()
							.toUpperCase();
					if (name.endsWith(".KAP") || name.endsWith(".MNX"))
						count++;
				}
				zipFile.close();
				item.archiveChartCount = count;
			} catch (Exception e) {
				// Any failure, such as a file that is not a ZIP, gives -1, which getView shows as
				// "invalid Archive".
				item.archiveChartCount = -1;
			}
		}
		return item;
	}

	/**
	 * chartList is the same list passed to the ArrayAdapter constructor; addDownloadedChart and
	 * onRetainNonConfigurationInstance read it as the adapter's contents.
	 */
	private static class ChartAdapter extends ArrayAdapter<ChartItem> {
		private Context context;
		private ArrayList<ChartItem> chartList;

		public ChartAdapter(Context context, int textViewResourceId,
				ArrayList<ChartItem> items) {
			super(context, textViewResourceId, items);
			this.chartList = items;
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled row views are reused, and list_chart is inflated only when there is none;
			// each child view is null-checked before use.
			View view = convertView;
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.list_chart, null);
			}
			ChartItem item = getItem(position);
			if (item != null) {
				ImageView iv = (ImageView) view.findViewById(R.id.icon);
				TextView tv;
				tv = (TextView) view.findViewById(R.id.chart_filename);
				TextView name = (TextView) view.findViewById(R.id.chart_name);
				TextView data = (TextView) view.findViewById(R.id.chart_data);

				// set icon bitmap
				if (iv != null) {
					// KAP with an existing .mnx shows the ok icon, KAP without one shows the
					// update icon, and any non-KAP item shows the archive icon.
					if (item.chart != null) {
						if (item.updated)
							iv.setImageDrawable(okDrawable);
						else
							iv.setImageDrawable(updateDrawable);
					} else {
						iv.setImageDrawable(archiveDrawable);
					}
				}

				// set filename
				if (tv != null) {
					// Size is in whole kilobytes by integer division, e.g. 1536 bytes shows as
					// "1kB".
					tv.setText(Html.fromHtml("<b>" + item.file.getName()
							+ "</b> (" + (item.file.length() / 1024) + "kB "
							+ item.file.getParent() + ")"));
				}

				// set description
				if (name != null) {
					if (item.chart != null)
						name.setText(item.chart.name);
					else
						name.setText("");
				}

				// set data
				if (data != null) {
					if (item.chart != null) {
						// A whole-number scale is printed without decimals, e.g. 50000.0 gives
						// "1:50000", while 12500.5 gives "1:12500.50" with the default locale's
						// separator; the raster size follows as "(WxH)".
						data.setText("1:"
								+ ((item.chart.scale == (long) item.chart.scale) ? Long
										.toString((long) item.chart.scale)
										: String.format("%.2f",
												item.chart.scale))
								+ " ("
								+ item.chart.rasterSize.width
								+ "x"
								+ item.chart.rasterSize.height + ")");
					} else {
						// A count of 1 uses the singular text; 0 or -1 shows "invalid Archive".
						if (item.archiveChartCount > 0) {
							if (item.archiveChartCount == 1)
								data.setText("Archive with 1 chart");
							else
								data.setText("Archive with "
										+ item.archiveChartCount + " charts");
						} else {
							data.setText("invalid Archive");
						}
					}
				}
			}
			return view;
		}
	}
}
