/*
 * Shows a color picker dialog: a scrolling grid of colored circles, five per row, taken from one
 * of three color arrays chosen by colorSet. Tapping a circle passes its color string, the
 * indicator view and the preference key to the hosting activity and then dismisses; the OK button
 * closes without choosing. The host must implement ColorSelectedListener, which onAttach enforces.
 * The three setters are called before show, and onSaveInstanceState and onCreateDialog carry their
 * values across recreation.
 */
package eu.melbevia.classtime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.DialogFragment;

public class SelectColorDialogFragment extends DialogFragment {
    public interface ColorSelectedListener {  // Implemented by the hosting activity to receive the result
        public void onColorSelected(String color, View indicatorView, String preferenceKey);
    }

    /**
     * Set in onAttach to the hosting activity; the circles' click handlers call it.
     */
    ColorSelectedListener colorSelectedListener;
    private View indicatorView;
    private String preferenceKey;
    private String colorSet;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here at attach time, with a
            // message naming the activity, instead of later on a click.
            colorSelectedListener = (ColorSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ColorSelectedListener");
        }
    }

    /**
     * The setters must be called before show(), because their values are only read when a circle
     * is clicked. A dialog that is recreated, as on rotation, gets them back from its saved state.
     */
    public void setIndicatorView(View view) {
        indicatorView = view;
    }

    public void setPreferenceKey(String key) {
        preferenceKey = key;
    }

    public void setColorSet(String set) { colorSet = set; }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the view's id is saved; onCreateDialog looks the view up again in the recreated
        // activity, so the indicator needs an id for that lookup to find it.
        outState.putInt("indicatorViewId", indicatorView.getId());
        outState.putString("preferenceKey", preferenceKey);
        outState.putString("colorSet", colorSet);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Null on first creation, when the setters have already filled the fields.
        if (savedInstanceState != null) {
            indicatorView = getActivity().findViewById(savedInstanceState.getInt("indicatorViewId"));
            preferenceKey = savedInstanceState.getString("preferenceKey");
            colorSet = savedInstanceState.getString("colorSet");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
        .setTitle(getActivity().getString(R.string.SelectColor));

        // getDimension gives pixels as a float; the cast drops the fraction.
        int diameter = (int)getResources().getDimension(R.dimen.ColorSelectionCircleDiameter);  // Get the size of the color selection circle (in pixels)
        int outsideMargin = (int)getResources().getDimension(R.dimen.ColorSelectionCircleMargin);

        // Get the array of appropriate set of material colors
        final String[] materialColors;
        // Null or any unknown name falls back to MaterialColors; for example, the purchase screen
        // passes Big and gets MaterialColorsBig.
        if (colorSet != null && colorSet.equals("A100"))
            materialColors = getResources().getStringArray(R.array.MaterialColorsA100);
        else if (colorSet != null && colorSet.equals("Big"))
            materialColors = getResources().getStringArray(R.array.MaterialColorsBig);
        else
            materialColors = getResources().getStringArray(R.array.MaterialColors);

        // Create a grid to put color selection circles in
        ScrollView dialogScrollView = new ScrollView(getActivity());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialogScrollView.setLayoutParams(params);

        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The counter advances only in the inner loop. With 12 colors, the rows hold indices 0-4,
        // 5-9 and 10-11; the last row breaks early at 12, and the outer loop then ends.
        for (int currentCircle = 0; currentCircle < materialColors.length;) {

            LinearLayout horizontalLayout = new LinearLayout(getActivity());
            horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
            horizontalLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            horizontalLayout.setGravity(Gravity.CENTER_HORIZONTAL);

            for (int i = 0; i < 5; i++, currentCircle++) {  // Add 5 circles in a row
                if (currentCircle >= materialColors.length)
                    break;

                ImageView imageView = new ImageView(getActivity());

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(diameter, diameter);
                layoutParams.setMargins(outsideMargin, outsideMargin, outsideMargin, outsideMargin);
                imageView.setLayoutParams(layoutParams);

                GradientDrawable shape = (GradientDrawable) getResources().getDrawable(R.drawable.color_selection_circle).mutate();
                // Each array entry must be a string that Color.parseColor accepts, or building the
                // dialog throws.
                shape.setColor(Color.parseColor(materialColors[currentCircle]));
                imageView.setImageDrawable(shape);


                // A final copy is needed because the anonymous listener cannot capture the
                // changing loop counter.
                final int finalCurrentCircle = currentCircle;
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {  // When clicked, tell the activity which color was selected and close the dialog
                        // The raw array string is passed on unchanged, so it is what the host
                        // stores and later parses.
                        colorSelectedListener.onColorSelected(materialColors[finalCurrentCircle], indicatorView, preferenceKey);
                        getDialog().dismiss();
                    }
                });

                horizontalLayout.addView(imageView);
            }
            linearLayout.addView(horizontalLayout);
        }

        dialogScrollView.addView(linearLayout);
        builder.setView(dialogScrollView);

        return builder.create();
    }

}
