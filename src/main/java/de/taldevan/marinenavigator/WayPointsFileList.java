/*
 * Lets the user pick a waypoint file from bsb_root/waypoints on external storage and returns its
 * absolute path to the caller as the "waypoints_path" extra with RESULT_OK. The directory's
 * entries accepted by the GPX extension filter are sorted and listed with their size and folder,
 * and a long press offers deletion. If storage is not mounted or the directory is missing, it
 * shows a message and finishes with RESULT_CANCELED.
 */
package de.taldevan.marinenavigator;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.taldevan.marinenavigator2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class WayPointsFileList extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		ActivityHelper.applyTheme(this);
		
		super.onCreate(savedInstanceState);

		// full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File path = new File(Environment.getExternalStorageDirectory(), "bsb_root" + File.separator + "waypoints");

			if (path != null && path.isDirectory()) {

				ListView lv = getListView();
				// Typing filters the rows, so list positions refer to the filtered list.
				lv.setTextFilterEnabled(true);

				registerForContextMenu(lv);

				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						Bundle bundle = new Bundle();
						// A null row still returns RESULT_OK, with an empty path.
						File file = (File) parent.getItemAtPosition(position);
						if (file != null) {
							bundle.putString("waypoints_path",
									file.getAbsolutePath());
						} else {
							bundle.putString("waypoints_path", "");
						}

						Intent mIntent = new Intent();
						mIntent.putExtras(bundle);
						setResult(RESULT_OK, mIntent);
						finish();					

					}
				});

				ArrayList<File> files = new ArrayList<File>();

				setTitle("Waypoints: " + "bsb_root" + File.separator+ "waypoints");

				collectFiles(path, files);

				Collections.sort(files, new FileNameComparator());

				// An empty directory only shows a notice. Unlike the missing-directory case, the
				// activity stays open with an empty list.
				if (files.isEmpty()) {
					Toast.makeText(this, "No waypoints found.",	Toast.LENGTH_LONG).show();
				}

				FileAdapter adapter = new FileAdapter(this,
						R.layout.list_way_points_file, files);

				setListAdapter(adapter);

			} else {
				Toast.makeText(this, "No waypoints found", Toast.LENGTH_LONG)
						.show();
				setResult(RESULT_CANCELED);
				finish();
			}
		}
		else {
			Toast.makeText(this, "MEDIA not mounted", Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();			
		}

	}

	private class FileAdapter extends ArrayAdapter<File> {

		/**
		 * The list passed to super. Rows are looked up through getItem, since a typed filter
		 * narrows them.
		 */
		private ArrayList<File> files;

		public FileAdapter(Context context, int textViewResourceId,
				ArrayList<File> files) {
			super(context, textViewResourceId, files);
			this.files = files;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			// A row passed back by the list is reused; otherwise a new one is inflated.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_way_points_file, null);
			}

			File file = getItem(position);
			if (file != null) {

				TextView name = (TextView) v
						.findViewById(R.id.way_points_filename);

				TextView data = (TextView) v.findViewById(R.id.way_points_data);

				if (name != null) {
					name.setText(file.getName());
				}

				if (data != null) {
					// Size in whole kilobytes, truncated: a 1500-byte file shows as 1kB.
					data.setText((file.length() / 1024) + "kB - " + file.getParent());
				}
			}

			return v;

		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context_list_way_points_file, menu);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		FileAdapter adapter = (FileAdapter) getListAdapter();

		boolean consumed = false;

		switch (item.getItemId()) {
		case R.id.delete_way_points_file:

			// info.position refers to the shown list, and getItem resolves it through the same
			// filtered view.
			File file = adapter.getItem(info.position);
			// The row is removed only after the file is deleted from storage; on failure the list
			// is left as it was.
			if (file.delete()) {
				adapter.remove(file);
				adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, "Cannot delete waypoints file",
						Toast.LENGTH_LONG).show();
			}

			consumed = true;
			break;

		default:
			// Other menu items go to the default handling.
			consumed = super.onContextItemSelected(item);
			break;

		}

		return consumed;

	}
	



	/**
	 * Adds only the directory's direct entries and does not descend into subdirectories. An
	 * unreadable directory, a null list, or a null listFiles result (an I/O error) adds nothing.
	 */
	private void collectFiles(File dir, ArrayList<File> files) {

		if (dir.canRead() && files != null) {

			File[] list = dir.listFiles(new ActivityHelper.ExtensionFilter("GPX"));

			if (list != null) {
				for (File file : list) {
					files.add(file);
				}
			}
		}
	}
}
