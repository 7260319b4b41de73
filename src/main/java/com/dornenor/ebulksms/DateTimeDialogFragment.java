/*
 * Shows a dialog with a date field and a time field; tapping either opens a platform picker, and
 * the picked value comes back as text. The two fields are static, so the nested picker fragments
 * read their starting value from them and write the result back into them. Only the fields of the
 * most recently built dialog can be reached this way. The host activity must implement
 * DateTimeDialogListener, which is told whether the user confirmed or cancelled and can read the
 * text back through getDateTime. The title, date and time set beforehand are copied into the views
 * when the dialog is built, and are saved across recreation.
 */
package com.dornenor.ebulksms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

public class DateTimeDialogFragment extends DialogFragment {
    /**
     * Assigned in onCreateDialog; getDateTime and both pickers throw a NullPointerException if
     * used before it runs.
     */
    private static TextView dateView;
    private static TextView timeView;

    private DateTimeDialogListener listener;

    private String title;
    private String date;
    private String time;

    public DateTimeDialogFragment() {
        this.title = "Set Date and Time";
        this.date = "";
        this.time = "";
    }

    public String getDateTime() {
        // Joins the date text and the time text with a single space.
        return dateView.getText().toString() + " " + timeView.getText().toString();
    }

    /**
     * Takes effect only if called before the dialog is created, since onCreateDialog copies these
     * values into the views.
     */
    public void setDateTime(String date, String time) {
        this.date = date;
        this.time = time;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public interface DateTimeDialogListener {
        void onDateTimeConfirmed(DateTimeDialogFragment dialog);
        void onDateTimeCancelled(DateTimeDialogFragment dialog);
    }
    public void showDatePicker() {
        DialogFragment newFragment = new DatePickerFragment();
        // Shown through the same fragment manager under a fixed tag; the picked value arrives in
        // onDateSet.
        newFragment.show(getFragmentManager(), "datePicker");
    }

    public void showTimePicker() {
        DialogFragment newFragment = new TimePickerFragment();
        newFragment.show(getFragmentManager(), "timePicker");
    }

    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        private String selectedDate;

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int year;
            int month;
            int day;

            // The field should hold year, month and day separated by dashes. Text that does not
            // split into exactly three parts starts the picker on the current date.
            String[] currentDate = dateView.getText().toString().split("-");

            if (currentDate.length != 3) {
                final Calendar c = Calendar.getInstance();
                year = c.get(Calendar.YEAR);
                month = c.get(Calendar.MONTH);
                day = c.get(Calendar.DAY_OF_MONTH);
            } else {
                // Three parts that are not all digits make Integer.parseInt throw
                // NumberFormatException.
                year = Integer.parseInt(currentDate[0]);
                // Subtracts one because the picker counts months from zero, while the text counts
                // them from one.
                month = Integer.parseInt(currentDate[1]) - 1;
                day = Integer.parseInt(currentDate[2]);
            }

            return new DatePickerDialog(getActivity(), DatePickerFragment.this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Adds back the one taken off when reading, and pads month and day to two digits, so
            // month index 0 and day 5 are written as 01 and 05. The year is written unpadded.
            selectedDate = String.format(year + "-%02d-%02d", month + 1, day);
            dateView.setText(selectedDate);
        }
    }


    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        private String selectedTime;

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int hour;
            int minute;

            // Expects hour and minute separated by a colon. Any other shape starts the picker at
            // the current time.
            String[] currentTime = timeView.getText().toString().split(":");

            if (currentTime.length != 2) {
                final Calendar c = Calendar.getInstance();
                hour = c.get(Calendar.HOUR_OF_DAY);
                minute = c.get(Calendar.MINUTE);
            } else {
                hour = Integer.parseInt(currentTime[0]);
                minute = Integer.parseInt(currentTime[1]);
            }

            // The final false shows the clock in 12-hour mode, but onTimeSet still receives the
            // hour of day from 0 to 23.
            return new TimePickerDialog(getActivity(), TimePickerFragment.this, hour, minute, false);
        }

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            // Stores 24-hour text padded to two digits, so hour 9 with minute 5 becomes "09:05"
            // and hour 21 stays "21".
            selectedTime = String.format("%02d:%02d", hour, minute);
            timeView.setText(selectedTime);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast itself checks that the host implements DateTimeDialogListener. A failed
            // cast is rethrown with a message naming the activity.
            listener = (DateTimeDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement DialogListener");
        }
    }

    // A recreated fragment, after a rotation say, takes back the title and the shown date and time
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray("datetime", new String[]{title, dateView.getText().toString(), timeView.getText().toString()});
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The array order of title, date and time matches what onSaveInstanceState stores.
            // Restoring these before the views are filled lets a recreated dialog show the saved
            // text.
            String[] saved = savedInstanceState.getStringArray("datetime");
            this.title = saved[0];
            setDateTime(saved[1], saved[2]);
        }
        View view = this.getActivity().getLayoutInflater().inflate(R.layout.dialog_datetime, null);

        // These assignments replace the static fields shared with the picker fragments.
        dateView = view.findViewById(R.id.schedule_date);
        timeView = view.findViewById(R.id.schedule_time);

        dateView.setText(this.date);
        timeView.setText(this.time);

        dateView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDatePicker();
            }
        });

        timeView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showTimePicker();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle(this.title)
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The listener is told before the dialog is cancelled.
                        listener.onDateTimeCancelled(DateTimeDialogFragment.this);
                        DateTimeDialogFragment.this.getDialog().cancel();
                    }
                })
                .setPositiveButton(R.string.action_use_date, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getDateTime();
                        // The listener receives this fragment and reads the chosen text through
                        // getDateTime. An AlertDialog button closes the dialog after its click
                        // handler runs.
                        listener.onDateTimeConfirmed(DateTimeDialogFragment.this);
                    }
                });

        return builder.create();
    }
}
