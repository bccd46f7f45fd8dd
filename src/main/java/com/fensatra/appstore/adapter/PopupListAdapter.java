/*
 * Shows PopupListData names in a popup list, each with its own text and background color, and
 * narrows them with a case-insensitive substring search. data keeps the full list and filteredData
 * holds the rows on screen; both start as the same list. getFilter hands out one ItemFilter, which
 * builds a new matching list from data and, in publishResults, makes it the displayed list and
 * redraws. getCount, getString and getView all read filteredData, so positions always refer to the
 * filtered rows.
 */
package com.fensatra.appstore.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fensatra.appstore.R;
import com.fensatra.appstore.lib.Log;
import com.fensatra.appstore.model.view.PopupListData;

import java.util.ArrayList;
import java.util.List;

public class PopupListAdapter extends BaseAdapter implements Filterable {

    private static final String TAG = PopupListAdapter.class.getSimpleName();

    private Context context;
    private List<PopupListData> data;
    /**
     * Replaced by each filter result and never copied back into data.
     */
    private List<PopupListData> filteredData;
    /**
     * Created once and returned by every getFilter call.
     */
    private ItemFilter mFilter = new ItemFilter();

    public PopupListAdapter(Context context, List<PopupListData> data) {
        this.context = context;
        this.data = data;
        this.filteredData = data;
    }

    @Override
    public int getCount() {
        return filteredData == null ? 0 : filteredData.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    /**
     * Returns the name at a filtered position, or null when the list is null or the position falls
     * outside 0 to size minus one, for example position 3 in a two-row result.
     */
    public String getString(int position) {
        if (filteredData != null && filteredData.size() > position && position >= 0)
            return filteredData.get(position).name;
        else
            return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.popup_list, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.lbl_desc = (TextView) convertView.findViewById(R.id.lbl_desc);
            viewHolder.rl_bg = (RelativeLayout) convertView.findViewById(R.id.relativeLayout_main);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.lbl_desc.setText(filteredData.get(position).name);

        // Color.parseColor takes strings such as "#RRGGBB"; a null or empty value falls back to
        // opaque black text.
        if (!TextUtils.isEmpty(filteredData.get(position).font_color)) {
            viewHolder.lbl_desc.setTextColor(Color.parseColor(filteredData.get(position).font_color));
        } else {
            viewHolder.lbl_desc.setTextColor(0xFF000000);
        }

        // An empty background color falls back to opaque white. Both defaults are set explicitly
        // so a recycled row never keeps the previous row's colors.
        if (!TextUtils.isEmpty(filteredData.get(position).bg_color)) {
            viewHolder.rl_bg.setBackgroundColor(Color.parseColor(filteredData.get(position).bg_color));
        } else {
            viewHolder.rl_bg.setBackgroundColor(0xFFFFFFFF);
        }

        return convertView;
    }

    class ViewHolder {
        TextView lbl_desc;
        RelativeLayout rl_bg;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Lowercasing both the query and each name makes the match case-insensitive, so "app"
            // matches "Apple". An empty query matches every name because every string contains "".
            String filterString = constraint.toString().toLowerCase();
            Log.e(TAG, "filterString[" + filterString + "]");

            FilterResults results = new FilterResults();

            // Filtering always starts from the full list, not the previous result, so shortening
            // the query brings hidden rows back.
            final List<PopupListData> list = data;

            int count = list.size();
            // Sized for the case where every item matches.
            final ArrayList<PopupListData> nlist = new ArrayList<PopupListData>(count);

            String filterableString;

            for (int i = 0; i < count; i++) {
                filterableString = list.get(i).name;
                Log.e(TAG, "filterableString[" + filterableString.toLowerCase() + "]");
                if (filterableString.toLowerCase().contains(filterString)) {
                    nlist.add(list.get(i));
                }
            }

            results.values = nlist;
            results.count = nlist.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // results.values is the ArrayList built in performFiltering, so the cast holds.
            filteredData = (ArrayList<PopupListData>) results.values;
            notifyDataSetChanged();
        }
    }
}
