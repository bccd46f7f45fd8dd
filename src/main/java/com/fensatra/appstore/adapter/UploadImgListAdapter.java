/*
 * Shows a grid of square image slots backed by a list of files, where a null entry is an empty
 * slot. Images load through Glide. In edit mode each slot is tappable, showing an add icon when
 * empty or a different icon when filled, and a tap reports the slot's position to the registered
 * listener. refresh swaps in a new list and mode and then redraws the grid.
 */
package com.fensatra.appstore.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.fensatra.appstore.R;

import java.io.File;
import java.util.List;

public class UploadImgListAdapter extends BaseAdapter {
	private Context context;
	private List<File> items;
	/**
	 * When true, slots are tappable and show action icons; when false, the slots only display
	 * images.
	 */
	private Boolean isEdit = false;
	private UploadImgListAdapterListener listener;
	
    public UploadImgListAdapter(Context context, List<File> items, Boolean isEdit) {  
    	this.context=context;
    	this.items = items;
    	this.isEdit = isEdit;
    }  
    
    public void setUploadImgListAdapterListener(UploadImgListAdapterListener l){
    	listener = l;
    }
    
    /**
     * Replaces the backing list and the mode together, then notifies the view so that every
     * visible slot is rebound.
     */
    public void refresh(List<File> items, Boolean isEdit){
    	this.items = items;
    	this.isEdit = isEdit;
    	notifyDataSetChanged();  
    }
    public int getCount() {  
        // A null list counts as zero slots, so the grid draws nothing instead of throwing.
        if(items != null) {  
            return items.size();  
        }  
        return 0;
    }  
  
    /**
     * There is no item lookup or stable id: callers get the slot index only through the listener.
     */
    public Object getItem(int position) {  
        return null;  
    }  
  
    public long getItemId(int position) {  
        return 0;  
    }  
      
	public View getView(final int position, View convertView, ViewGroup parent) { 
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder;
    	if (convertView == null) {
    		convertView = inflater.inflate(R.layout.uploadimg_list, parent, false);
    		holder = new ViewHolder();
    		holder.main_pane = (RelativeLayout)convertView.findViewById(R.id.main_pane);
    		holder.btn_add = (RelativeLayout)convertView.findViewById(R.id.btn_add);
    		holder.icon = (ImageView)convertView.findViewById(R.id.icon);
    		holder.icon_btn = (ImageView)convertView.findViewById(R.id.icon_btn);

    		convertView.setTag(holder);
    	}else{
    		holder = (ViewHolder)convertView.getTag();
    	}

    	// Stored on the holder so that the click handler reads the position of the item the view
    	// is bound to at tap time.
    	holder.position = position;
    	
		// three square cells per row
		int w = (context.getResources().getDisplayMetrics().widthPixels - 40)/3;
		ViewGroup.LayoutParams params;
		params = holder.main_pane.getLayoutParams();
		params.width = w;
		params.height = w;
		holder.main_pane.setLayoutParams(params);

		// Hidden and cleared first, so that a recycled view doesn't show the previous slot's
		// picture when this slot is empty.
		holder.icon.setVisibility(View.GONE);
    	holder.icon.setImageBitmap(null);
    	
    	if(items.get(position) != null){
    		Glide.with(context).load(items.get(position)).into(holder.icon);
    		holder.icon.setVisibility(View.VISIBLE);
    	}
    	
    	
    	// Cleared before the mode check, so a slot shows no action icon outside edit mode.
    	holder.icon_btn.setImageResource(0);
		if(isEdit){
    		holder.btn_add.setEnabled(true);
	    	if(items.get(position) != null){
	    		holder.icon_btn.setImageResource(R.drawable.btn_diff);
			}else{
				holder.icon_btn.setImageResource(R.drawable.btn_add);
			}
			final ViewHolder _holder = holder;
			holder.btn_add.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(listener != null)
						listener.onUploadImg(_holder.position);
				}
			});
    	}else{
    		// Disabling the button stops taps from reaching a listener set by an earlier bind in
    		// edit mode.
    		holder.btn_add.setEnabled(false);
    	}
        return convertView;  
    }
    
    

    
    /**
     * The callback receives the index of the tapped slot, whether it is empty or filled.
     */
    public interface UploadImgListAdapterListener {   
    	void onUploadImg(int position);
    }
    
    class ViewHolder {
    	RelativeLayout main_pane;
    	RelativeLayout btn_add;
    	ImageView icon;
    	ImageView icon_btn;
    	int position;
    }
}
