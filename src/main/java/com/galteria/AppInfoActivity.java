/*
 * Shows details of one installed package named by the "package_name" intent extra, and lets the
 * user launch it, open its system details or store page, or uninstall it. onCreate binds the views
 * and passes the launching intent to onNewIntent. onNewIntent loads the package, fills in the
 * header, sizes and install location, then rebuilds the activity and permission rows of the
 * information table. Sizes come from intent extras when a positive total is passed; otherwise
 * AppManager.fillPackageSizeInfo loads them and reports back through onFinishedLoading. The
 * appdata field set there is read by the later actions, and progressDialog is opened before
 * uninstall or system-details requests and closed in onActivityResult under request code 1 or 2.
 */
package com.galteria;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.galteria.util.AppManager;
import com.galteria.util.ApplicationData;
import com.galteria.util.FormattingUtils;

import java.util.ArrayList;

public class AppInfoActivity extends AppCompatActivity implements AppManager.FillPackageSizeCallback {
    /**
     * Set only in onNewIntent once the package is found; it stays null when the first lookup
     * fails, and the delete menu item then does nothing.
     */
    private ApplicationData appdata;

    private TextView textViewTotalSize;
    private TextView textViewCacheSize;
    private TextView textViewDataSize;
    private TextView textViewCodeSize;

    private TextView textViewActivities;
    private TextView textViewPermissions;

    private TextView textViewInstallLocation;

    private TextView textViewAppName;
    private TextView textViewAppVersion;
    private TextView textViewAppVersionCode;
    private TextView textViewPackageName;
    private TextView textViewAppInstallTime;
    private TextView textViewAppUpdateTime;

    /**
     * Play buttons of the current activity rows, kept so onResume can retint them when the app's
     * enabled state changes; cleared whenever the rows are rebuilt.
     */
    private ArrayList<ImageView> actLaunchButtons;

    private ImageView imageViewAppIcon;

    /**
     * Shown before an uninstall or system-details request and dismissed in onActivityResult; each
     * request creates a new one.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_info);
        // Find views
        imageViewAppIcon = findViewById(R.id.image_view_icon);
        textViewAppName = findViewById(R.id.text_view_app_name);
        textViewAppVersion = findViewById(R.id.text_view_app_version);
        textViewPackageName = findViewById(R.id.text_view_package_name);
        textViewAppVersionCode = findViewById(R.id.text_view_version_code);
        textViewAppInstallTime = findViewById(R.id.text_view_install_time);
        textViewAppUpdateTime = findViewById(R.id.text_view_last_update_time);
        textViewTotalSize = findViewById(R.id.text_view_total_size);
        textViewCacheSize = findViewById(R.id.text_view_cache_size);
        textViewDataSize = findViewById(R.id.text_view_data_size);
        textViewCodeSize = findViewById(R.id.text_view_code_size);
        textViewInstallLocation = findViewById(R.id.text_view_install_location);
        textViewActivities = findViewById(R.id.text_view_activities);
        textViewPermissions = findViewById(R.id.text_view_permissions);

        actLaunchButtons = new ArrayList<ImageView>();

        // Runs the same loading path as later intents, so the first display and a reused screen
        // are built the same way.
        onNewIntent(getIntent());
    }

    @Override
    public void onFinishedLoading() {
        // Show the loaded sizes
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textViewTotalSize.setText(FormattingUtils.formatByteCount(appdata.totalSize, true));
                textViewCacheSize.setText(FormattingUtils.formatByteCount(appdata.totalCacheSize, true));
                textViewDataSize.setText(FormattingUtils.formatByteCount(appdata.totalDataSize, true));
                textViewCodeSize.setText(FormattingUtils.formatByteCount(appdata.totalCodeSize, true));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_uninstall, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the delete item even when nothing happens, so the event counts as
        // handled; only other items return false.
        boolean result = true;
        switch(item.getItemId()) {
            case R.id.menu_delete:
                // uninstall the app
                if(appdata == null)
                    break;
                else if(appdata.isSystemApp) {
                    // app is a system app, warn the user
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // A system app can't be uninstalled here, so Yes sends the user to the system
                    // details screen through showInfo, where it can be disabled instead.
                    builder.setTitle("Warning");
                    builder.setMessage("This app is a system app and thus it cannot be removed. Would you like to disable this app?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Open the app's info
                            showInfo(null);
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                    break;
                }
                // Covers the wait for the system uninstaller; onActivityResult dismisses it for
                // every result code handled under request 1.
                progressDialog = new ProgressDialog(this);
                progressDialog.show();
                Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                intent.setData(Uri.parse("package:" + appdata.packageInfo.packageName));
                // EXTRA_RETURN_RESULT makes the uninstaller report RESULT_OK, RESULT_CANCELED or
                // RESULT_FIRST_USER back to onActivityResult under request code 1.
                intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                startActivityForResult(intent, 1);

                break;
            default:
                result = false;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On success the package is gone, so this screen closes. Cancel and failure keep it open.
        // A screen recreated meanwhile, for example by turning the phone, has no progress dialog.
        if(requestCode == 1) {
            if(resultCode == RESULT_OK) {
                // Successfully uninstalled, close the activity
                if(progressDialog != null) progressDialog.dismiss();
                finish();
            } else if(resultCode == RESULT_CANCELED) {
                // Uninstall canceled
                if(progressDialog != null) progressDialog.dismiss();
            } else if(resultCode == RESULT_FIRST_USER) {
                // Unable to uninstall
                if(progressDialog != null) progressDialog.dismiss();
                Toast.makeText(this, "Uninstall failed.", Toast.LENGTH_SHORT).show();
            }
        } else if(requestCode == 2) {
            // Request code 2 is the one showInfo hands to AppManager.showInstalledAppDetails;
            // coming back from there only closes the progress dialog.
            if(progressDialog != null) progressDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        // Rechecks the enabled flag every time the screen returns, because the user may have
        // enabled or disabled the app in the system details screen. If the lookup fails, including
        // while appdata is still null, the tints stay as they were.
        try {
            boolean enabled = getPackageManager().getApplicationInfo(appdata.packageInfo.packageName, 0).enabled;
            if(enabled) {
                for(ImageView iv : actLaunchButtons)
                    iv.setColorFilter(getResources().getColor(android.R.color.holo_green_dark));
            } else {
                for(ImageView iv : actLaunchButtons)
                    iv.setColorFilter(Color.argb(255, 128, 128, 128));
            }
        } catch(Throwable t) {

        }
        super.onResume();
    }

    /**
     * A disabled app gets the dialog instead of a launch, but if the enabled lookup itself fails
     * the launch is still tried. A missing launch intent or an ActivityNotFoundException ends in
     * the failure toast.
     */
    public void launchApp(View view) {
        boolean success = false;

        PackageManager manager = getPackageManager();

        try {
            boolean enabled = manager.getApplicationInfo(appdata.packageInfo.packageName, 0).enabled;
            if(!enabled) {
                showNotEnabledDialog();
                return;
            }
        } catch(Throwable t) {

        }

        try {
            Intent i = manager.getLaunchIntentForPackage(appdata.packageInfo.packageName);
            if (i != null) {
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                startActivity(i);
                success = true;
            }
        } catch (ActivityNotFoundException e) {

        }
        if (!success)
            Toast.makeText(this, "Failed to launch app.", Toast.LENGTH_SHORT).show();
    }

