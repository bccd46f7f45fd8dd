/*
 * Lists redeem records with their invoice number and amount in editable fields, plus a QR code
 * button and a delete button on each row. The QR button opens QrcodeActivity with the whole record
 * and closes the current screen. The delete button asks for confirmation through a PopupDialog,
 * then sends the record id with the saved staff id and password to API.deletePointRecord. On
 * success the hosting RedeemRecordActivity reloads its list. The context must be a BaseActivity
 * for the QR path and a RedeemRecordActivity for the refresh after a delete.
 */
package com.fensatra.appstore.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fensatra.appstore.lib.JsonReplyHandler;
import com.fensatra.appstore.R;
import com.fensatra.appstore.activity.QrcodeActivity;
import com.fensatra.appstore.activity.RedeemRecordActivity;
import com.fensatra.appstore.activity.base.BaseActivity;
import com.fensatra.appstore.lib.API;
import com.fensatra.appstore.lib.Constants;
import com.fensatra.appstore.lib.DataManager;
import com.fensatra.appstore.lib.Log;
import com.fensatra.appstore.model.Record;
import com.fensatra.appstore.obj.Callback.PopupDialogCallback;
import com.fensatra.appstore.obj.PopupDialog;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemRecordListAdapter extends BaseAdapter {

    private Context context;
    private List data;
    /**
     * Id of the record whose delete button was tapped last; the confirm callback reads it when the
     * dialog is accepted.
     */
    private String ID;

    public RedeemRecordListAdapter(Context context, List data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the record itself and uses the position as its id.
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder viewHolder;
        // The inflater is fetched on every call, although it is only used when no view is
        // recycled.
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.redeem_record_list, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.list_pane = (RelativeLayout) convertView.findViewById(R.id.list_pane);
            viewHolder.txt_no = (EditText) convertView.findViewById(R.id.txt_no);
            viewHolder.txt_amount = (EditText) convertView.findViewById(R.id.txt_amount);
            viewHolder.btn_qrcode = (Button) convertView.findViewById(R.id.btn_qrcode);
            viewHolder.btn_delete = (Button) convertView.findViewById(R.id.btn_delete);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Final so the click listeners below can capture this row's record.
        final Record record = (Record) data.get(position);
        viewHolder.txt_no.setText(record.invoice_no);
        viewHolder.txt_amount.setText(record.amount);

        // Listeners are replaced on every bind so that a recycled row acts on the record it now
        // shows, not the one it was created for.
        viewHolder.btn_qrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, QrcodeActivity.class);
                // Passing the record as an extra requires Record to be Serializable or Parcelable.
                intent.putExtra(Constants.POST_redeem_record, record);
                ((BaseActivity) context).startNewActivity(intent);
                ((BaseActivity) context).finish();
            }
        });

        viewHolder.btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ID=record.id;

                // The callback runs only when the user confirms; dismissing the dialog leaves the
                // record untouched.
                PopupDialog popupDialog = new PopupDialog(context,
                        context.getString(R.string.lbl_point_delete));
                popupDialog.setPopupDialogCallback(new PopupDialogCallback() {
                    @Override
                    public void onClick() {
                        delete(ID);
                    }
                });
                popupDialog.show();
            }
        });
        return convertView;
    }

    class ViewHolder {
        RelativeLayout list_pane;
        EditText txt_no;
        EditText txt_amount;
        Button btn_qrcode;
        Button btn_delete;
    }

    private void delete(String ID){
        // Missing saved credentials default to empty strings, which are still sent.
        final String login_clerk_id = (String) DataManager.getDataByKey(context, Constants.DATA_STAFF_ID, "");
        final String login_clerk_pass = (String) DataManager.getDataByKey(context, Constants.DATA_STAFF_PASS, "");
        API.deletePointRecord(ID, login_clerk_id, login_clerk_pass, new JsonReplyHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i("fensatra", "deletePointRecord: "+response);
                // A reply missing these fields throws JSONException, which is caught with no
                // message shown.
                try {
                    // The reply is judged by its "feedback" field: "success" shows a success toast
                    // and reloads the list, and any other value shows the server's "feedback_msg".
                    if (response.getString("feedback").equals("success")) {
                        Toast.makeText(context, R.string.alert_lbl_success, Toast.LENGTH_LONG).show();
                        ((RedeemRecordActivity)context).refresh();
                    } else {
                        Toast.makeText(context, response.getString("feedback_msg"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // On a failed request the raw response text is shown as the toast.
                Toast.makeText(context, responseString, Toast.LENGTH_LONG).show();
            }
        });
    }
}
