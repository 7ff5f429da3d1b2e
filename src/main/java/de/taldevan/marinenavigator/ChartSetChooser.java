/*
 * Lists the chart sets found as readable subfolders of "charts" in every storage directory, lets
 * the user pick, create or delete one, and reports the choice back to the calling activity.
 * onCreate attaches a ChartSetAdapter to an empty list and fills it through reload. reload runs
 * again whenever the window regains focus, so folders changed elsewhere appear. A tap returns the
 * picked name under the "ChartSetName" extra with RESULT_OK, back returns RESULT_CANCELED, and the
 * import menu entry returns RESULT_FIRST_USER. Dialog 0 creates a folder under the app's external
 * files directory, and the context menu deletes same-named folders across all storage directories.
 */
package de.taldevan.marinenavigator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.taldevan.marinenavigator2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ChartSetChooser extends ListActivity {

    /**
     * Logging tag identifying this object
     */
    private static final String TAG = ChartSetChooser.class.getName();

    /**
     * Folder icon
     */
    private Drawable folderIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the views inflated
        // afterwards pick it up.
        ActivityHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Resources
        folderIcon = getResources().getDrawable(R.drawable.chart_set);

        // Set title
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The title shows the chart set name currently stored under the same key that a selection
        // returns, or nothing if none is stored.
        setTitle(sharedPref.getString("ChartSetName", ""));
        setContentView(R.layout.chart_chooser_activity);

        // Fill list with chartsets
        ChartSetAdapter adapter = new ChartSetAdapter(this, R.layout.list_folder, new ArrayList<ChartSetAdapter.ChartSetItem>());
        // The list handed to the constructor is also kept as the adapter's items field, so
        // reload's in-place clear and addAll change the rows shown; it is filled before the
        // adapter is attached.
        adapter.reload();
        setListAdapter(adapter);
        ListView listView = getListView();
        // Typing narrows the rows through ArrayAdapter's filter, so positions refer to the
        // filtered rows, and items are read through the adapter rather than from the backing list.
        listView.setTextFilterEnabled(true);
        // Long-pressing a row then calls onCreateContextMenu and onContextItemSelected.
        registerForContextMenu(listView);

        // Single click: Accept changes and close activity
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // Reading through the parent returns the item of the row actually shown, even
                // while a filter is active.
                String selectedChartSet = ((ChartSetAdapter.ChartSetItem) parent.getItemAtPosition(position)).name;

                // Return selected element
                Bundle bundle = new Bundle();
                // The caller receives the folder name; the chart count is not returned.
                bundle.putString("ChartSetName", selectedChartSet);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Called when window gets initially visible or gets focused
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Update adapter
        if (hasFocus) {
            // Runs each time the window gains focus, for example after returning from a started
            // activity, so the list reflects the folders as they are now.
            ChartSetAdapter adapter = (ChartSetAdapter) getListAdapter();
            adapter.reload();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Do not save settings when user clicks back
     */
    @Override
    public void onBackPressed() {
        // No intent is attached, so the caller gets no chart set name.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Managed dialogs are created once per id and then reused, so the same EditText keeps its
        // earlier text when the dialog is shown again.
        switch (id) {

            // Ask for the name of a new chart set
            case 0: {
                final EditText input = new EditText(this);
                input.setId(0);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                // Create message
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Chartset name: ")
                        .setCancelable(false)
                        .setView(input)
                        .setPositiveButton("Create", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The folder is created only under the app's external files
                                // directory, even when getStorageDirs reports more locations; the
                                // typed text is used unchanged as the folder name.
                                File directory = new File(getExternalFilesDir(null), "charts" + File.separator + input.getText().toString());
                                directory.mkdirs();

                                ChartSetAdapter chartSetAdapter = (ChartSetAdapter) getListAdapter();
                                // The new row starts with a chart count of 0 and is appended
                                // unsorted; it takes its sorted place at the next reload.
                                chartSetAdapter.add(chartSetAdapter.new ChartSetItem(input.getText().toString()));
                                chartSetAdapter.notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                dialog = builder.create();
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.basic_menu, menu);
        // The create entry is shown only through this call.
        menu.findItem(R.id.create_chartset).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.migrate_chart:
                startActivity(new Intent(this, MigrateChartSetsActivity.class));
                handled = true;
                break;

            case R.id.create_chartset:
                showDialog(0);
                handled = true;
                break;

            case R.id.settings:
                startActivity(new Intent(this, Preferences.class));
                handled = true;
                break;

            case R.id.import_chart:
                // RESULT_FIRST_USER with an empty intent is a third outcome, distinct from OK and
                // CANCELED, that the caller has to handle for the import entry.
                setResult(RESULT_FIRST_USER, new Intent());
                finish();
                handled = true;
                break;

            case R.id.show_help:
                startActivity(new Intent(this, Help.class));
                handled = true;
                break;
        }

        // Ids not listed above are passed on to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.context_list_chartsets, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The cast holds because only the list view is registered for a context menu.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ChartSetAdapter adapter = (ChartSetAdapter) getListAdapter();
        // The position indexes the rows the adapter shows, which a text filter may narrow.
        ChartSetAdapter.ChartSetItem entry = adapter.getItem(info.position);

        switch (item.getItemId()) {
            case R.id.delete_chartset:
                File directories[] = ActivityHelper.getStorageDirs(this);

                // If getStorageDirs returns null, nothing is deleted and the row stays, yet the
                // item still counts as handled.
                if (directories != null) {
                    for (File directory : directories) {
                        // Look in default chart directory
                        File chartsetDirectory = new File(directory, "charts" + File.separator + entry.name);

                        // Every storage directory holding a folder of this name loses it. This
                        // matches reload, which merges same-named folders from all directories
                        // into one row.
                        if (chartsetDirectory.isDirectory()) {
                            ActivityHelper.deleteRecursive(chartsetDirectory);
                        }
                    }

                    // The row is removed only after all matching folders have been handled.
                    adapter.remove(entry);
                    adapter.notifyDataSetChanged();
                }
                handled = true;
                break;
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * Chart set adapter
     */
    private class ChartSetAdapter extends ArrayAdapter<ChartSetAdapter.ChartSetItem> {

        /**
         * Same list object that the superclass displays; reload mutates it in place rather than
         * replacing it.
         */
        private ArrayList<ChartSetItem> items;

        public ChartSetAdapter(Context context, int textViewResourceId, ArrayList<ChartSetItem> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        /**
         * Load directory content
         */
        public void reload() {
            // Keyed by folder name, so same-named sets in several storage directories merge into
            // one row with summed counts: "Baltic" holding 3 MNX files in one directory and 2 in
            // another gives one row showing 5 charts.
            Map<String, ChartSetItem> chartSets = new HashMap<String, ChartSetItem>();
            File directories[] = ActivityHelper.getStorageDirs(ChartSetChooser.this);

            if (directories != null) {
                for (File directory : directories) {
                    // Look in default chart directory
                    File chartsDirectory = new File(directory, "charts");
                    // listFiles returns null when the "charts" folder is missing or cannot be
                    // listed; that directory is then skipped.
                    File list[] = chartsDirectory.listFiles(new ActivityHelper.ReadableDirFilter());

                    if (list != null) {
                        for (File chartSet : list) {
                            ChartSetItem item = chartSets.get(chartSet.getName());

                            if (item == null) {
                                item = new ChartSetItem(chartSet.getName());
                            }

                            // Only files accepted by the MNX extension filter count as charts;
                            // other files in the folder are ignored.
                            File charts[] = chartSet.listFiles(new ActivityHelper.ExtensionFilter("MNX"));

                            if (charts != null) {
                                item.chartCount += charts.length;
                            }

                            chartSets.put(chartSet.getName(), item);
                        }
                    }
                }
            }

            // HashMap order is arbitrary, so the rows are sorted after being copied in.
            items.clear();
            items.addAll(chartSets.values());
            // Sorting uses ChartSetItem.compareTo, which ignores case, so "alpha" comes before
            // "Beta".
            Collections.sort(items);
        }

        /**
         * Called for rendering list items
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused when available; otherwise list_folder is inflated
            // without a parent.
            View v = convertView;

            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_folder, null);
            }

            ChartSetItem item = getItem(position);

            // Each field is set only if the layout contains the matching view id.
            if (item != null && item.name != null) {
                // Insert icon
                ImageView icon = (ImageView) v.findViewById(R.id.folder_icon);
                if (icon != null) {
                    icon.setImageDrawable(ChartSetChooser.this.folderIcon);
                }

                // Insert filename
                TextView content = (TextView) v.findViewById(R.id.folder_filename);
                if (content != null) {
                    content.setText(item.name);
                }

                // Insert data
                TextView data = (TextView) v.findViewById(R.id.folder_data);

                if (data != null) {
                    // Only a count of exactly 1 takes the singular: "1 chart", but "0 charts" and
                    // "2 charts".
                    data.setText(Integer.toString(item.chartCount) +
                            (item.chartCount == 1 ? " chart" : " charts"));
                }
            }

            return v;
        }

        /**
         * Chartset item entry
         */
        protected class ChartSetItem implements Comparable {

            /**
             * The folder name, which is also the key for merging in reload and the folder deleted
             * from the context menu.
             */
            String name;
            int chartCount;

            @Override
            public int compareTo(Object o) {
                // Comparable is used raw, so comparing against anything other than a ChartSetItem
                // throws ClassCastException.
                return compareByName((ChartSetItem) o);
            }

            public ChartSetItem(String name) {
                this.name = name;
                this.chartCount = 0;
            }

            /**
             * Compare by name, ignoring case (default)
             *
             * @param item other item
             * @return negative, zero or positive value
             */
            public int compareByName(ChartSetItem item) {
                // Names that differ only in case compare as equal, so their relative order after
                // sorting is not defined by name.
                return name.compareToIgnoreCase(item.name);
            }
        }
    }
}
