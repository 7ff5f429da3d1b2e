/*
 * Shows the GPX route files found directly in bsb_root/routes on external storage and returns the
 * chosen file as "route_path" with RESULT_OK. onCreate checks the storage and the directory, fills
 * the list through collectRouteFiles, sorts it with FileNameComparator and wraps it in
 * RouteFileAdapter. A long press opens a context menu whose delete entry removes the file from
 * disk and then from the adapter. Missing storage or a missing routes directory cancels the
 * activity with a toast.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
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
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.taldevan.marinenavigator2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class RouteFileList extends ListActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		ActivityHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
        	// Resolved under the external storage root, which is read only after the mounted check
        	// above.
        	File routeDir = new File(Environment.getExternalStorageDirectory(), "bsb_root" + File.separator+"routes");
        	if (routeDir != null && routeDir.isDirectory())
        	{
    			ListView listView = getListView();
    			listView.setTextFilterEnabled(true);
    			// Needed so that a long press on a row opens the menu built in
    			// onCreateContextMenu.
    			registerForContextMenu(listView);
    
    			listView.setOnItemClickListener (new OnItemClickListener()
    			{
        			@Override
        			public void onItemClick (AdapterView<?> parent, View view, int position, long id)
        			{
        				Bundle routePath = new Bundle();
        				File f = (File)parent.getItemAtPosition(position);
        				// A null row still returns RESULT_OK, with an empty string as the path.
        				if (f != null)
        				{
        					routePath.putString("route_path", f.getAbsolutePath());
        				}
        				else
        				{
        					routePath.putString("route_path", "");
        				}
        					
        				Intent mIntent = new Intent();
        				mIntent.putExtras(routePath);
        				setResult(RESULT_OK, mIntent);
        					
        				finish();
        			}
    			});
        			
    			ArrayList<File> fileNames = new ArrayList<File>();
    			// The title shows the relative path only, not the absolute storage location.
    			setTitle("Routes: " + "bsb_root" + File.separator + "routes");
    			collectRouteFiles(routeDir,fileNames);
    			Collections.sort(fileNames, new FileNameComparator());
    			// An empty directory keeps the activity open with an empty list, while a missing
    			// directory cancels it.
    			if (fileNames.isEmpty())
    			{
    				Toast.makeText(this, "No routes found.", Toast.LENGTH_LONG).show();
    			}
    			setListAdapter(new RouteFileAdapter(this, R.layout.list_route_file, fileNames));
        	}
        	else
        	{
				Toast.makeText(this, "No routes found", Toast.LENGTH_LONG).show();
				setResult(Activity.RESULT_CANCELED);
				finish();
        	}
		}
		else
		{
			Toast.makeText(this, "MEDIA not mounted", Toast.LENGTH_LONG).show();
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}
	
	private class RouteFileAdapter extends ArrayAdapter<File>
	{
		private ArrayList<File> routes;

		public RouteFileAdapter(Context context, int textResourceId, ArrayList<File> items)
		{
            super(context, textResourceId, items);
            this.routes = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			
			if (v == null)
			{
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_route_file, null);
			}
			
			File file = getItem(position);
			if (file != null)
			{
				TextView text = (TextView) v.findViewById(R.id.route_filename);
				TextView data = (TextView) v.findViewById(R.id.route_data);
				if (text != null)
				{
					text.setText(file.getName());
				}
				if (data != null)
				{
					// Size is in whole kilobytes by integer division: a 3000-byte file shows "2kB"
					// followed by its parent directory.
					data.setText(file.length()/1024+"kB - "+file.getParent());
				}
               
			}
			return v;
		}
	}

	@Override
	public void onCreateContextMenu(android.view.ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		// The inflated menu supplies the delete_route item handled in onContextItemSelected.
		inflater.inflate(R.menu.context_list_route_file, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;

		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		RouteFileAdapter adapter = (RouteFileAdapter) getListAdapter();

		switch (item.getItemId())
		{
			case R.id.delete_route:
				// The context menu position indexes the adapter's rows, which a typed filter may
				// narrow. A row is removed only after the file was actually deleted from disk.
				File file = adapter.getItem(info.position);
				if (file.delete())
				{
					// remove drops the entry from the adapter's full list: routes, or the copy a
					// typed filter keeps of it.
					adapter.remove(file);
					adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, "Cannot delete route file", Toast.LENGTH_LONG).show();
				}
				// Marked handled even when deletion failed, so the event is not passed on to the
				// superclass.
				handled = true;
				break;
			
			default:
				handled = super.onContextItemSelected(item);
				break;
		}
		return handled;
	}

	private void collectRouteFiles(File dir, ArrayList<File> result)
	{
		// An unreadable directory or a null result list leaves the result unchanged; only the
		// directory's own entries are scanned, not its subdirectories.
		if (dir.canRead())
		{
			if (result == null) return;
			
			File[] files = dir.listFiles(new ActivityHelper.ExtensionFilter("GPX"));
			// listFiles yields null when the directory cannot be listed, and then nothing is
			// added.
			if (files != null)
			{
				for(File f : files)
				{
					result.add(f);
				}
			}
		}
	}
}
