/*
 * Text preference whose dialog opens on the stored string and whose summary mirrors the saved
 * value. On OK, the change listener may veto the new text; otherwise the text is saved and shown
 * as the summary. On first setup the XML default is stored and shown; on restore the persisted
 * value is shown. Instance state gets a SavedState wrapper only when the preference is not
 * persistent.
 */
package eu.melbevia.classtime;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class TextPickerPreference extends EditTextPreference {

    public TextPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Refills the field from storage, or with an empty string if nothing is stored, so the
        // dialog shows the saved value rather than leftover edits.
        this.getEditText().setText(this.getPersistedString(""));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Cancel discards the edit: nothing is saved and the summary stays as it was.
        if (positiveResult) {
            EditText editText = this.getEditText();
            // setText keeps the text that a listener resets it to during the save
            if (this.callChangeListener(editText.getText().toString())) {
                this.setText(editText.getText().toString());
                // The summary is read back through getText, so it shows what was actually stored.
                this.setSummary(this.getText());
            }
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
        if (restoreValue)
        {
            this.setSummary(this.getPersistedString(""));
        }
        else
        {
            // With nothing to restore, the XML default read by onGetDefaultValue is stored and
            // shown.
            this.setText((String) defaultValue);
            this.setSummary((String) defaultValue);
        }
    }
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default attribute is read as a string, which onSetInitialValue casts to String.
        return a.getString(index);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent preference returns the parent state unchanged.
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // getClass().equals accepts only the exact SavedState class. Null or any other state goes
        // to the superclass untouched.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        // Only the wrapped parent state is passed on from the SavedState.
        super.onRestoreInstanceState(myState.getSuperState());
    }

    /**
     * Parcelable wrapper holding the parent state plus one int. The Parcel constructor must read
     * in the same order writeToParcel writes: parent state first, then the int.
     */
    private static class SavedState extends Preference.BaseSavedState {
        int value;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel source) {
            super(source);
            value = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(value);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild instances and arrays from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
