/*
 * Shows a full-screen calendar in range-selection mode, preselected from two yyyy-MM-dd strings,
 * and hands the chosen range back as strings in the same format. The constructor builds the view
 * and the initial selection, and onCreate only stretches the window. onClick delivers the result
 * through the DatePickerDialogListener, if one was set with setDatePickerDialogListener.
 */
package com.fensatra.appstore.obj;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fensatra.appstore.R;
import com.savvi.rangedatepicker.CalendarPickerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DatePickerDialog extends Dialog implements View.OnClickListener {

    private String dateFrom = "";
    private String dateTo = "";
    private DatePickerDialogListener listener;
    private Button btn_cancel, btn_confirm;
    private CalendarPickerView calendar_view;

    /**
     * Dates are parsed as yyyy-MM-dd. A null or blank dateFrom preselects today, and dateTo is
     * only read when dateFrom is present.
     */
    public DatePickerDialog(Context context, String dateFrom, String dateTo) {
        super(context, R.style.FullScreenDialog);
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        View view = LayoutInflater.from(context).inflate(R.layout.datepicker_dialog, null);
        setContentView(view);

        btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        btn_confirm = (Button) view.findViewById(R.id.btn_confirm);
        btn_cancel.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);

        // If dateFrom fails to parse, this list stays empty and no day is preselected; if only
        // dateTo fails, just the start day is selected.
        List<Date> dateSelected = new ArrayList<>();
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
        if (dateFrom != null && !dateFrom.isEmpty()) {
            try {
                dateSelected.add(dateformat.parse(dateFrom));
                if (dateTo != null && !dateTo.isEmpty()) {
                    try {
                        dateSelected.add(dateformat.parse(dateTo));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            dateSelected.add(new Date());
        }

        calendar_view = (CalendarPickerView) view.findViewById(R.id.calendar_view);
        // The selectable span runs from ten years ago up to one day after now.
        Calendar max_date = Calendar.getInstance();
        max_date.add(Calendar.DATE, 1);
        Calendar min_date = Calendar.getInstance();
        min_date.add(Calendar.YEAR, -10);
        // Both lists stay empty, so no day is deactivated or highlighted.
        ArrayList<Integer> highlightDates = new ArrayList<>();
        ArrayList<Date> highlightedDates = new ArrayList<>();
        calendar_view.init(min_date.getTime(), max_date.getTime(), new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()))
                .inMode(CalendarPickerView.SelectionMode.RANGE).withSelectedDates(dateSelected).withDeactivateDates(highlightDates).withHighlightedDates(highlightedDates);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the constructor has set the content view, and makes the dialog window fill
        // the screen.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void setDatePickerDialogListener(DatePickerDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // Cancel closes without notifying the listener. Confirm notifies only when a listener is
        // set, then closes either way.
        if (view == btn_cancel) {
            dismiss();
        } else if (view == btn_confirm) {
            if (listener != null) {
                List<Date> listChooseDate = calendar_view.getSelectedDates();
                String dateFrom = "";
                String dateTo = "";
                SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
                // The range is reported as the first and last selected day. With three days
                // picked, dateFrom is the first and dateTo the third; with one day, both equal it;
                // with none, both are empty strings.
                if (listChooseDate != null && listChooseDate.size() > 0) {
                    dateFrom = dateformat.format(listChooseDate.get(0));
                }
                dateTo = dateFrom;
                if (listChooseDate != null && listChooseDate.size() > 1) {
                    dateTo = dateformat.format(listChooseDate.get(listChooseDate.size() - 1));
                }
                listener.onOK(dateFrom, dateTo);
            }
            dismiss();
        }
    }

    public interface DatePickerDialogListener {
        public void onOK(String dateFrom, String dateTo);

        public void onCancel();
    }
}
