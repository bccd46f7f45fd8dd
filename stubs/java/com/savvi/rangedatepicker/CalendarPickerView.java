// Stand-in for the range date picker view, which no registry serves. It is the served
// com.squareup:android-times-square CalendarPickerView, which does the calendar, range selection,
// highlighting and selectability; this class adds the initializer the app chains.
package com.savvi.rangedatepicker;

import android.content.Context;
import android.util.AttributeSet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

public class CalendarPickerView extends com.squareup.timessquare.CalendarPickerView {

    private final ArrayList<Integer> deactivatedDays = new ArrayList<>();
    private Date minDate, maxDate;
    private com.squareup.timessquare.CalendarPickerView.SelectionMode mode;
    private Collection<Date> selectedDates, highlightedDates;

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Days of the week given to withDeactivateDates can't be selected.
        setDateSelectableFilter(new DateSelectableFilter() {
            @Override
            public boolean isDateSelectable(Date date) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                return !deactivatedDays.contains(calendar.get(Calendar.DAY_OF_WEEK));
            }
        });
    }

    // times-square offers no way to set the month title format, so its own
    // (month_name_format, in the default locale) is used and monthFormat is not applied.
    public FluentInitializer init(Date minDate, Date maxDate, SimpleDateFormat monthFormat) {
        this.minDate = minDate;
        this.maxDate = maxDate;
        this.mode = com.squareup.timessquare.CalendarPickerView.SelectionMode.SINGLE;
        this.selectedDates = null;
        this.highlightedDates = null;
        return new FluentInitializer(super.init(minDate, maxDate));
    }

    public enum SelectionMode {
        RANGE
    }

    public class FluentInitializer {

        private com.squareup.timessquare.CalendarPickerView.FluentInitializer initializer;

        FluentInitializer(com.squareup.timessquare.CalendarPickerView.FluentInitializer initializer) {
            this.initializer = initializer;
        }

        public FluentInitializer inMode(SelectionMode selectionMode) {
            mode = com.squareup.timessquare.CalendarPickerView.SelectionMode.valueOf(selectionMode.name());
            initializer.inMode(mode);
            return this;
        }

        public FluentInitializer withSelectedDates(Collection<Date> dates) {
            selectedDates = dates;
            initializer.withSelectedDates(dates);
            return this;
        }

        public FluentInitializer withHighlightedDates(Collection<Date> dates) {
            highlightedDates = dates;
            initializer.withHighlightedDates(dates);
            return this;
        }

        // The month cells take their selectable state when built, so the calendar is built
        // again with the mode and dates given so far.
        public FluentInitializer withDeactivateDates(ArrayList<Integer> daysOfWeek) {
            deactivatedDays.clear();
            deactivatedDays.addAll(daysOfWeek);
            initializer = CalendarPickerView.super.init(minDate, maxDate).inMode(mode);
            if (selectedDates != null) {
                initializer.withSelectedDates(selectedDates);
            }
            if (highlightedDates != null) {
                initializer.withHighlightedDates(highlightedDates);
            }
            return this;
        }
    }
}
