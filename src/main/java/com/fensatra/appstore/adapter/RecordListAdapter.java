/*
 * Lists StockRecord entries and fills item number, date, department, person and invoice number
 * labels for each row. One of two row layouts is picked from isMonthend, which is fixed at
 * construction.
 */
package com.fensatra.appstore.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.appstore.R;
import com.fensatra.appstore.model.StockRecord;

import java.util.List;

public class RecordListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Raw list; every element must be a StockRecord, since getView casts each one.
     */
    private List data;
    private boolean isMonthend;

    public RecordListAdapter(Context context, List data, boolean isMonthend) {
        this.context = context;
        this.data = data;
        this.isMonthend = isMonthend;
    }

    @Override
    public int getCount() {
        // The list must not be null; an empty list gives no rows.
        return data.size();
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
            // Because isMonthend never changes after construction, every row uses the same layout
            // and recycled views stay compatible. Both layouts must contain all the ids looked up
            // below.
            convertView = inflater.inflate((isMonthend ? R.layout.record_m_list :R.layout.record_list), parent, false);
            viewHolder = new ViewHolder();

            viewHolder.list_pane = (LinearLayout) convertView.findViewById(R.id.list_pane);
            viewHolder.tvItemNo = (TextView) convertView.findViewById(R.id.lbl_item_no);
            viewHolder.tvDate = (TextView) convertView.findViewById(R.id.lbl_date);
            viewHolder.tvDept = (TextView) convertView.findViewById(R.id.lbl_dept);
            viewHolder.tvPerson = (TextView) convertView.findViewById(R.id.lbl_person);
            viewHolder.tvInvoiceNo = (TextView) convertView.findViewById(R.id.lbl_invoiceno);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A non-StockRecord element fails here with a ClassCastException.
        StockRecord record = (StockRecord) data.get(position);
        viewHolder.tvItemNo.setText(record.id);
        viewHolder.tvDate.setText(record.date);
        viewHolder.tvDept.setText(record.dept);
        viewHolder.tvPerson.setText(record.person);
        viewHolder.tvInvoiceNo.setText(record.invoiceno);

        // Resource id 0 removes any background, so every row draws plainly.
        viewHolder.list_pane.setBackgroundResource(0);

        return convertView;
    }

    class ViewHolder {
        LinearLayout list_pane;
        TextView tvItemNo;
        TextView tvDate;
        TextView tvDept;
        TextView tvPerson;
        TextView tvInvoiceNo;
    }
}