    /**
     * The Enable button goes to the system details screen through showInfo, where the user can
     * enable the app; OK only closes the dialog.
     */
    public void showNotEnabledDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Warning");
        builder.setMessage("This app is disabled. You need to enable it before you can launch it.");
        builder.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Open the app's info
                showInfo(null);
            }
        });
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public void showInfo(View view) {
        // Stays up until onActivityResult sees request code 2, the code passed on the next line.
        progressDialog = new ProgressDialog(this);
        progressDialog.show();
        AppManager.showInstalledAppDetails(this, appdata.packageInfo.packageName, 2);
    }

    public void showStorePage(View view) {
        // Tries the market: scheme first; when no activity handles it, the same package id is
        // opened as a Play Store web page instead.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appdata.packageInfo.packageName)));
        } catch(ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appdata.packageInfo.packageName)));
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // An intent without the package_name extra changes nothing, so the screen keeps what it
        // shows.
        if(intent.hasExtra("package_name")) {
            String packageName = intent.getStringExtra("package_name");
            PackageInfo pckInfo = AppManager.getAppInfo(this, packageName);
            // A package that can't be found closes the screen without touching appdata or the
            // views.
            if(pckInfo == null) {
                Toast.makeText(this, "App not found.", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                appdata = new ApplicationData();
                // Load this app's data
                appdata.name = pckInfo.applicationInfo.loadLabel(getPackageManager()).toString();
                appdata.icon = pckInfo.applicationInfo.loadIcon(getPackageManager());
                appdata.packageInfo = pckInfo;
                // True when the FLAG_SYSTEM bit is set in the application flags; the delete menu
                // item uses it to offer disabling instead of uninstalling.
                appdata.isSystemApp = (pckInfo.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0;
                // If size info already loaded, use it
                if(intent.hasExtra("total_size")) {
                    // A missing or non-positive total means the caller had no sizes, so they are
                    // loaded asynchronously. A positive total such as 4096 shows the passed total,
                    // cache, data and apk sizes at once, each of the last three read as 0 when
                    // absent.
                    long totalSize = intent.getLongExtra("total_size", 0);
                    if(totalSize <= 0)
                        AppManager.fillPackageSizeInfo(this, appdata, this);
                    else {
                        textViewTotalSize.setText(FormattingUtils.formatByteCount(totalSize, true));
                        textViewCacheSize.setText(FormattingUtils.formatByteCount(intent.getLongExtra("cache_size", 0), true));
                        textViewDataSize.setText(FormattingUtils.formatByteCount(intent.getLongExtra("data_size", 0), true));
                        textViewCodeSize.setText(FormattingUtils.formatByteCount(intent.getLongExtra("apk_size", 0), true));
                    }
                } else {
                    AppManager.fillPackageSizeInfo(this, appdata, this);
                }
                // Fill in field values
                imageViewAppIcon.setImageDrawable(appdata.icon);
                textViewAppName.setText(appdata.name);
                textViewAppVersion.setText("Version: " + appdata.packageInfo.versionName);
                textViewPackageName.setText(appdata.packageInfo.packageName);
                textViewAppVersionCode.setText(String.valueOf(appdata.packageInfo.versionCode));
                textViewAppInstallTime.setText(FormattingUtils.formatDate(appdata.packageInfo.firstInstallTime));
                textViewAppUpdateTime.setText(FormattingUtils.formatDate(appdata.packageInfo.lastUpdateTime));

                try {
                    // Judged from the apk path prefix: a source dir under /data/ or /system/, such
                    // as /data/app/x/base.apk, counts as internal storage and any other path as SD
                    // card. A failed lookup leaves the text unchanged.
                    String path = getPackageManager().getPackageInfo(appdata.packageInfo.packageName, 0 ).applicationInfo.sourceDir;
                    textViewInstallLocation.setText((path.startsWith("/system/") || path.startsWith("/data/")) ? "Internal Storage" : "SD Card");
                } catch(Exception ex) {

                }

                // Activities
                TableLayout tl = findViewById(R.id.information_table);
                // A package shown before this intent leaves its rows: activity rows between the two
                // headings and permission rows after the last one. They go, and both headings show
                // again until this package's lookups hide them.
                tl.removeViews(tl.indexOfChild(textViewActivities) + 1, tl.indexOfChild(textViewPermissions) - tl.indexOfChild(textViewActivities) - 1);
                // With the activities heading at child 5 and the permissions heading at 9, the
                // call above removed the 3 views at 6 to 8. This call removes everything after the
                // permissions heading, which leaves that heading as the table's last child.
                tl.removeViews(tl.indexOfChild(textViewPermissions) + 1, tl.getChildCount() - tl.indexOfChild(textViewPermissions) - 1);
                // The old play buttons belong to removed rows, so onResume must stop tinting them.
                actLaunchButtons.clear();
                textViewActivities.setVisibility(View.VISIBLE);
                textViewPermissions.setVisibility(View.VISIBLE);
                try {
                    ActivityInfo[] activities = getPackageManager().getPackageInfo(appdata.packageInfo.packageName, PackageManager.GET_ACTIVITIES).activities;
                    // Read once to pick the starting tint of the play buttons; each click checks
                    // it again.
                    boolean enabled = getPackageManager().getApplicationInfo(appdata.packageInfo.packageName, 0).enabled;
                    boolean anyExported = false;
                    if(activities != null && activities.length > 0) {
                        for (final ActivityInfo info : activities) {
                            String activityName = info.name;
                            if(info.exported) {
                                anyExported = true;
                                // Keeps only the part after the last dot, so a.b.MainActivity
                                // becomes MainActivity; the full name stays in info.name for
                                // launching.
                                if(activityName.contains("."))
                                    activityName = activityName.substring(activityName.lastIndexOf('.') + 1, activityName.length());

                                TextView textView = new TextView(this);
                                textView.setText(activityName);
                                textView.setEllipsize(TextUtils.TruncateAt.END);
                                textView.setMaxLines(1);
                                TableRow.LayoutParams p = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
                                // Width 0 with weight 1 lets the name take all the space the
                                // button leaves, and the single ellipsized line keeps long names
                                // from wrapping.
                                p.width = 0;
                                p.weight = 1f;
                                textView.setLayoutParams(p);
                                // setTextAppearance(int) exists only from API 23 (M); older
                                // versions need the overload that takes a Context.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    textView.setTextAppearance(R.style.TextAppearance_AppCompat_Title);
                                } else {
                                    //noinspection deprecation
                                    textView.setTextAppearance(this, R.style.TextAppearance_AppCompat_Title);
                                }

                                TableRow tr = new TableRow(this);
                                tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));

                                tr.addView(textView);

                                ImageView launchButton = new ImageView(this);

                                launchButton.setImageResource(android.R.drawable.ic_media_play);
                                if (enabled)
                                    launchButton.setColorFilter(getResources().getColor(android.R.color.holo_green_dark));
                                else
                                    launchButton.setColorFilter(Color.argb(255, 128, 128, 128));

                                launchButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            // Checked again at click time, since the app may have
                                            // been disabled after the row was built.
                                            boolean enabled = getPackageManager().getApplicationInfo(appdata.packageInfo.packageName, 0).enabled;
                                            if (!enabled) {
                                                showNotEnabledDialog();
                                                return;
                                            }
                                        } catch (Throwable t) {

                                        }
                                        try {
                                            Intent intent = new Intent();
                                            // Starts the activity by explicit component, the
                                            // package name plus the full class name. Any failure
                                            // is printed and shown as a toast naming the exception
                                            // class.
                                            intent.setComponent(new ComponentName(appdata.packageInfo.packageName, info.name));
                                            startActivity(intent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Toast.makeText(AppInfoActivity.this, "Error: " + e.getClass().getName(), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                                TableRow.LayoutParams p1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                                // Weight .005 against the name's 1 gives the button almost none of
                                // the spare width beyond its wrapped size.
                                p1.weight = .005f;
                                launchButton.setLayoutParams(p1);

                                tr.setMinimumHeight(0);

                                tr.addView(launchButton);
                                // Add to array, so they can change colors in onResume
                                actLaunchButtons.add(launchButton);

                                // Inserting at childCount - 1 puts the row just before the last
                                // child, the permissions heading, so activity rows stay between
                                // the two headings in manifest order.
                                tl.addView(tr, tl.getChildCount() - 1, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                            } // else activity not exported, cannot run it anyway
                        }
                    } else {
                        textViewActivities.setVisibility(View.GONE);
                    }
                    // Covers packages whose activities are all unexported: if no row was added,
                    // the heading is hidden.
                    if(!anyExported)
                        textViewActivities.setVisibility(View.GONE);
                } catch(Exception ex) {
                    // A failed lookup hides the heading as if the package had no activities.
                    textViewActivities.setVisibility(View.GONE);
                }

                // Permissions
                String[] permissions = null;
                // Stays null before API 16 (JELLY_BEAN), where requestedPermissionsFlags isn't
                // available; rows then get no grant column.
                int[] flags = null;
                try {
                    permissions = getPackageManager().getPackageInfo(appdata.packageInfo.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        flags = getPackageManager().getPackageInfo(appdata.packageInfo.packageName, PackageManager.GET_PERMISSIONS).requestedPermissionsFlags;
                    }
                }catch(Exception ex) {

                }
                // A failed lookup leaves permissions null, which hides the heading just as for a
                // package that requests none.
                if(permissions != null && permissions.length > 0) {
                    for(int i = 0; i < permissions.length; i++) {
                        String permission = permissions[i];
                        // The full name is kept for the tap dialog, while the row shows only the
                        // part after the last dot, for example android.permission.CAMERA as
                        // CAMERA.
                        final String perm = permission;
                        if(permission.contains("."))
                            permission = permission.substring(permission.lastIndexOf('.') + 1, permission.length());

                        TextView textView = new TextView(this);
                        textView.setEllipsize(TextUtils.TruncateAt.END);
                        textView.setMaxLines(1);
                        textView.setText(permission);
                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AlertDialog.Builder b = new AlertDialog.Builder(AppInfoActivity.this);
                                b.setMessage(perm);
                                b.setCancelable(true);
                                b.create().show();
                            }
                        });
                        TableRow.LayoutParams p = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
                        p.width = 0;
                        p.weight = 1f;
                        textView.setLayoutParams(p);
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            textView.setTextAppearance(R.style.TextAppearance_AppCompat_Title);
                        } else {
                            //noinspection deprecation
                            textView.setTextAppearance(this, R.style.TextAppearance_AppCompat_Title);
                        }

                        TableRow tr = new TableRow(this);
                        tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));

                        tr.addView(textView);

                        // flags runs parallel to permissions, so flags[i] is the state of
                        // permissions[i].
                        if(flags != null) {
                            ImageView grantIcon = new ImageView(this);
                            // The granted bit alone clears the icon, whatever other bits are set.
                            // Without it, such as 1 (required, not granted), the row shows the
                            // delete icon. Setting resource 0 still adds the cell, so the columns
                            // stay aligned.
                            if ((flags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0)
                                grantIcon.setImageResource(0);
                            else
                                grantIcon.setImageResource(android.R.drawable.ic_delete);

                            TableRow.LayoutParams p1 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
                            p1.width = 0;
                            p1.weight = .1f;
                            grantIcon.setLayoutParams(p1);

                            tr.addView(grantIcon);
                        }

                        // Appended at the end, after the permissions heading and the rows added
                        // before it, so permissions appear in requested order.
                        tl.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                    }
                } else {
                    textViewPermissions.setVisibility(View.GONE);
                }
            }
        }
    }
}
