/*
 * Binds a list of Staff records to rows that show department and name, with reset-password and
 * edit buttons on every row except the first. Each bind wires both buttons to the row's Staff.
 * Both handlers first copy that Staff's id into the shared staffID field. The reset handler opens
 * a confirmation popup, and confirming calls resetPwd, which sends the request and reports the
 * server's feedback in a toast. The edit handler opens NewStaffActivity with the id as an extra.
 */
package com.fensatra.appstore.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fensatra.appstore.lib.JsonReplyHandler;
import com.fensatra.appstore.R;
import com.fensatra.appstore.activity.NewStaffActivity;
import com.fensatra.appstore.activity.base.BaseActivity;
import com.fensatra.appstore.lib.API;
import com.fensatra.appstore.lib.Constants;
import com.fensatra.appstore.lib.DataManager;
import com.fensatra.appstore.lib.Log;
import com.fensatra.appstore.model.Staff;
import com.fensatra.appstore.obj.Callback.PopupDialogCallback;
import com.fensatra.appstore.obj.PopupDialog;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data list holds Staff objects, because getView casts each element to Staff.
 */
public class StaffMgrListAdapter extends BaseAdapter {
	private Context context;
	private List data;
	/**
	 * Holds the id of the row whose button was tapped last; the reset popup's callback reads it
	 * only when the user confirms.
	 */
	private String staffID;
	
    public StaffMgrListAdapter(Context context, List data) {  
    	this.context=context;
    	this.data = data;
    }  
    
    public int getCount() {  
        return data.size();  
    }  
  
    public Object getItem(int position) {  
        return data.get(position);  
    }  
  
    public long getItemId(int position) {  
        return position;  
    }  
      
    /**
     * Recycles convertView through the ViewHolder tag, so the lookups by id run only once for each
     * inflated row.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {  
    	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	ViewHolder holder;
    	if (convertView == null) {
    		convertView = inflater.inflate(R.layout.staff_mgr_list, parent, false);
    		holder = new ViewHolder();
    		holder.list_pane = (RelativeLayout)convertView.findViewById(R.id.list_pane);
			holder.lbl_staff_dept = (TextView)convertView.findViewById(R.id.lbl_staff_dept);
			holder.lbl_staff_name = (TextView)convertView.findViewById(R.id.lbl_staff_name);
			holder.btn_reset = (TextView)convertView.findViewById(R.id.btn_reset);
			holder.btn_edit = (TextView)convertView.findViewById(R.id.btn_edit);
    	    convertView.setTag(holder);
    	}else{
    		holder = (ViewHolder)convertView.getTag();
    	}
    	
		final Staff staff=(Staff)data.get(position);
		holder.lbl_staff_dept.setText(staff.dept);
		holder.lbl_staff_name.setText(staff.name);
		// The listeners are set again on every bind, so a recycled row never keeps a listener that
		// points at the Staff it showed before.
		holder.btn_reset.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				staffID = staff.id;
				// The message is filled with the staff number, the name and the default password,
				// in that order.
				PopupDialog dialog = new PopupDialog(context, String.format(context.getString(R.string.lbl_staffmgr_reset), staff.number, staff.name, Constants.DEFAULT_PASSWORD));
				dialog.setPopupDialogCallback(new PopupDialogCallback(){
					@Override
					public void onClick() {
						resetPwd(staffID);
					}
				});
				dialog.show();
			}
		});
		holder.btn_edit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				staffID = staff.id;
				Intent intent = new Intent(context, NewStaffActivity.class);
				intent.putExtra(Constants.POST_clerk_id, staffID);
				((BaseActivity)context).startNewActivity(intent);
			}
		});
    	// Row 0 gets the grey border and hidden buttons, so it can't be reset or edited. Every
    	// other row must undo this explicitly, because a recycled view may come from row 0.
    	if(position==0){
    		holder.list_pane.setBackgroundResource(R.drawable.border_grey_c);
    		holder.btn_reset.setVisibility(View.INVISIBLE);
    		holder.btn_edit.setVisibility(View.INVISIBLE);
		}else{
			// Resource id 0 clears any background left by a recycled view.
			holder.list_pane.setBackgroundResource(0);
    		holder.btn_reset.setVisibility(View.VISIBLE);
    		holder.btn_edit.setVisibility(View.VISIBLE);
		}
        return convertView;  
    }
    
    

    class ViewHolder {
    	RelativeLayout list_pane;
    	TextView lbl_staff_dept;
    	TextView lbl_staff_name;
    	TextView btn_reset;
    	TextView btn_edit;
    }
	
	/**
	 * Sends the logged-in clerk's stored id and password with the target id; when nothing is
	 * stored, both default to empty strings.
	 */
	private void resetPwd(String staffID){
		Log.i("appstore", "resetPwd staffID: "+staffID);
		String login_clerk_id = (String)DataManager.getDataByKey(context, Constants.DATA_STAFF_ID, "");
		String login_clerk_pass = (String)DataManager.getDataByKey(context, Constants.DATA_STAFF_PASS, "");
		API.resetStaff(staffID, login_clerk_id, login_clerk_pass, new JsonReplyHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i("appstore", "resetStaff: "+response);
				try {
					// A reply of "success" shows the generic success text. Any other value shows
					// the server's feedback_msg. If either key is missing, the JSONException is
					// caught and no toast appears.
					if(response.getString("feedback").equals("success")){
						Toast.makeText(context, R.string.alert_lbl_success, Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(context, response.getString("feedback_msg"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
				} 
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
				// On a transport or HTTP failure, the raw response string is shown as the toast
				// text.
				Toast.makeText(context, responseString, Toast.LENGTH_LONG).show();
			}
		});
	}
}
