/*
 * Feeds a grid of menu entries: getCount gives the list size, or zero when no list was given, and
 * getView binds one Menu's icon resource and name into a cell. The first inflation of a cell looks
 * up its two child views once and keeps them in a ViewHolder stored as the view's tag, so later
 * binds of that recycled cell skip the lookups.
 */
package com.fensatra.appstore.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fensatra.appstore.R;
import com.fensatra.appstore.model.Menu;

import java.util.List;

/**
 * Cells of the main menu grid: the entry's icon above its name.
 */
public class MenuListAdapter extends BaseAdapter {

    private Context context;
    private List<Menu> data;

    public MenuListAdapter(Context context, List<Menu> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id names the same entry only while the list keeps
        // its order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        // A null convertView means there is no cell to reuse; otherwise the holder saved in its
        // tag is read back.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.menu_list, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.img_icon = (ImageView) convertView.findViewById(R.id.img_icon);
            viewHolder.lbl_name = (TextView) convertView.findViewById(R.id.lbl_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Menu menu = data.get(position);
        viewHolder.img_icon.setImageResource(menu.icon);
        viewHolder.lbl_name.setText(menu.name);

        return convertView;
    }

    class ViewHolder {
        ImageView img_icon;
        TextView lbl_name;
    }
}
