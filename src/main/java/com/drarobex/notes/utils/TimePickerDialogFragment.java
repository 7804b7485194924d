/*
 * Follows the same host contract as the date picker. newInstance stores the hour and minute in the
 * arguments, onCreateDialog opens the dialog on them, and onTimeSet forwards the choice to the
 * listener found in onAttach while it is still attached.
 */
package com.drarobex.notes.utils;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * A platform time picker in a DialogFragment, shown in the device's 12- or 24-hour style. The
 * chosen time goes to the host (the activity, or else the parent fragment) through
 * OnFragmentInteractionListener, the hour always 0 to 23.
 */
public class TimePickerDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    private static final String ARG_HOUR = "hour";
    private static final String ARG_MINUTE = "minute";

    /**
     * Held only between onAttach and onDetach; a time set after detach is not delivered.
     */
    private OnFragmentInteractionListener listener;

    /**
     * hourOfDay is 0 to 23 (Calendar.HOUR_OF_DAY).
     */
    public static TimePickerDialogFragment newInstance(int hourOfDay, int minute) {
        TimePickerDialogFragment fragment = new TimePickerDialogFragment();
        // The start time goes into the arguments rather than into fields, so it is kept when the
        // fragment is recreated.
        Bundle args = new Bundle();
        args.putInt(ARG_HOUR, hourOfDay);
        args.putInt(ARG_MINUTE, minute);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The activity is preferred over the parent fragment. If neither implements the listener,
        // attaching throws, so the host's contract is checked before the dialog opens.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else if (getParentFragment() instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) getParentFragment();
        } else {
            throw new IllegalStateException(context + " must implement TimePickerDialogFragment.OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // The 24-hour flag changes only how the dialog displays the time: a 12-hour pick of 2 PM
        // still arrives as hourOfDay 14.
        return new TimePickerDialog(requireContext(), this,
                args.getInt(ARG_HOUR), args.getInt(ARG_MINUTE), DateFormat.is24HourFormat(requireContext()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The callback is skipped when no host is attached.
        if (listener != null) {
            listener.onTimeSet(view, hourOfDay, minute);
        }
    }

    public interface OnFragmentInteractionListener {
        void onTimeSet(TimePicker view, int hourOfDay, int minute);
    }
}
