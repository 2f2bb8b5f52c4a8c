/*
 * Builds the launcher list from every installed package, each with its label and icon, and hands
 * it to the adapter, which sorts the labels without regard to case and filters them as the search
 * text changes. A size lookup starts for each app here. It fills that app's ApplicationData later
 * on another thread and reports back through onFinishedLoading, which redraws the list on the UI
 * thread. Tapping a row opens AppInfoActivity with the sizes when they are known. Multi-choice
 * mode sends one system uninstall request per checked row, and onResume drops rows whose package
 * is gone.
 */
package com.galteria;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.galteria.adapters.ApplicationEntryAdapter;
import com.galteria.util.AppManager;
import com.galteria.util.ApplicationData;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * The launcher screen: the installed apps sorted and filtered by name. Tapping one opens its
 * details, a long press starts selecting apps to uninstall.
 */
public class MainActivity extends AppCompatActivity implements AppManager.FillPackageSizeCallback {
    /**
     * The same list object is handed to the adapter's constructor; onResume walks it to find the
     * packages that were uninstalled.
     */
    private ArrayList<ApplicationData> apps;
    private ApplicationEntryAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ListView appList = findViewById(R.id.list_view_apps);
        apps = new ArrayList<>();
        listAdapter = new ApplicationEntryAdapter(this, R.layout.application_entry, apps);
        // Compares labels ignoring case, so "calendar" sorts before "Camera" even though lowercase
        // letters come after uppercase ones in plain string order.
        listAdapter.setSorter(new Comparator<ApplicationData>() {
            @Override
            public int compare(ApplicationData a, ApplicationData b) {
                return a.name.compareToIgnoreCase(b.name);
            }
        });
        appList.setAdapter(listAdapter);

        PackageManager pm = getPackageManager();
        ArrayList<ApplicationData> installed = new ArrayList<>();
        // Flags 0 ask for the basic package record only; activities and permissions are not loaded
        // for the list.
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            ApplicationData data = new ApplicationData();
            data.packageInfo = info;
            data.name = info.applicationInfo.loadLabel(pm).toString();
            data.icon = info.applicationInfo.loadIcon(pm);
            installed.add(data);
            // The lookup finishes after this loop, often after addAll, and writes the sizes
            // straight into data, so only a redraw is needed once it ends.
            AppManager.fillPackageSizeInfo(this, data, this);
        }
        // Filtering sorts the rows as well
        listAdapter.addAll(installed);

        ((EditText) findViewById(R.id.edit_text_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                listAdapter.filter(s.toString());
            }
        });

        appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ApplicationData data = listAdapter.getItem(position);
                Intent intent = new Intent(MainActivity.this, AppInfoActivity.class);
                // AppInfoActivity reads these extra keys, so their names must stay in step with
                // it.
                intent.putExtra("package_name", data.packageInfo.packageName);
                // Without the sizes the details screen loads them itself
                if (data.totalSize > 0) {
                    intent.putExtra("total_size", data.totalSize);
                    intent.putExtra("cache_size", data.totalCacheSize);
                    intent.putExtra("data_size", data.totalDataSize);
                    intent.putExtra("apk_size", data.totalCodeSize);
                }
                startActivity(intent);
            }
        });

        appList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        appList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Each check or uncheck flips the adapter's record for that position, and the
                // title shows the running count, such as "3 selected".
                listAdapter.toggleSelection(position);
                mode.setTitle(listAdapter.getSelectedCount() + " selected");
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.menu_uninstall, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False tells the framework the menu inflated in onCreateActionMode needs no
                // update.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() != R.id.menu_delete)
                    return false;
                // The keys are list positions, which getItem turns back into rows.
                SparseBooleanArray selected = listAdapter.getSelectedIds();
                for (int i = 0; i < selected.size(); i++) {
                    String packageName = listAdapter.getItem(selected.keyAt(i)).packageInfo.packageName;
                    // Each package gets its own system uninstall screen, so picking three apps
                    // opens three confirmations.
                    startActivity(new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:" + packageName)));
                }
                // Ending the mode calls onDestroyActionMode, which clears the adapter's selection.
                mode.finish();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                listAdapter.removeSelection();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Apps uninstalled while this screen was hidden leave the list
        ArrayList<ApplicationData> removed = new ArrayList<>();
        for (ApplicationData data : apps) {
            if (!AppManager.isAppInstalled(this, data.packageInfo.packageName))
                removed.add(data);
        }
        listAdapter.removeAll(removed);
    }

    /** Sizes arrive off the UI thread, one app at a time. */
    @Override
    public void onFinishedLoading() {
        // Views may only be touched on the UI thread, and the size callback arrives on a pool or
        // binder thread; each finished app causes one redraw.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The two entries open the archive finder and the system information screen; other items
        // go to the default handling.
        switch (item.getItemId()) {
            case R.id.menu_apk_finder:
                startActivity(new Intent(this, AppInstallActivity.class));
                return true;
            case R.id.menu_system_info:
                startActivity(new Intent(this, SystemInfo.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
