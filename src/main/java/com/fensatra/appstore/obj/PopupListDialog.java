/*
 * Full-screen picker that lists PopupListData rows through PopupListAdapter, with an optional
 * search box that filters the adapter as the user types. Tapping a row reports its position and
 * name to the PopupListDialogCallback and closes the dialog. Tapping the surrounding pane reports
 * a cancel and closes it.
 */
package com.fensatra.appstore.obj;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.fensatra.appstore.R;
import com.fensatra.appstore.adapter.PopupListAdapter;
import com.fensatra.appstore.model.view.PopupListData;

import java.util.List;

public class PopupListDialog extends Dialog implements View.OnClickListener {

    private View view;
    private Context context;
    private List<PopupListData> data;
    private PopupListDialogCallback callback;
    private PopupListAdapter adapter;
    private ListView listview;
    private EditText etSearch;
    private RelativeLayout main_pane;

    public PopupListDialog(Context context, List<PopupListData> data) {
        super(context, R.style.FullScreenDialog);
        this.context = context;
        this.data = data;
        view = LayoutInflater.from(context).inflate(R.layout.popup_list_dialog, null);
        setContentView(view);

        // initView runs inside the constructor, so showSearch can be called right after
        // construction, before show.
        initView();
    }

    /**
     * When hidden, the search box uses GONE and takes no space, and the pane centers its content
     * both ways. With search visible, the pane only centers horizontally.
     */
    public void showSearch(boolean b) {
        etSearch.setVisibility(b ? View.VISIBLE : View.GONE);
        main_pane.setGravity(b ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER);
    }

    private void initView() {
        main_pane = (RelativeLayout) view.findViewById(R.id.main_pane);
        // The pane acts as the background, and onClick treats a click on it as a cancel.
        main_pane.setOnClickListener(this);

        adapter = new PopupListAdapter(context, data);
        listview = (ListView) view.findViewById(R.id.listview);
        listview.setAdapter(adapter);

        etSearch = (EditText) view.findViewById(R.id.txt_search);
        // Each change passes the whole current text, not only the newly typed character, to the
        // adapter's filter.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Call back the Adapter with current character to Filter
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i is the row position in the list view as currently shown, and the name is read
                // from the adapter at that same position. The dialog closes whether or not a
                // callback is set.
                if (callback != null) {
                    callback.onPopupListClick(i, adapter.getString(i));
                }
                dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void setPopupListDialogCallback(PopupListDialogCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        // Only the background pane is registered with this listener, so this branch is the cancel
        // path.
        if (v == main_pane) {
            if (callback != null) {
                callback.onPopupListCancel();
            }
            dismiss();
        }
    }

    public interface PopupListDialogCallback {
        public void onPopupListClick(int index, String name);

        public void onPopupListCancel();
    }
}
