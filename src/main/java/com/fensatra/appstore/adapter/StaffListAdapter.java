/*
 * Shows staff members as rows of number, department, name and phone. The first row gets a grey
 * bordered background and every other row gets none.
 */
package com.fensatra.appstore.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fensatra.appstore.R;
import com.fensatra.appstore.model.Staff;

import java.util.List;

public class StaffListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Raw list whose elements must all be Staff, since getView casts each one.
     */
    private List data;

    public StaffListAdapter(Context context, List data) {
        this.context = context;
        this.data = data;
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
        // Inflation and view lookups happen only when the list view has no row to reuse; otherwise
        // the holder stored as the tag is reused.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.staff_list, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.list_pane = (RelativeLayout) convertView.findViewById(R.id.list_pane);
            viewHolder.lbl_staff_no = (TextView) convertView.findViewById(R.id.lbl_staff_no);
            viewHolder.lbl_staff_dept = (TextView) convertView.findViewById(R.id.lbl_staff_dept);
            viewHolder.lbl_staff_name = (TextView) convertView.findViewById(R.id.lbl_staff_name);
            viewHolder.lbl_staff_phone = (TextView) convertView.findViewById(R.id.lbl_staff_phone);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Staff staff = (Staff) data.get(position);
        viewHolder.lbl_staff_no.setText(staff.number);
        viewHolder.lbl_staff_dept.setText(staff.dept);
        viewHolder.lbl_staff_name.setText(staff.name);
        viewHolder.lbl_staff_phone.setText(staff.phone);

        // Only position 0 gets the border. The else branch clears the background so a recycled
        // first-row view does not carry the border further down the list.
        if (position == 0) {
            viewHolder.list_pane.setBackgroundResource(R.drawable.border_grey_c);
        } else {
            viewHolder.list_pane.setBackgroundResource(0);
        }

        return convertView;
    }

    class ViewHolder {
        RelativeLayout list_pane;
        TextView lbl_staff_no;
        TextView lbl_staff_dept;
        TextView lbl_staff_name;
        TextView lbl_staff_phone;
    }
}
