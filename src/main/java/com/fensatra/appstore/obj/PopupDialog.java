/*
 * Full-screen confirmation dialog that shows a plain text message with Cancel and Confirm buttons;
 * only Confirm reaches the optional PopupDialogCallback.
 */
package com.fensatra.appstore.obj;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fensatra.appstore.R;

public class PopupDialog extends Dialog implements View.OnClickListener {

    private Callback.PopupDialogCallback callback;
    private Button btn_cancel, btn_confirm;
    private TextView lbl_desc;

    public PopupDialog(Context context, String lbl) {
        super(context, R.style.FullScreenDialog);
        View view = LayoutInflater.from(context).inflate(R.layout.popup_dialog, null);
        setContentView(view);

        btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        btn_confirm = (Button) view.findViewById(R.id.btn_confirm);
        btn_cancel.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);

        lbl_desc = (TextView) view.findViewById(R.id.lbl_desc);
        lbl_desc.setText(lbl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Optional; while it is null, Confirm simply closes the dialog.
     */
    public void setPopupDialogCallback(Callback.PopupDialogCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        // Cancel closes without any callback. Confirm runs the callback, if one is set, before
        // dismissing, so the caller learns only of a confirmation.
        if (v == btn_cancel) {
            dismiss();
        } else if (v == btn_confirm) {
            if (callback != null) {
                callback.onClick();
            }
            dismiss();
        }
    }
}
