/*
 * A preference that edits one integer through a NumberPicker dialog and shows the value with a
 * unit in its summary. The constructor reads the default value and unit from the
 * NumberPickerDialog styleable and keeps the TypedArray; onBindDialogView reads it again for the
 * min and max each time the dialog opens. The value is loaded with getPersistedInt and written
 * with persistInt only when the dialog closes with OK. Instance state passes through the
 * superclass, wrapped in SavedState only for a non-persistent preference.
 */
package eu.melbevia.classtime;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

public class NumberPickerPreference extends DialogPreference {

    /**
     * Kept after construction because onBindDialogView reads the min and max values from it on
     * every dialog opening.
     */
    TypedArray attributes;
    View dialogView;
    public NumberPicker numberPicker;
    String valueUnit = "";
    int defaultNumberValue;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.numberpicker_dialog);
        setPositiveButtonText(context.getString(R.string.ok));
        setNegativeButtonText(context.getString(R.string.cancel));

        // The loop visits only attributes actually set in XML; unset ones keep defaultNumberValue
        // 0 and valueUnit "".
        attributes = context.obtainStyledAttributes(attrs, R.styleable.NumberPickerDialog);
        int indexCount = attributes.getIndexCount();

        for (int i = 0; i < indexCount; i++)
        {
            int index = attributes.getIndex(i);
            switch(index)
            {
                case R.styleable.NumberPickerDialog_AttributesSetDefaultValue:
                    defaultNumberValue = attributes.getInteger(index, 0);
                    break;
                case R.styleable.NumberPickerDialog_AttributesValueUnit:
                    valueUnit = attributes.getString(index);
                    break;
            }
        }

        // Shows the default until onSetInitialValue runs; a default of 5 with the unit "min" gives
        // "5 min".
        setSummary(Integer.toString(defaultNumberValue) + " " + valueUnit);
    }

    @Override
    protected void onBindDialogView(View view) {
        numberPicker = view.findViewById(R.id.numberPicker);
        dialogView = view;

        TextView textView = view.findViewById(R.id.textView);
        textView.setText(valueUnit);

        int indexCount = attributes.getIndexCount();
        for (int i = 0; i < indexCount; i++)
        {
            int index = attributes.getIndex(i);
            switch(index)
            {
                case R.styleable.NumberPickerDialog_AttributesSetMaxValue:

                    // Max and min are applied in the order the attributes appear; an unset bound
                    // keeps NumberPicker's own value.
                    numberPicker.setMaxValue(attributes.getInteger(index, 0));
                    break;

                case R.styleable.NumberPickerDialog_AttributesSetMinValue:

                    numberPicker.setMinValue(attributes.getInteger(index, 0));
                    break;

            }
        }

        // Starts the picker at the stored value, or at the XML default when nothing is stored yet.
        numberPicker.setValue(getPersistedInt(defaultNumberValue));
        super.onBindDialogView(view);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Looked up again from the view saved in onBindDialogView, and read only when OK was
            // pressed; cancelling leaves the stored value and summary unchanged.
            numberPicker = dialogView.findViewById(R.id.numberPicker);
            persistInt(numberPicker.getValue());
            setSummary(Integer.toString(numberPicker.getValue()) + " " + valueUnit);
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            // Restoring shows the persisted value, with 0 when nothing is stored.
            setSummary(Integer.toString(getPersistedInt(0)) + " " + valueUnit);
        }
        else {
            // defaultValue is the Integer returned by onGetDefaultValue and is unboxed by the
            // cast.
            setSummary(((int)defaultValue) + " " + valueUnit);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads android:defaultValue and falls back to defaultNumberValue when it is not an
        // integer.
        return a.getInteger(index, defaultNumberValue);
    }

    // For orientation change
    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent preference is reloaded from storage, so only the superclass state is
        // returned.
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        return myState;
    }

    // For orientation change
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only an exact SavedState is unwrapped; a null or any other state goes straight to the
        // superclass.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save the state, so call superclass
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
    }

    private static class SavedState extends Preference.BaseSavedState {
        // Member that holds the setting's value
        int value;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel source) {
            super(source);

            // Get the current preference's value
            value = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            // Write the preference's value
            dest.writeInt(value);
        }

        // Standard creator object using an instance of this class
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {

                    // Rebuilds the state through the Parcel constructor when the system restores
                    // it.
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
