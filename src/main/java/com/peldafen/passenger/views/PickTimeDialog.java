/*
 * Builds a date picker and a time picker in onCreate and resets both to the rounded minimal date
 * in every onStart. On confirm it joins them into one DateTime that is clamped to that minimal
 * date. minimalDate() is the single source of the lower bound: onStart uses it for the pickers'
 * start and minimum, and the click handler reads it again. setmMinimalDate must come before show()
 * because onStart reads it; when none is set, the current time is taken anew on each call.
 */
package com.peldafen.passenger.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.peldafen.passenger.BuildConfig;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseFragment;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Lets the user pick a pickup date and time, no earlier than the minimal date. The caller reads
 * the result in its dismiss listener: mfinishOrder stays null when the dialog is cancelled and is
 * false once a time is chosen (the order goes on to the destination). requestedDate is the chosen
 * time in the backend format (BaseFragment.sReadFormat), selectedDate the same time as display
 * text.
 */
public class PickTimeDialog extends Dialog {

    /**
     * A boxed Boolean, so null can mean cancelled or not yet chosen and false means confirmed;
     * nothing in this class sets it to true.
     */
    public Boolean mfinishOrder;
    public String selectedDate;
    public String requestedDate;

    private DateTime mMinimalDate;
    private DatePicker mDatePicker;
    private TimePicker mTimePicker;

    public PickTimeDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * The earliest time offered. Called before show().
     */
    public void setmMinimalDate(DateTime minimalDate) {
        mMinimalDate = minimalDate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pick_time);
        mDatePicker = (DatePicker) findViewById(R.id.pick_date);
        mTimePicker = (TimePicker) findViewById(R.id.pick_time);
        // The confirmed display text uses the same 24-hour test, so the text matches what the
        // picker showed.
        mTimePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        Button ok = (Button) findViewById(R.id.pick_time_ok);
        ok.setText(Application.getSharedInstance().getString("button_confirm_time"));
        ok.setOnClickListener(v -> {
            // Starting from minimalDate() keeps the app's time zone, so the picked fields are read
            // as wall-clock values in that zone. DatePicker months count from 0, hence the +1.
            DateTime picked = minimalDate()
                    .withDate(mDatePicker.getYear(), mDatePicker.getMonth() + 1, mDatePicker.getDayOfMonth())
                    .withTime(mTimePicker.getHour(), mTimePicker.getMinute(), 0, 0);
            // A time before the minimal date is moved up to it.
            if (picked.isBefore(minimalDate())) {
                // The date picker's minimum blocks only earlier days, so this catches an earlier
                // time on the first day. Example: a minimal 14:31 and a picked 14:00 gives 14:31.
                picked = minimalDate();
            }
            // Both strings come from the same clamped instant: one in the read format for the
            // backend, one for display.
            requestedDate = picked.toString(BaseFragment.sReadFormat);
            selectedDate = picked.toString(DateFormat.is24HourFormat(getContext()) ? BaseFragment.sDateFormatSecondary : BaseFragment.sDateFormat12Hour);
            mfinishOrder = false;
            // The fields are set before dismissing, so the dismiss listener can read them. A
            // cancel dismisses without this block, so the date strings keep the values of the last
            // confirm while mfinishOrder is null.
            dismiss();
        });
    }

    /**
     * Each show starts the pickers at the minimal date.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Reset on each show, so a cancel on a later show is not taken for an earlier confirm.
        mfinishOrder = null;
        DateTime start = minimalDate();
        // The minimum is the start of that day in the app's zone. The time picker has no minimum,
        // and the click handler's clamp makes up for that.
        mDatePicker.setMinDate(start.withTimeAtStartOfDay().getMillis());
        // Joda months run from 1 to 12 and the picker's from 0 to 11, hence the -1.
        mDatePicker.updateDate(start.getYear(), start.getMonthOfYear() - 1, start.getDayOfMonth());
        mTimePicker.setHour(start.getHourOfDay());
        mTimePicker.setMinute(start.getMinuteOfHour());
    }

    /**
     * The minimal date in the app's time zone, rounded up to a whole minute.
     */
    private DateTime minimalDate() {
        // When no date is set, each call takes the current time, so the bound moves forward while
        // the dialog is open.
        DateTime minimal = (mMinimalDate != null ? mMinimalDate : DateTime.now()).withZone(DateTimeZone.forID(BuildConfig.TIME_ZONE));
        DateTime minute = minimal.withSecondOfMinute(0).withMillisOfSecond(0);
        // Example: 14:30:15 truncates to 14:30, which is before it, so 14:31 is returned; exactly
        // 14:30:00.000 stays 14:30.
        return minute.isBefore(minimal) ? minute.plusMinutes(1) : minute;
    }
}
