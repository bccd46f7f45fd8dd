/*
 * Binds stocktake items to list rows and lets the list be narrowed by name. getCount, getItem and
 * getView all read filteredItems. The constructor and refresh point that field at the full list,
 * and ItemFilter.publishResults swaps in a filtered copy. performFiltering scans the full items
 * list, so each filter starts from every item rather than from the previous result. In edit mode
 * each row's count field reports typed text through the listener with the item's id, and the
 * ViewHolder's binding flag keeps the adapter's own setText calls from being reported as edits.
 */
package com.fensatra.appstore.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fensatra.appstore.R;
import com.fensatra.appstore.model.StocktakeItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of stocktake items: name, unit, price and the count. When editable the count is typed in
 * and reported through the listener; otherwise it is shown read-only. Rows can be narrowed by a
 * case-insensitive substring match on the name.
 */
public class StocktakeListAdapter extends BaseAdapter implements Filterable {

    private Context context;
    private List<StocktakeItem> items;
    /**
     * Starts as the same list as items. Filtering replaces it with a new list and never changes
     * items.
     */
    private List<StocktakeItem> filteredItems;
    private boolean editable;
    private StocktakeListAdapterListener listener;
    private ItemFilter mFilter = new ItemFilter();

    public StocktakeListAdapter(Context context, List<StocktakeItem> items, boolean editable) {
        this.context = context;
        this.items = items;
        // Until a filter runs this is the caller's own list object, so changes the caller makes to
        // it are what getCount and getView see.
        this.filteredItems = items;
        this.editable = editable;
    }

    public interface StocktakeListAdapterListener {
        /**
         * val is the field's raw text, so it is empty when the user clears the field, and id is
         * the id of the item the row showed at that moment.
         */
        void onStocktakeNumChange(String id, String val);
    }

    public void setStocktakeListAdapterListener(StocktakeListAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the list and the edit mode together and drops any filter.
     */
    public void refresh(List<StocktakeItem> items, boolean editable) {
        this.items = items;
        this.filteredItems = items;
        this.editable = editable;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Counts the rows currently shown: the whole list before any filter, the matches after
        // one, and zero when no list was given.
        return filteredItems == null ? 0 : filteredItems.size();
    }

    @Override
    public Object getItem(int position) {
        return filteredItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.stocktake_list, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.list_pane = (RelativeLayout) convertView.findViewById(R.id.list_pane);
            viewHolder.lbl_name = (TextView) convertView.findViewById(R.id.lbl_name);
            viewHolder.lbl_unit = (TextView) convertView.findViewById(R.id.lbl_unit);
            viewHolder.lbl_price = (TextView) convertView.findViewById(R.id.lbl_price);
            viewHolder.txt_num = (EditText) convertView.findViewById(R.id.txt_num);
            // Rows are recycled, so the watcher reports for the item the row shows at typing time.
            viewHolder.txt_num.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // binding is true only while getView writes the model's count into the field,
                    // so that write is not reported back as an edit. The listener is read when the
                    // text changes, so a listener set after the rows exist is still used.
                    if (!viewHolder.binding && listener != null)
                        listener.onStocktakeNumChange(viewHolder.item.id, s.toString());
                }
            });
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        StocktakeItem item = filteredItems.get(position);
        viewHolder.item = item;
        viewHolder.lbl_name.setText(item.name);
        viewHolder.lbl_unit.setText(item.unit);
        // The price is appended after a dollar sign as it is, with no number formatting.
        viewHolder.lbl_price.setText("$" + item.price);

        viewHolder.binding = true;
        // A count of zero shows as an empty field, and any other count is cut to a whole number,
        // so 3.7 shows as 3.
        viewHolder.txt_num.setText(item.num == 0 ? "" : String.valueOf((int) item.num));
        viewHolder.binding = false;
        // The field and the border both follow the adapter-wide editable flag, so either every row
        // is editable or none is.
        viewHolder.txt_num.setEnabled(editable);
        viewHolder.list_pane.setBackgroundResource(editable ? R.drawable.border_black_c : R.drawable.border_grey_c2);

        return convertView;
    }

    class ViewHolder {
        StocktakeItem item;
        boolean binding;
        RelativeLayout list_pane;
        TextView lbl_name;
        TextView lbl_unit;
        TextView lbl_price;
        EditText txt_num;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Lower-casing both sides means "MIL" matches a name such as "Milk Tea". An empty
            // constraint is contained in every name, so it brings back every item.
            String filterString = constraint.toString().toLowerCase();
            ArrayList<StocktakeItem> nlist = new ArrayList<>();
            for (StocktakeItem item : items) {
                if (item.name.toLowerCase().contains(filterString))
                    nlist.add(item);
            }
            FilterResults results = new FilterResults();
            results.values = nlist;
            results.count = nlist.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The filtered list stays in place until the next filter or refresh; refresh replaces
            // it with the full list.
            filteredItems = (List<StocktakeItem>) results.values;
            notifyDataSetChanged();
        }
    }
}
