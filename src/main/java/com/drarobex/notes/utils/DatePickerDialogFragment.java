/*
 * Wraps the platform date picker so a host can ask for a date and get it back by callback.
 * newInstance puts the start date into the fragment arguments, onCreateDialog builds the dialog
 * from them, and onDateSet passes the choice to whichever listener onAttach found. The listener is
 * held only between onAttach and onDetach, so a date set while detached is dropped.
 */
package com.drarobex.notes.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * A platform date picker in a DialogFragment, so it survives rotation. The chosen date goes to
 * the host (the activity, or else the parent fragment) through OnFragmentInteractionListener,
 * with the month zero-based as DatePicker gives it.
 */
public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private static final String ARG_YEAR = "year";
    private static final String ARG_MONTH = "month";
    private static final String ARG_DAY = "day";

    /**
     * Set in onAttach and cleared in onDetach; onDateSet checks it for null rather than assuming
     * the host is still attached.
     */
    private OnFragmentInteractionListener listener;

    /**
     * month is zero-based (Calendar.MONTH).
     */
    public static DatePickerDialogFragment newInstance(int year, int month, int dayOfMonth) {
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        // The values go into the arguments Bundle rather than into fields, so the dialog reopens
        // on the same date when the fragment is recreated.
        Bundle args = new Bundle();
        args.putInt(ARG_YEAR, year);
        args.putInt(ARG_MONTH, month);
        args.putInt(ARG_DAY, dayOfMonth);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The activity wins when both it and the parent fragment implement the listener. A host
        // with neither makes this throw, so a missing implementation fails on attach rather than
        // when a date is picked.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else if (getParentFragment() instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) getParentFragment();
        } else {
            throw new IllegalStateException(context + " must implement DatePickerDialogFragment.OnFragmentInteractionListener");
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
        // requireArguments throws when the fragment was built without newInstance, since the
        // picker has no default date here.
        Bundle args = requireArguments();
        return new DatePickerDialog(requireContext(), this,
                args.getInt(ARG_YEAR), args.getInt(ARG_MONTH), args.getInt(ARG_DAY));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // month stays zero-based, so picking 5 March arrives as month 2.
        if (listener != null) {
            listener.onDateSet(view, year, month, dayOfMonth);
        }
    }

    public interface OnFragmentInteractionListener {
        void onDateSet(DatePicker view, int year, int month, int dayOfMonth);
    }
}
