/*
 * Holds one book's metadata, filled either from a JSON object or from a database row through
 * BookDbHelper. The JSON constructor reads each key independently, so a missing or mistyped key
 * leaves only that field at its default. getStringVariable and getLongVariable look fields up by a
 * string name, which lets code pick a field at run time. The nested BookEntry class supplies the
 * table and column names that BookDbHelper builds its schema and queries from.
 */
package co.dranono.baumanpress.models;

import android.provider.BaseColumns;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookListing implements Serializable {
    /**
     * Read from the JSON key id; BookDbHelper uses it to find, update and delete rows.
     */
    public long bookId;
    public String title;
    public String authors;
    public int year;
    public long created;
    public int rating;
    public String annotation;
    public String series;
    public String type;
    public String book_class;
    public int pages;
    public int price;
    public int current_page;
    public String isbn;
    public String genre;
    public String full_annotation;
    public String full_authors;
    public String base_url;
    public String cover_url;
    public int issue_number;
    public int month;
    public int price_level;
    /**
     * faculty and department live only in memory, because BookDbHelper neither writes nor reads
     * them.
     */
    public String faculty;
    public String department;

    /**
     * Used when a listing is filled field by field, as BookDbHelper does from a cursor.
     */
    public BookListing() {}

    /**
     * Each key sits in its own try block, so one missing or wrongly typed value does not stop the
     * rest from loading. Some JSON keys differ from the field names: fullAuthors, fullAnnotation,
     * issueNumber and class map to full_authors, full_annotation, issue_number and book_class.
     */
    public BookListing(JSONObject jsonBook) {
        try {
            bookId = jsonBook.getLong("id");
        } catch (JSONException e) {
        }
        try {
            rating = jsonBook.getInt("rating");
        } catch (JSONException e) {
        }
        try {
            title = jsonBook.getString("title");
        } catch (JSONException e) {
        }
        try {
            authors = jsonBook.getString("authors");
        } catch (JSONException e) {
        }
        try {
            full_authors = jsonBook.getString("fullAuthors");
        } catch (JSONException e) {
        }
        try {
            annotation = jsonBook.getString("annotation");
        } catch (JSONException e) {
        }
        try {
            created = jsonBook.getLong("created");
        } catch (JSONException e) {
        }
        try {
            issue_number = jsonBook.getInt("issueNumber");
        } catch (JSONException e) {
        }
        try {
            month = jsonBook.getInt("month");
        } catch (JSONException e) {
        }
        try {
            series = jsonBook.getString("series");
        } catch (JSONException e) {
        }
        try {
            isbn = jsonBook.getString("isbn");
        } catch (JSONException e) {
        }
        try {
            full_annotation = jsonBook.getString("fullAnnotation");
        } catch (JSONException e) {
        }
        try {
            type = jsonBook.getString("type");
        } catch (JSONException e) {
        }
        try {
            book_class = jsonBook.getString("class");
        } catch (JSONException e) {
        }
        try {
            genre = jsonBook.getString("genre");
        } catch (JSONException e) {
        }
        try {
            year = jsonBook.getInt("year");
        } catch (JSONException e) {
        }
        try {
            pages = jsonBook.getInt("pages");
        } catch (JSONException e) {
        }
        try {
            price = jsonBook.getInt("price");
        } catch (JSONException e) {
        }
        try {
            price_level = jsonBook.getInt("price_level");
        } catch (JSONException e) {
        }
        try {
            cover_url = jsonBook.getString("cover_url");
        } catch (JSONException e) {
        }
        try {
            base_url = jsonBook.getString("base_url");
        } catch (JSONException e) {
        }
        try {
            current_page = jsonBook.getInt("current_page");
        } catch (JSONException e) {
        }
        // Joins the faculty array with no separator, e.g. ["A","B"] gives "AB"; an empty array
        // gives an empty string, and a missing key leaves the field null.
        try {
            JSONArray faculty = jsonBook.getJSONArray("faculty");
            String facultyStr = "";
            for (int i = 0; i < faculty.length(); i++) {
                facultyStr += faculty.getString(i);
            }
            this.faculty = facultyStr;
        } catch (JSONException e) {
        }
        // Department is joined the same way as faculty.
        try {
            JSONArray department = jsonBook.getJSONArray("department");
            String departmentStr = "";
            for (int i = 0; i < department.length(); i++) {
                departmentStr += department.getString(i);
            }
            this.department = departmentStr;
        } catch (JSONException e) {
        }
    }

    /**
     * Returns the string field named by varName. The names follow the JSON keys, so "class"
     * selects book_class. An unknown name returns an empty string, but a known field that was
     * never set returns null.
     */
    public String getStringVariable(String varName) {
        String returnStr = "";
        if(varName.equals("title")) {
            returnStr = title;
        } else if (varName.equals("authors")) {
            returnStr = authors;
        } else if (varName.equals("annotation")) {
            returnStr = annotation;
        } else if (varName.equals("series")) {
            returnStr = series;
        } else if (varName.equals("type")) {
            returnStr = type;
        } else if (varName.equals("class")) {
            returnStr = book_class;
        } else if (varName.equals("genre")) {
            returnStr = genre;
        } else if (varName.equals("cover_url")) {
            returnStr = cover_url;
        } else if (varName.equals("isbn")) {
            returnStr = isbn;
        } else if (varName.equals("base_url")) {
            returnStr = base_url;
        } else if (varName.equals("faculty")) {
            returnStr = faculty;
        } else if (varName.equals("department")) {
            returnStr = department;
        }
        return returnStr;
    }

    /**
     * Returns a numeric field by name and widens int fields to long. An unknown name returns 0,
     * which cannot be told apart from a field whose value is 0.
     */
    public long getLongVariable(String varName) {
        long returnLong = 0;
        if (varName.equals("bookId")) {
            returnLong = bookId;
        } else if (varName.equals("created")) {
            returnLong = created;
        } else if (varName.equals("rating")) {
            returnLong = rating;
        } else if (varName.equals("month")) {
            returnLong = month;
        } else if (varName.equals("year")) {
            returnLong = year;
        } else if (varName.equals("pages")) {
            returnLong = pages;
        } else if (varName.equals("price")) {
            returnLong = price;
        } else if (varName.equals("price_level")) {
            returnLong = price_level;
        } else if (varName.equals("issue_number")) {
            returnLong = issue_number;
        } else if (varName.equals("current_page")) {
            returnLong = current_page;
        }
        return returnLong;
    }

    /**
     * Table and column names for the local store; BaseColumns adds the _ID column that
     * BookDbHelper uses as its primary key. The faculty and department names have no matching
     * column in the created table.
     */
    public static abstract class BookEntry implements BaseColumns {
        public static final String TABLE_NAME = "bookListing";
        public static final String COLUMN_NAME_BOOKID = "bookId";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_AUTHORS = "authors";
        public static final String COLUMN_NAME_YEAR = "year";
        public static final String COLUMN_NAME_CREATED = "created";
        public static final String COLUMN_NAME_RATING = "rating";
        public static final String COLUMN_NAME_ANNOTATION = "annotation";
        public static final String COLUMN_NAME_SERIES = "series";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_BOOK_CLASS = "book_class";
        public static final String COLUMN_NAME_PAGES = "pages";
        public static final String COLUMN_NAME_PRICE = "price";
        public static final String COLUMN_NAME_CURRENT_PAGE = "current_page";
        public static final String COLUMN_NAME_ISBN = "isbn";
        public static final String COLUMN_NAME_GENRE = "genre";
        public static final String COLUMN_NAME_FULL_ANNOTATION = "full_annotation";
        public static final String COLUMN_NAME_FULL_AUTHORS = "full_authors";
        public static final String COLUMN_NAME_BASE_URL = "base_url";
        public static final String COLUMN_NAME_COVER_URL = "cover_url";
        public static final String COLUMN_NAME_ISSUE_NUMBER = "issue_number";
        public static final String COLUMN_NAME_MONTH = "month";
        public static final String COLUMN_NAME_PRICE_LEVEL = "price_level";
        public static final String COLUMN_NAME_FACULTY = "faculty";
        public static final String COLUMN_NAME_DEPARTMENT = "department";
    }
}
