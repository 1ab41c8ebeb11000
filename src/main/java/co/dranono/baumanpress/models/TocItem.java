/*
 * Parses a table of contents from text that contains a JSON object into a tree of named entries
 * with page numbers. getItemsFromSource finds the JSON, reads toc.children and passes each entry
 * to getItemFromJson, which recurses through nested children.
 */
package co.dranono.baumanpress.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TocItem {
    public String name;
    public TocItem parent;
    public TocItem children[];
    public int page;

    /**
     * True only when a brace appears after the first character, so "{...}" gives false while "x{"
     * gives true.
     */
    public static Boolean isTocString(String string) {
        return string.indexOf("{") > 0;
    }

    /**
     * Everything before the first brace is dropped before parsing. The result is null when there
     * is no brace, when the JSON fails to parse, or when it lacks toc.children.
     */
    public static TocItem[] getItemsFromSource(String sourceString) {
        TocItem[] items;
        int indexOfBeginning = sourceString.indexOf("{");

        if(indexOfBeginning > -1) {
            String jsonString = sourceString.substring(indexOfBeginning);
            try {
                JSONObject json = new JSONObject(jsonString);
                JSONObject tocJson = json.getJSONObject("toc");
                JSONArray tocItemsJson = tocJson.getJSONArray("children");
                items = new TocItem[tocItemsJson.length()];
                for(int i = 0; i < tocItemsJson.length(); i++) {
                    JSONObject thisJson = tocItemsJson.getJSONObject(i);
                    TocItem thisItem = getItemFromJson(thisJson);
                    items[i] = thisItem;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                items = null;
            }
        } else {
            items = null;
        }
        return items;
    }

    /**
     * A missing name, page or children key leaves null, 0 or null and is only logged; parent is
     * never set here.
     */
    public static TocItem getItemFromJson(JSONObject jsonItem) {
        TocItem returnItem = new TocItem();
        try {
             returnItem.name = jsonItem.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            returnItem.page = jsonItem.getInt("page");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            JSONArray children = jsonItem.getJSONArray("children");
            TocItem[] childrenArray = new TocItem[children.length()];
            for (int i = 0; i < children.length(); i++) {
                JSONObject child = children.getJSONObject(i);
                TocItem childItem = getItemFromJson(child);
                childrenArray[i] = childItem;
            }
            returnItem.children = childrenArray;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnItem;
    }
}
