/*
 * Lets the user browse directories and pick one, returning its path in the result extra "Path"
 * with RESULT_OK, or RESULT_CANCELED on cancel, back, or when no start directory exists. onCreate
 * picks a start directory, fills a FileListAdapter from it, and wires list clicks that move
 * currentDir into a subdirectory or to its parent, reloading the same adapter each time.
 * currentDir is the shared state: the buttons read it, the click handler changes it, and
 * onRetainNonConfigurationInstance hands it to the next instance after a configuration change such
 * as rotation.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.taldevan.marinenavigator2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class PathChooser extends ListActivity
{

	/**
	 * Loaded once in onCreate and reused by every row in getView instead of being fetched per row.
	 */
	private Drawable chartIcon;
	private Drawable archiveIcon;
	private Drawable folderIcon;

	/**
	 * Directory being shown; null until onCreate resolves a start directory.
	 */
	private File currentDir = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		ActivityHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Caching the icons drawables
		Resources res = getResources();
		chartIcon = res.getDrawable(R.drawable.ic_list_chart);
		archiveIcon = res.getDrawable(R.drawable.ic_list_archive);
		folderIcon = res.getDrawable(R.drawable.ic_list_folder);

		setContentView(R.layout.path_chooser_activity);

		OnClickListener buttonHandler = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch (v.getId())
				{
					case R.id.cancel:
						setResult(Activity.RESULT_CANCELED);
						finish();

						break;

					case R.id.set_path:
						// A null or unreadable directory keeps the activity open with a toast
						// instead of returning a path.
						if ((currentDir == null) || (!currentDir.canRead()))
						{
							Toast.makeText(PathChooser.this, "invalid directory", Toast.LENGTH_LONG).show();

							break;
						}

						Bundle bundle = new Bundle();
						bundle.putString("Path", currentDir.getPath());

						Intent mIntent = new Intent();
						mIntent.putExtras(bundle);
						setResult(RESULT_OK, mIntent);

						finish();

						break;
				}
			}
		};
		Button button = (Button) findViewById(R.id.set_path);
		button.setOnClickListener(buttonHandler);
		button = (Button) findViewById(R.id.cancel);
		button.setOnClickListener(buttonHandler);

		// restore current dir after a screen flip
		final RetainedState data = (RetainedState) getLastNonConfigurationInstance();

		if (data == null)
		{
			String path = getIntent().getStringExtra("Path");
			if (path != null)
			{
				currentDir = new File(path);
			}
		}
		else
		{
			currentDir = data.dir;
		}

		// Falls back to the external storage root when the requested path is missing or not a
		// directory, but only while that storage is mounted; otherwise currentDir stays as it was.
		if (currentDir == null || !currentDir.isDirectory())
		{
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			{
				currentDir = Environment.getExternalStorageDirectory();
			}
		}

		if (currentDir != null && currentDir.exists())
		{
			setTitle(currentDir.getPath());
			setTitleColor(0xffa0ffa0);
			ArrayList<File> files = new ArrayList<File>();
			// The adapter keeps this same list and loadDirectory refills it in place, so later
			// navigation only reloads and notifies.
			FileListAdapter adapter = new FileListAdapter(this, R.layout.list_folder, files);
			adapter.loadDirectory(currentDir);
			setListAdapter(adapter);

			ListView listView = getListView();
			listView.setTextFilterEnabled(true);

			listView.setOnItemClickListener(new OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						File f = ((File) parent.getItemAtPosition(position));
						// The ".." row is a bare File whose name is "..", so it is mapped to the
						// real parent of currentDir; at the filesystem root getParentFile returns
						// null and the check below shows the toast. Chart and archive rows are not
						// directories, so their clicks are ignored.
						if (f.getName().equals(".."))
						{
							f = currentDir.getParentFile();
						}
						else if (!f.isDirectory())
						{
							return;
						}

						if ((f == null) || (!f.canRead()))
						{
							Toast.makeText(PathChooser.this, "invalid directory", Toast.LENGTH_LONG).show();
						}
						else
						{
							currentDir = f;

							setTitle(currentDir.getPath());

							FileListAdapter adapter = (FileListAdapter) getListAdapter();
							adapter.loadDirectory(currentDir);
							adapter.notifyDataSetChanged();
						}
					}
				});
		}
		else
		{
			Toast.makeText(PathChooser.this, "external MEDIA not available", Toast.LENGTH_LONG).show();
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

	private class FileListAdapter extends ArrayAdapter<File>
	{
		private ArrayList<File> entries;

		public FileListAdapter(Context context, int textResourceId, ArrayList<File> objects)
		{
			super(context, textResourceId, objects);
			this.entries = objects;
		}

		public void loadDirectory(File dir)
		{
			// Clearing first means each call shows only the new directory, never entries left over
			// from the previous one.
			entries.clear();

			// add the directories that do not have a MNX file with the
			// same base name
			File[] files = dir.listFiles(new ActivityHelper.ReadableDirFilter());
			if (files != null)
			{
				for (File f : files)
				{
					// Example: a directory "Charts" is hidden when "Charts.mnx" sits beside it in
					// the same parent.
					if (!new File(f.getPath() + ".mnx").exists())
					{
						entries.add(f);
					}
				}
			}

			// add the charts
			files = dir.listFiles(new ActivityHelper.ExtensionFilter("KAP"));
			if (files != null)
			{
				entries.addAll(Arrays.asList(files));
			}

			// add the ZIP files
			files = dir.listFiles(new ActivityHelper.ExtensionFilter("ZIP"));
			if (files != null)
			{
				entries.addAll(Arrays.asList(files));
			}
			
			// Sorting happens before ".." is inserted, so ".." is always the first row whatever
			// the names. Example: folder "b", "a.kap" and "C.zip" sort to b, a.kap, C.zip, and
			// then ".." goes in front.
			Collections.sort(entries, new FolderFirstComparator());
			entries.add(0, new File(".."));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_folder, null);
			}

			File f = getItem(position);
			if (f != null)
			{
				ImageView icon = (ImageView) v.findViewById(R.id.folder_icon);
				if (icon != null)
				{
					// Upper-casing gives "chart.kap" and "CHART.KAP" the same icon; any name
					// without a .KAP or .ZIP ending, ".." included, gets the folder icon.
					String name = f.getName().toUpperCase();
					if (name.endsWith(".KAP"))
					{
						icon.setImageDrawable(chartIcon);
					}
					else if (name.endsWith(".ZIP"))
					{
						icon.setImageDrawable(archiveIcon);
					}
					else
					{
						icon.setImageDrawable(folderIcon);
					}
				}

				TextView text = (TextView) v.findViewById(R.id.folder_filename);
				if (text != null)
					text.setText(f.getName());
			}
			return v;
		}
	}

	/**
	 * Carries only currentDir across a configuration change, through
	 * onRetainNonConfigurationInstance and getLastNonConfigurationInstance.
	 */
	private class RetainedState
	{
		File dir;
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		super.onRetainNonConfigurationInstance();
		RetainedState data = new RetainedState();
		data.dir = currentDir;

		return data;
	}

	@Override
	public void onBackPressed()
	{
		// Back is treated like the cancel button, so the caller gets RESULT_CANCELED and no path.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	private class FolderFirstComparator implements Comparator
	{
		@Override
		public int compare(Object o1, Object o2)
		{
			return compareFiles((File) o1, (File) o2);
		}

		public int compareFiles(File file1, File file2)
		{
			// Directories come before files; within each group names compare case-insensitively,
			// so "alpha" precedes "Beta".
			if (file1.isDirectory() && file2.isDirectory())
			{
				return file1.getName().compareToIgnoreCase(file2.getName());
			}
			else if (file1.isDirectory())
			{
				return -1;
			}
			else if (file2.isDirectory())
			{
				return +1;
			}	
			return file1.getName().compareToIgnoreCase(file2.getName());
		}
		
	}
	
}
