/*
 * Shows the timetable names from the timetable manager as a single-choice list with the active
 * timetable preselected, and reports a pick to the host activity. The host must implement
 * ChangeTimetableDialogListener. onAttach stores it, and a tap on an item calls it with the name
 * and list position, then closes the dialog.
 */
package eu.melbevia.classtime;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.json.JSONArray;

public class ChangeTimetableDialogFragment extends DialogFragment {

    public interface ChangeTimetableDialogListener {
        void onDialogTimetableChanged(String timetableName, int timetableNumber);
    }

    ChangeTimetableDialogListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that lacks the listener interface fails at attach time with a
            // ClassCastException naming the activity.
            mListener = (ChangeTimetableDialogListener) activity;
        } catch (ClassCastException cce) {
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        JSONArray timetablesArray = ((ClassTimeApplication) getActivity().getApplication()).getTimetableManager().getTimetablesArray();
        String currentTimetable = ((ClassTimeApplication) getActivity().getApplication()).getTimetableManager().getTimetable().getName();

        final CharSequence[] items = new CharSequence[timetablesArray.length()];
        int currentTimetableIndex = 0;
        // The active timetable is found by name; with duplicate names the last match wins, and
        // with no match the first item is preselected.
        for (int i = 0; i < timetablesArray.length(); i ++) {
            items[i] = timetablesArray.optString(i);
            if (items[i].toString().equals(currentTimetable))
                currentTimetableIndex = i;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.ChangeTimetable))
                .setSingleChoiceItems(items, currentTimetableIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the position in the manager's array and is passed along with
                        // the name.
                        ChangeTimetableDialogFragment.this.mListener.onDialogTimetableChanged(items[which].toString(), which);
                        ChangeTimetableDialogFragment.this.dismiss();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // Picking an item already reports the choice and closes the dialog, so OK only
                    // closes it without a change.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                });
        return builder.create();
    }
}
