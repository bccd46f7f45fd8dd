/*
 * Binds redemption records to RecyclerView rows that show member, coupon, staff and date. Each
 * ViewHolder finds its views once when its row is inflated, and onBindViewHolder only copies text
 * into them. refresh swaps in a new list and redraws every row.
 */
package com.fensatra.appstore.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fensatra.appstore.R;
import com.fensatra.appstore.model.RedemptionRecordObj;

import java.util.List;

public class RedemptionRecordsListAdapter extends RecyclerView.Adapter<RedemptionRecordsListAdapter.ViewHolder> {

    List<RedemptionRecordObj> objs;
    Context context;

    public RedemptionRecordsListAdapter(Context context, List<RedemptionRecordObj> objs) {
        this.context = context;
        this.objs = objs;
    }

    /**
     * Keeps the view references so that binding needs no findViewById lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        View view;
        RelativeLayout list_pane;
        TextView lbl_member;
        TextView lbl_coupon;
        TextView lbl_staff;
        TextView lbl_date;

        public ViewHolder(View v) {
            super(v);
            view = v;
            list_pane = (RelativeLayout) view.findViewById(R.id.list_pane);
            lbl_member = (TextView) view.findViewById(R.id.lbl_member);
            lbl_coupon = (TextView) view.findViewById(R.id.lbl_coupon);
            lbl_staff = (TextView) view.findViewById(R.id.lbl_staff);
            lbl_date = (TextView) view.findViewById(R.id.lbl_date);
        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent but not attached, as RecyclerView attaches rows itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.redemption_records_list, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        RedemptionRecordObj obj = objs.get(position);

        // Set on every bind so each row's background is reset to transparent, whatever the reused
        // view showed before.
        holder.list_pane.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));

        holder.lbl_member.setText(obj.member);
        holder.lbl_coupon.setText(obj.coupon);
        holder.lbl_staff.setText(obj.staff);
        holder.lbl_date.setText(obj.date);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so refresh may be given null.
        return objs == null ? 0 : objs.size();
    }

    /**
     * notifyDataSetChanged rebinds all visible rows, as no finer change information is given.
     */
    public void refresh(List<RedemptionRecordObj> objs) {
        this.objs = objs;
        notifyDataSetChanged();
    }
}
