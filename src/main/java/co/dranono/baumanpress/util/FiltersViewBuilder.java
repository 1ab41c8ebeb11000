/*
 * Builds the filter dialog as one vertical LinearLayout from two lists. Plain check filters become
 * one checkbox each, shown first. Each of the others gets a bold title and then controls chosen by
 * field_type and multiple. Every control made is stored back on its BookFilter, so reading the
 * choices must use the same filter objects, and a second buildView replaces the earlier controls.
 * A filter whose field_type is neither "picker" nor "range" gets only its title.
 */
package co.dranono.baumanpress.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import co.dranono.baumanpress.models.BookFilter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Builds the filter dialog's view: each filter's title and its controls, bound into the filter's
 * view fields that BookFilter.readFromViews reads, each showing the filter's current choice.
 */
public class FiltersViewBuilder {
    private Context ctx;

    public FiltersViewBuilder(Context ctx) {
        this.ctx = ctx;
    }

    public View buildView(ArrayList<BookFilter> checkfilters, ArrayList<BookFilter> otherfilters) {
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (BookFilter filter : checkfilters) {
            filter.checkBox = new CheckBox(ctx);
            filter.checkBox.setText(filter.title);
            filter.checkBox.setChecked(filter.checked);
            layout.addView(filter.checkBox);
        }
        for (BookFilter filter : otherfilters) {
            TextView title = new TextView(ctx);
            title.setText(filter.title);
            title.setTypeface(null, Typeface.BOLD);
            layout.addView(title);
            if (filter.field_type.equals("picker") && !filter.multiple) {
                filter.singlePicker = new Spinner(ctx);
                filter.singlePicker.setAdapter(new ArrayAdapter<>(ctx,
                        android.R.layout.simple_spinner_dropdown_item, filter.values));
                // indexOf gives -1 when current_value is not among the values, for example when it
                // is null, and max turns that into 0, so the first entry is selected.
                filter.singlePicker.setSelection(Math.max(0, Arrays.asList(filter.values).indexOf(filter.current_value)));
                layout.addView(filter.singlePicker);
            } else if (filter.field_type.equals("picker")) {
                // checkBoxes[i] matches values[i]; a null current_multi_values leaves every box
                // unchecked.
                filter.checkBoxes = new CheckBox[filter.values.length];
                for (int i = 0; i < filter.values.length; i++) {
                    filter.checkBoxes[i] = new CheckBox(ctx);
                    filter.checkBoxes[i].setText(filter.values[i]);
                    filter.checkBoxes[i].setChecked(filter.current_multi_values != null
                            && Arrays.asList(filter.current_multi_values).contains(filter.values[i]));
                    layout.addView(filter.checkBoxes[i]);
                }
            } else if (filter.field_type.equals("range")) {
                // Until a range is chosen it spans from min_value to max_value.
                boolean chosen = filter.fromValue != 0 || filter.toValue != 0;
                // Example: min 0, max 10, fromValue 0 and toValue 0 show 0 and 10, while fromValue
                // 2 and toValue 5 show 2 and 5.
                filter.fromPicker = rangePicker(filter, chosen ? filter.fromValue : (int) filter.min_value);
                filter.toPicker = rangePicker(filter, chosen ? filter.toValue : (int) filter.max_value);
                LinearLayout pickers = new LinearLayout(ctx);
                pickers.addView(filter.fromPicker);
                pickers.addView(filter.toPicker);
                layout.addView(pickers);
            }
        }
        return layout;
    }

    /**
     * Bounds and value are ints, so a fractional min_value or max_value is truncated by the casts.
     */
    private NumberPicker rangePicker(BookFilter filter, int value) {
        NumberPicker picker = new NumberPicker(ctx);
        picker.setMinValue((int) filter.min_value);
        picker.setMaxValue((int) filter.max_value);
        picker.setValue(value);
        return picker;
    }
}
