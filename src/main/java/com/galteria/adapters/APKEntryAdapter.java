/*
 * Shows the list given to the constructor, kept as allEntries, as rows of icon, name, formatted
 * size and an installed marker. add and remove change that list and then refresh the list view.
 * Selection is kept apart as row positions in a SparseBooleanArray, and each change to it calls
 * notifyDataSetChanged so that getView redraws the highlights.
 */
package com.galteria.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galteria.R;
import com.galteria.util.AppManager;
import com.galteria.util.ApplicationData;
import com.galteria.util.FormattingUtils;

import java.util.Comparator;
import java.util.List;

public class APKEntryAdapter extends ArrayAdapter<ApplicationData> {

    /**
     * ViewHolder pattern implementation
     */
    private class ViewHolder {
        ImageView applicationIcon;
        TextView applicationName;
        TextView applicationSize;
        ImageView applicationInstalled;
    }

    private String currentFilter;
    private Activity context;
    private List<ApplicationData> allEntries;
    private Comparator<? super ApplicationData> sorter;
    /**
     * Keys are row positions, present only while selected; nothing here moves them when entries
     * are added or removed.
     */
    private SparseBooleanArray mSelectedItemsIds = new SparseBooleanArray();

    public APKEntryAdapter(final Activity context, int textViewResourceId, List<ApplicationData> entries) {
        super(context, textViewResourceId, entries);
        this.context = context;
        this.allEntries = entries;
        this.currentFilter = "";
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, but getItem does no such check.
        return (allEntries == null) ? 0 : allEntries.size();
    }
    @Override
    public ApplicationData getItem(int i) {
        return allEntries.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public void setSorter(Comparator<? super ApplicationData> sorter) {
        this.sorter = sorter;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder; // Our holder pattern implementation
        // Inflate a row only when there is none to recycle, caching its child views in a
        // ViewHolder tag so recycled rows skip findViewById.
        if (view == null) {
            // Get the layout inflater to get our custom layout for each line in the ListView;
            final LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = li.inflate(R.layout.apk_entry, null);

            // Instantiate our ViewHolder and put references to it in the View
            holder = new ViewHolder();
            holder.applicationIcon  = view.findViewById(R.id.apk_icon);
            holder.applicationName = view.findViewById(R.id.apk_name);
            holder.applicationSize = view.findViewById(R.id.apk_size);
            holder.applicationInstalled = view.findViewById(R.id.image_installed);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Get values for our elements
        final ApplicationData appdata = getItem(position);

        // Set all the views to our values
        holder.applicationName.setText(appdata.name);
        holder.applicationIcon.setImageDrawable(appdata.icon);
        holder.applicationSize.setText(FormattingUtils.formatByteCount(appdata.totalSize, true));

        // Background and installed marker are set on every bind because a recycled row keeps what
        // the previous item left.
        view.setBackgroundColor(mSelectedItemsIds.get(position) ? 0x9934B5E4 : Color.TRANSPARENT);

        // Looked up by package name on each bind; the marker shows only when AppManager reports
        // the package installed.
        final boolean appInstalled = AppManager.isAppInstalled(context, appdata.packageInfo.packageName);
        if (!appInstalled) {
            holder.applicationInstalled.setVisibility(View.GONE);
        } else {
            holder.applicationInstalled.setVisibility(View.VISIBLE);
        }

        return view;
    }

    public void clear() {
        allEntries.clear();
        super.clear();
    }

    public void add(ApplicationData entry) {
        allEntries.add(entry);
        notifyDataSetChanged();
    }

    /**
     * Removes only the first entry equal to object; an unknown object leaves the list unchanged,
     * yet the view is still refreshed.
     */
    public void remove(ApplicationData object) {
        allEntries.remove(object);
        notifyDataSetChanged();
    }

    /*******MANAGE SELECTION******/

    public void toggleSelection(int position) {
        // SparseBooleanArray.get returns false for a missing key, so an unselected row becomes
        // selected.
        selectView(position, !mSelectedItemsIds.get(position));
    }

    public void removeSelection() {
        // Replaces rather than clears the array, so a reference taken earlier from getSelectedIds
        // keeps the old positions.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void selectView(int position, boolean value) {
        // Deselecting deletes the key instead of storing false, so the array's size equals the
        // number of selected rows.
        if (value) {
            mSelectedItemsIds.put(position, value);
        } else {
            mSelectedItemsIds.delete(position);
        }
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    /**
     * Returns the live array, so changes made through it show in the highlights at the next
     * redraw.
     */
    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }

}
