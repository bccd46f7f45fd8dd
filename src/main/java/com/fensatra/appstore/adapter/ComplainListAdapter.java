/*
 * Shows a numbered list of stocktake items by name, in either a read-only style or an edit style
 * chosen by isEdit. In edit mode each row shows a delete button that passes its row position to
 * the registered ComplainListAdapterListener. The adapter never changes its own list, so the
 * listener is expected to update the data and call refresh. refresh replaces both the list and the
 * mode, then redraws every row.
 */
package com.fensatra.appstore.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fensatra.appstore.R;
import com.fensatra.appstore.model.StocktakeItem;

import java.util.List;

public class ComplainListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Read on every bind to choose between the black border with a visible delete button and the
     * grey border with the button gone.
     */
    private Boolean isEdit;
    private ComplainListAdapterListener listener;
    private List<StocktakeItem> items;

    public ComplainListAdapter(Context context, List<StocktakeItem> items, Boolean isEdit) {
        this.context = context;
        this.items = items;
        this.isEdit = isEdit;
    }

    /**
     * Receives only the row index, counted from 0 in the list as currently shown.
     */
    public interface ComplainListAdapterListener {
        void onComplainDelete(int position);
    }

    public void setComplainListAdapterListener(ComplainListAdapterListener listener) {
        this.listener = listener;
    }

    public void refresh(List<StocktakeItem> items, Boolean isEdit) {
        this.items = items;
        this.isEdit = isEdit;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows instead of failing.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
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
            convertView = inflater.inflate(R.layout.complain_list, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.list_pane = (RelativeLayout) convertView.findViewById(R.id.list_pane);
            viewHolder.lbl_no = (TextView) convertView.findViewById(R.id.lbl_no);
            viewHolder.lbl_desc = (TextView) convertView.findViewById(R.id.lbl_desc);
            viewHolder.btn_delete = (ImageView) convertView.findViewById(R.id.btn_delete);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The click listener reads this field when tapped, so it reports the row the recycled view
        // shows at that moment.
        viewHolder.position = position;
        // Integer addition runs before string joining, so position 0 shows "1." and position 4
        // shows "5.".
        viewHolder.lbl_no.setText(position + 1 + ".");

        StocktakeItem item = items.get(position);
        viewHolder.lbl_desc.setText(item.name);

        // Both branches set the background and the button visibility because a recycled view keeps
        // whatever the previous row left there.
        if (isEdit) {
            viewHolder.list_pane.setBackgroundResource(R.drawable.border_black_c);
            viewHolder.btn_delete.setVisibility(View.VISIBLE);

            viewHolder.btn_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener may not be set yet, and then the tap does nothing.
                    if (listener != null) {
                        listener.onComplainDelete(viewHolder.position);
                    }
                }
            });

        } else {
            viewHolder.list_pane.setBackgroundResource(R.drawable.border_grey_c2);
            viewHolder.btn_delete.setVisibility(View.GONE);
        }

        return convertView;
    }

    class ViewHolder {
        int position;
        RelativeLayout list_pane;
        TextView lbl_no;
        TextView lbl_desc;
        ImageView btn_delete;
    }
}
