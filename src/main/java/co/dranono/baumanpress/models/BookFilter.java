/*
 * Describes one search filter built from filter JSON and holds both its chosen value and the
 * Android widgets that edit it. The two static factories split the JSON array: one flattens
 * checkbox groups into single checkbox filters, and the other builds picker and range filters.
 * Once the widget fields have been assigned, readFromViews copies the user's choice back into the
 * plain value fields, picking the path by field_type.
 */
package co.dranono.baumanpress.models;

import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.Spinner;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookFilter implements Serializable {
    public String field_type;
    public String field_name;
    public String title;

    /**
     * Checkbox filters keep their state here, and readFromViews reads it from checkBox.
     */
    public boolean checked;
    public CheckBox checkBox;

    /**
     * Picker filters: a single choice flows from singlePicker into current_value, and multiple
     * choices flow from checkBoxes into current_multi_values.
     */
    public boolean multiple;
    public String[] values;
    public String current_value;
    public String[] current_multi_values;
    public Spinner singlePicker;

    /**
     * Range filters: fromValue and toValue come from the two pickers, while min_value, max_value
     * and step come from the JSON.
     */
    public int fromValue;
    public int toValue;
    public long min_value;
    public long max_value;
    public NumberPicker fromPicker;
    public NumberPicker toPicker;

    public CheckBox[] checkBoxes;
    public long long_value;
    public String string_value;
    public long step;

    /**
     * Emits one checkbox filter for each item of every checkbox_group entry, and each filter
     * starts checked. A JSONException, such as one from a missing key, ends the scan and returns
     * the filters gathered so far.
     */
    public static ArrayList<BookFilter> getCheckBoxFilters(JSONArray filters) {
        ArrayList<BookFilter> returnArray = new ArrayList<>();
        try {
            for(int i = 0; i < filters.length(); i++) {
                JSONObject filterObject = filters.getJSONObject(i);
                if( filterObject.getString("type").equals("checkbox_group")) {
                    JSONArray jsonItems = filterObject.getJSONArray("items");
                    for(int j = 0; j < jsonItems.length(); j++) {
                        JSONObject jsonObject = jsonItems.getJSONObject(j);
                        BookFilter bookFilter = new BookFilter();
                        bookFilter.field_type = "checkbox";
                        bookFilter.field_name = jsonObject.getString("field_name");
                        bookFilter.title = jsonObject.getString("title");
                        bookFilter.checked = true;
                        returnArray.add(bookFilter);
                    }
                }
            }
        } catch (JSONException e) {
        }
        return returnArray;
    }
    /**
     * Builds picker and range filters and skips every other type, checkbox_group included. As in
     * getCheckBoxFilters, a JSONException stops the loop and keeps what was already added.
     */
    public static ArrayList<BookFilter> getOtherFilters(JSONArray filters) {
        ArrayList<BookFilter> returnArray = new ArrayList<>();
        try {
            for(int i = 0; i < filters.length(); i++) {
                JSONObject filterObject = filters.getJSONObject(i);
                String type = filterObject.getString("type");
                if (type.equals("picker")) {
                    BookFilter bookFilter = new BookFilter();
                    bookFilter.field_type = "picker";
                    bookFilter.field_name = filterObject.getString("field_name");
                    bookFilter.title = filterObject.getString("title");
                    bookFilter.multiple = filterObject.getBoolean("multiple");
                    JSONArray valuesArray = filterObject.getJSONArray("values");
                    // A single-choice picker gets an empty entry ahead of the JSON values, e.g.
                    // ["A","B"] becomes ["","A","B"], which gives the spinner an empty option at
                    // index 0.
                    if(!bookFilter.multiple) {
                        bookFilter.values = new String[valuesArray.length() + 1];
                        bookFilter.values[0] = "";
                        for (int j = 1; j <= valuesArray.length(); j++) {
                            bookFilter.values[j] = valuesArray.getString(j - 1);
                        }
                    }
                    else {
                        bookFilter.values = new String[valuesArray.length()];
                        for (int j = 0; j < valuesArray.length(); j++) {
                            bookFilter.values[j] = valuesArray.getString(j);
                        }
                    }

                    returnArray.add(bookFilter);
                } else if( type.equals("range")) {
                    BookFilter bookFilter = new BookFilter();
                    bookFilter.field_type = "range";
                    bookFilter.field_name = filterObject.getString("field_name");
                    bookFilter.title = filterObject.getString("title");
                    bookFilter.min_value = filterObject.getLong("min_value");
                    bookFilter.max_value = filterObject.getLong("max_value");
                    bookFilter.step = filterObject.getLong("step");
                    returnArray.add(bookFilter);
                }
            }
        } catch (JSONException e) {
        }
        return returnArray;
    }

    /**
     * Reads the current widget state into the value fields. field_type must be non-null and the
     * widgets for that type must already be assigned, or a NullPointerException follows; any other
     * field type is ignored.
     */
    public void readFromViews() {
        if(field_type.equals("checkbox")) {
            checked = checkBox.isChecked();
        } else if (field_type.equals("picker")) {
            if(!multiple) {
                current_value = singlePicker.getSelectedItem().toString();
            }  else {
                ArrayList<String> chosenValues = new ArrayList<>();
                // Keeps the label text of each ticked box, in checkBoxes order.
                for(CheckBox thischeckBox: checkBoxes) {
                    if(thischeckBox.isChecked()) {
                        chosenValues.add((String)thischeckBox.getText());
                    }
                }
                current_multi_values = chosenValues.toArray(new String[chosenValues.size()]);
            }
        } else if (field_type.equals("range")) {
            fromValue = fromPicker.getValue();
            toValue = toPicker.getValue();
            // Swaps a reversed range so that fromValue never exceeds toValue, e.g. pickers at 2015
            // and 2010 give fromValue 2010 and toValue 2015.
            if(fromValue > toValue) {
                fromValue = toPicker.getValue();
                toValue = fromPicker.getValue();
            }
        }
    }
}
