package com.galteria.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.galteria.R;
import com.galteria.util.ApplicationData;
import com.galteria.util.FormattingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shows filteredList, a name-filtered and optionally sorted view of the full list. Count, items,
 * ids and selection all refer to positions in filteredList; the selection follows its entries
 * when those positions change.
 */
public class ApplicationEntryAdapter extends ArrayAdapter<ApplicationData> implements Filterable {

    /**
     * ViewHolder pattern implementation
     */
    private class ViewHolder {
        ImageView applicationIcon;
        TextView applicationName;
        TextView applicationSize;
    }

    private Activity context;
    private List<ApplicationData> allEntries;
    private List<ApplicationData> filteredList;
    private String currentFilter;
    private Comparator<? super ApplicationData> sorter;
    private NameFilter nameFilter;
    private SparseBooleanArray mSelectedItemsIds = new SparseBooleanArray();
    private Set<ApplicationData> selectedEntries = new HashSet<ApplicationData>();

    public ApplicationEntryAdapter(final Activity context, int textViewResourceId, List<ApplicationData> entries) {
        super(context, textViewResourceId, entries);

        // filteredList starts as a separate copy, so every row shows before any filter has run.
        this.filteredList = new ArrayList<ApplicationData>();
        this.filteredList.addAll(entries);
        this.context = context;
        this.allEntries = entries;
        this.currentFilter = "";
    }

    @Override
    public int getCount() {
        // A null filteredList shows as zero rows.
        return (filteredList == null) ? 0 : filteredList.size();
    }
    @Override
    public ApplicationData getItem(int i) {
        return filteredList.get(i);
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
        if (view == null) {
            // Get the layout inflater to get our custom layout for each line in the ListView;
            final LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = li.inflate(R.layout.application_entry, null);

            // Instantiate our ViewHolder and put references to it in the View
            holder = new ViewHolder();
            holder.applicationIcon  = view.findViewById(R.id.apk_icon);
            holder.applicationName = view.findViewById(R.id.apk_name);
            holder.applicationSize = view.findViewById(R.id.application_size);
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

        // Every bind resets the background so a recycled row does not keep another row's
        // highlight.
        view.setBackgroundColor(mSelectedItemsIds.get(position) ? 0x9934B5E4 : Color.TRANSPARENT);

        return view;
    }

    public void clear() {
        synchronized (allEntries) {
            allEntries.clear();
            super.clear();
        }
        filter();
    }

    public void add(ApplicationData entry) {
        synchronized (allEntries) {
            allEntries.add(entry);
        }
        // This reruns the last filter so filteredList picks up the change. Filtering is
        // asynchronous, so this notify still shows the old filtered rows until publishResults
        // runs.
        filter();
        notifyDataSetChanged();
    }

    public void remove(ApplicationData object) {
        synchronized (allEntries) {
            allEntries.remove(object);
        }
        filter();
        notifyDataSetChanged();
    }

    public void addAll(List<ApplicationData> entries) {
        synchronized (allEntries) {
            allEntries.addAll(entries);
        }
        filter();
        notifyDataSetChanged();
    }

    public void removeAll(List<ApplicationData> entries) {
        synchronized (allEntries) {
            allEntries.removeAll(entries);
        }
        filter();
        notifyDataSetChanged();
    }

    public boolean containsEntry(ApplicationData entry) {
        return allEntries.contains(entry);
    }

    public Filter getFilter() {
        // One filter instance is created on first use and reused afterwards.
        if (nameFilter == null) {
            nameFilter = new NameFilter();
        }

        return nameFilter;
    }

    public void filter() {
        filter(currentFilter);
    }

    public void filter(String filter) {
        getFilter().filter(filter);
        // The filter text is remembered so that later list changes reapply it.
        currentFilter = filter;
    }

    /********Filter by application name******************/
    private class NameFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();

            try {
                // A null or empty constraint passes allEntries itself rather than a copy, so
                // filteredList becomes the same list object as the full list.
                if (constraint != null && constraint.length() > 0) {
                    ArrayList<ApplicationData> tempList = new ArrayList<ApplicationData>();

                    // This runs on a worker thread. The UI thread changes allEntries only under
                    // the same lock, so it waits until this pass is done.
                    synchronized (allEntries) {
                        for (ApplicationData entry : allEntries) {
                            // Case-insensitive substring match; "cam" matches "Camera".
                            if (entry.name.toLowerCase().contains(constraint.toString().toLowerCase())) {
                                tempList.add(entry);
                            }
                        }
                    }

                    filterResults.count = tempList.size();
                    filterResults.values = tempList;
                } else {
                    filterResults.count = allEntries.size();
                    filterResults.values = allEntries;
                }
            } catch (ConcurrentModificationException e) {
                // The list changed while filtering; the results are left empty
            }

            return filterResults;

        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            try {
                // When filtering failed, values is null. filteredList then becomes null, getCount
                // reports zero rows, and no notification is sent.
                filteredList = (ArrayList<ApplicationData>)results.values;

                // Sorting happens after every filter, so a new sorter takes effect only on the
                // next filter.
                // filteredList may be allEntries itself, so it is sorted under allEntries' lock.
                if (sorter != null && filteredList != null)
                    synchronized (allEntries) {
                        Collections.sort(filteredList, sorter);
                    }

                if (filteredList != null) {
                    notifyDataSetChanged();
                }
            } catch (Throwable t) {

            }
        }

    }

    /*******MANAGE SELECTION******/

    public void toggleSelection(int position) {
        selectView(position, !mSelectedItemsIds.get(position));
    }

    public void removeSelection() {
        mSelectedItemsIds = new SparseBooleanArray();
        selectedEntries.clear();
        notifyDataSetChanged();
    }

    public void selectView(int position, boolean value) {
        if (value) {
            mSelectedItemsIds.put(position, value);
            selectedEntries.add(getItem(position));
        } else {
            mSelectedItemsIds.delete(position);
            selectedEntries.remove(getItem(position));
        }
        notifyDataSetChanged();
    }

    /**
     * The selection belongs to the entries, so whenever the rows change, the selected positions
     * are looked up again in filteredList. Selected entries that the filter hides are not counted.
     */
    @Override
    public void notifyDataSetChanged() {
        mSelectedItemsIds = new SparseBooleanArray();
        for (ApplicationData entry : selectedEntries) {
            int position = (filteredList == null) ? -1 : filteredList.indexOf(entry);
            if (position >= 0)
                mSelectedItemsIds.put(position, true);
        }
        super.notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }

}
