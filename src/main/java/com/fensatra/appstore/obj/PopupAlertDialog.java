/*
 * Full-screen alert that shows an HTML-formatted message and an image loaded from a URL. It has OK
 * and Cancel buttons, and each one reports to an optional PopupAlertDialogCallback before closing
 * the dialog.
 */
package com.fensatra.appstore.obj;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fensatra.appstore.R;

public class PopupAlertDialog extends Dialog implements View.OnClickListener {

    private Callback.PopupAlertDialogCallback callback;
    private Button btn_cancel, btn_ok;
    private TextView lbl_desc;
    private ImageView img_photo;

    public PopupAlertDialog(Context context, String lbl, String url_photo) {
        super(context, R.style.FullScreenDialog);
        View view = LayoutInflater.from(context).inflate(R.layout.popup_alert, null);
        setContentView(view);

        btn_ok = (Button) view.findViewById(R.id.btn_ok);
        btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        btn_ok.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        // The back key cannot dismiss it, so it closes only through its two buttons or a dismiss
        // call from code.
        setCancelable(false);

        lbl_desc = (TextView) view.findViewById(R.id.lbl_desc);
        img_photo = (ImageView) view.findViewById(R.id.img_photo);

        // The label is parsed as HTML, so tags in it format the text; Glide loads the photo into
        // the image view asynchronously.
        lbl_desc.setText(Html.fromHtml(lbl));
        Glide.with(context).load(url_photo).into(img_photo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void setPopupDialogCallback(Callback.PopupAlertDialogCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        // Each button calls its matching callback method first and then dismisses; with no
        // callback set, both buttons just close the dialog.
        if (v == btn_ok) {
            if (callback != null) {
                callback.onClick();
            }
            dismiss();
        } else if (v == btn_cancel) {
            if (callback != null) {
                callback.onCancel();
            }
            dismiss();
        }
    }
}
