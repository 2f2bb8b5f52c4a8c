/*
 * Lists apk archives found anywhere on the file system outside /system, and lets the user install
 * the package each one contains or launch the copy already installed. onCreate sets up the list,
 * its click handling and the storage permission. Scanning starts in listFiles, either at once or
 * from onRequestPermissionsResult once the permission is granted. Each archive the FileWalker
 * reports is parsed into an ApplicationData and appended to listItems on the UI thread. The
 * progress bar serves as the list's empty view until the first entry arrives, and the adapter is
 * refreshed on resume and after the installer returns.
 */
package com.galteria;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.galteria.adapters.APKEntryAdapter;
import com.galteria.util.AppManager;
import com.galteria.util.ApplicationData;
import com.galteria.util.FileWalker;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class AppInstallActivity extends AppCompatActivity {
    private ArrayList<ApplicationData> listItems;
    private ListView apkList;
    private ArrayAdapter<ApplicationData> listAdapter;

    /**
     * Created in listFiles, so it stays null until the permission is granted, which onDestroy
     * checks.
     */
    private FileWalker walker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_install);
        apkList = findViewById(R.id.list_view_apks);
        listItems = new ArrayList<>();
        listAdapter = new APKEntryAdapter(this, R.layout.apk_entry, listItems);
        apkList.setEmptyView(findViewById(R.id.progress_bar_load_apks));
        apkList.setAdapter(listAdapter);

        apkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The entry is compared with any installed package of the same name.
                final ApplicationData appdata = listAdapter.getItem(position);
                if (AppManager.isAppInstalled(AppInstallActivity.this, appdata.packageInfo.packageName)) {
                    // An archive versionCode above the installed one, say 12 against 10, means the
                    // installed copy is older and only a message is shown. Equal or lower, say 10
                    // against 10, offers to launch the installed app.
                    if (appdata.packageInfo.versionCode > AppManager.getVersionCode(AppInstallActivity.this, appdata.packageInfo.packageName)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AppInstallActivity.this);
                        builder.setMessage("An older version of this app is already installed.");
                        builder.setCancelable(true);
                        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.create().show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AppInstallActivity.this);
                        builder.setMessage("This app is already installed on your device.");
                        builder.setCancelable(true);
                        builder.setNegativeButton("LAUNCH", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                boolean success = false;

                                try {
                                    Intent i = getPackageManager().getLaunchIntentForPackage(appdata.packageInfo.packageName);
                                    if (i != null) {
                                        i.addCategory(Intent.CATEGORY_LAUNCHER);
                                        startActivity(i);
                                        success = true;
                                    }
                                } catch (ActivityNotFoundException e) {

                                }

                                if (!success) {
                                    Toast.makeText(AppInstallActivity.this, "Failed to launch app.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        builder.create().show();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AppInstallActivity.this);
                    builder.setMessage("Would you like to install this app?");
                    builder.setCancelable(true);
                    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The file Uri and the package-archive MIME type hand the apk to the
                            // system installer; onActivityResult then redraws the list whatever
                            // the result.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(appdata.apkFile), "application/vnd.android.package-archive");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivityForResult(intent, 0);
                        }
                    });
                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.create().show();
                }
            }
        });


        // Scanning needs read access to storage; without it the request below is made and
        // listFiles waits for the answer.
        String permission = "android.permission.READ_EXTERNAL_STORAGE";
        int res = checkCallingOrSelfPermission(permission);
        if (res == PackageManager.PERMISSION_GRANTED) {
            listFiles();
        } else {
            // Request code 0 is the one onRequestPermissionsResult checks; a denial leaves the
            // list empty with the progress bar showing.
            ActivityCompat.requestPermissions(this, new String[]{permission}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 0) {
            // The result array is empty when the request was interrupted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                listFiles();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        listAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        // Redraws the rows when the user comes back, for example from the installer.
        listAdapter.notifyDataSetChanged();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The walker only exists once the storage permission was granted
        if (walker != null)
            walker.cancel(true);
        super.onDestroy();
    }

    private void listFiles() {
        walker = new FileWalker(new File("/"), new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Accepts for example /sdcard/Download/a.apk, but rejects /system/app/b.apk and
                // any name not ending in .apk.
                return pathname.getName().endsWith(".apk") && !pathname.getAbsolutePath().startsWith("/system");
            }
        }, FileWalker.NO_FILTER, new FileWalker.FileFoundListener() {
            @Override
            public void onFileFound(File f) {
                PackageManager pm = getPackageManager();
                // Archives the package manager can't parse give null and are skipped.
                PackageInfo pi = pm.getPackageArchiveInfo(f.getAbsolutePath(), PackageManager.GET_ACTIVITIES);

                if (pi == null || pi.applicationInfo == null)
                    return;

                ApplicationData data = new ApplicationData();
                data.packageInfo = pi;
                // The list shows the file name, not the app label.
                data.name = f.getName();
                ApplicationInfo appInfo = pi.applicationInfo;
                // The archive's ApplicationInfo gets this file as its source paths so that
                // loadIcon can read the icon from the apk.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    appInfo.sourceDir = f.getPath();
                    appInfo.publicSourceDir = f.getPath();

                }
                data.icon = data.packageInfo.applicationInfo.loadIcon(getPackageManager());
                data.totalSize = f.length();
                data.apkFile = f;
                // Add to list
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // listItems backs the adapter, so both change together on the UI thread.
                        listItems.add(data);
                        listAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
        // Starts the walk; each accepted file reaches onFileFound above.
        walker.run();
    }
}
