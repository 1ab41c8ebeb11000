/*
 * Stores BookListing records in a single SQLite table and reads them back. Each public query or
 * write opens the database through SQLiteOpenHelper, runs one statement and closes it again, so no
 * connection is held between calls. getValuesForBook turns a listing into column values for insert
 * and update, while getProjection and bookListingFromCursor form the matching read path, and all
 * three must name the same columns. Rows are matched by the bookId column, not by the _ID row key,
 * and faculty and department are never stored.
 */
package co.dranono.baumanpress.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class BookDbHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases instead of
     * onCreate.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "FeedReader.db";
    private static final String TEXT_TYPE = " TEXT";
    /**
     * SQLite accepts any type name, and LONG contains none of its recognised keywords, so these
     * columns take numeric affinity and whole numbers stored in them still read back intact
     * through getLong.
     */
    private static final String LONGTYPE = " LONG";
    private static final String INTEGERTYPE = " INTEGER";
    private static final String COMMA_SEP = ",";
    /**
     * Builds one table whose _ID is an INTEGER PRIMARY KEY, so it aliases the SQLite rowid that
     * insert returns; the other 22 columns mirror the BookListing fields except faculty and
     * department.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + BookListing.BookEntry.TABLE_NAME + " (" +
                    BookListing.BookEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    BookListing.BookEntry.COLUMN_NAME_BOOKID + LONGTYPE + COMMA_SEP +
                    BookListing.BookEntry.COLUMN_NAME_TITLE + TEXT_TYPE + COMMA_SEP +
                    BookListing.BookEntry.COLUMN_NAME_AUTHORS + TEXT_TYPE + COMMA_SEP +
                    BookListing.BookEntry.COLUMN_NAME_YEAR + INTEGERTYPE + COMMA_SEP +
                    BookListing.BookEntry.COLUMN_NAME_CREATED + LONGTYPE + COMMA_SEP +
                    BookListing.BookEntry.COLUMN_NAME_RATING + INTEGERTYPE + COMMA_SEP +
                    BookListing.BookEntry.COLUMN_NAME_ANNOTATION + TEXT_TYPE + COMMA_SEP +
                    BookListing.BookEntry.COLUMN_NAME_SERIES + TEXT_TYPE + COMMA_SEP +
                    BookListing.BookEntry.COLUMN_NAME_TYPE + TEXT_TYPE + COMMA_SEP +
                    BookListing.BookEntry.COLUMN_NAME_BOOK_CLASS + TEXT_TYPE + COMMA_SEP +
                    BookListing.BookEntry.COLUMN_NAME_PAGES + INTEGERTYPE + COMMA_SEP +
                    BookListing.BookEntry.COLUMN_NAME_PRICE + INTEGERTYPE + COMMA_SEP +
                    BookListing.BookEntry.COLUMN_NAME_CURRENT_PAGE + INTEGERTYPE + COMMA_SEP +
                    BookListing.BookEntry.COLUMN_NAME_ISBN + TEXT_TYPE + COMMA_SEP +
                    BookListing.BookEntry.COLUMN_NAME_GENRE + TEXT_TYPE + COMMA_SEP +
                    BookListing.BookEntry.COLUMN_NAME_FULL_ANNOTATION + TEXT_TYPE + COMMA_SEP +
                    BookListing.BookEntry.COLUMN_NAME_FULL_AUTHORS + TEXT_TYPE + COMMA_SEP +
                    BookListing.BookEntry.COLUMN_NAME_BASE_URL + TEXT_TYPE + COMMA_SEP +
                    BookListing.BookEntry.COLUMN_NAME_COVER_URL + TEXT_TYPE + COMMA_SEP +
                    BookListing.BookEntry.COLUMN_NAME_ISSUE_NUMBER + INTEGERTYPE + COMMA_SEP +
                    BookListing.BookEntry.COLUMN_NAME_MONTH + INTEGERTYPE + COMMA_SEP +
                    BookListing.BookEntry.COLUMN_NAME_PRICE_LEVEL + INTEGERTYPE + " )";

    /**
     * IF EXISTS lets this statement run on a database that has no table yet without failing.
     */
    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + BookListing.BookEntry.TABLE_NAME;

    /**
     * Nothing is opened here; the file is created and onCreate runs on the first
     * getWritableDatabase call.
     */
    public BookDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet, so later edits to
        // SQL_CREATE_ENTRIES never reach databases that are already created.
        db.execSQL(SQL_CREATE_ENTRIES);
    }
    /**
     * Runs when DATABASE_VERSION is raised and leaves the existing table exactly as it is, with no
     * columns added or dropped.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Finds a listing by the bookId column. The id is bound as text and compared with LIKE; a
     * decimal number has no % or _ wildcards, so 42 matches only rows whose bookId reads as 42.
     * When several rows share the id the first one returned wins, and when none match the result
     * is null.
     */
    public BookListing getBookWithId(long id) {
        // A writable handle is taken even though this only reads; it is closed again on both
        // branches below.
        SQLiteDatabase db = this.getWritableDatabase();

        String[] projection = getProjection();

        String selection = BookListing.BookEntry.COLUMN_NAME_BOOKID+ " LIKE ?";
        String[] selectionArgs = { String.valueOf(id) };

        Cursor cursor = db.query(
                BookListing.BookEntry.TABLE_NAME,  // The table to query
                projection,            // The columns to return
                selection,             // The columns for the WHERE clause
                selectionArgs,         // The values for the WHERE clause
                null,                  // don't group the rows
                null,                  // don't filter by row groups
                null,                  // don't sort
                null
        );

        BookListing listing;
        // moveToFirst returns false only on an empty result, which is the one case that yields
        // null.
        if(cursor.moveToFirst()) {
            listing = new BookListing();
            bookListingFromCursor(listing, cursor);
            cursor.close();
            db.close();
        }
        else {
            cursor.close();
            db.close();
            listing = null;
        }
        return listing;
    }

    /**
     * Loads every stored listing in whatever order SQLite returns, since no ORDER BY is given. An
     * empty table yields null rather than an empty array, so callers must check for null.
     */
    public BookListing[] getAllBooks() {
        BookListing[] listings = null;
        SQLiteDatabase db = this.getWritableDatabase();

        String[] projection = getProjection();

        Cursor cursor = db.query(
                BookListing.BookEntry.TABLE_NAME,  // The table to query
                projection,            // The columns to return
                null,             // The columns for the WHERE clause
                null,         // The values for the WHERE clause
                null,                  // don't group the rows
                null,                  // don't filter by row groups
                null,                  // don't sort
                null
        );

        ArrayList<BookListing> books = new ArrayList<>();

        // A do/while is needed because moveToFirst already put the cursor on the first row; a
        // plain while(moveToNext) loop would skip it.
        if(cursor.moveToFirst()) {
            do {
                BookListing book = new BookListing();
                bookListingFromCursor(book, cursor);
                books.add(book);
            } while(cursor.moveToNext());
            cursor.close();
            db.close();
            listings = books.toArray(new BookListing[books.size()]);
        }
        else {
            cursor.close();
            db.close();
        }

        return listings;
    }

    /**
     * Inserts a new row without looking for an existing bookId; the table has no unique
     * constraint, so submitting the same book twice stores two rows. Returns the new row id, or -1
     * when the insert fails.
     */
    public long submitBook(BookListing bookListing) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = getValuesForBook(bookListing);
        long newRowId = db.insert(
                BookListing.BookEntry.TABLE_NAME,
                null,
                values);
        db.close();
        return newRowId;
    }

    /**
     * Overwrites every mapped column of all rows whose bookId matches and returns how many rows
     * changed; 0 means no row had that bookId, and nothing is inserted in that case.
     */
    public int updateBook(BookListing bookListing) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = getValuesForBook(bookListing);

        String selection = BookListing.BookEntry.COLUMN_NAME_BOOKID + " LIKE ?";
        String[] selectionArgs = { String.valueOf(bookListing.bookId) };

        int updatedRows = db.update(
                BookListing.BookEntry.TABLE_NAME,
                values,
                selection,
                selectionArgs);
        db.close();
        return updatedRows;
    }

    /**
     * Deletes every row that carries this listing's bookId; no other field of the argument is
     * read.
     */
    public void deleteBook(BookListing bookListing) {
        SQLiteDatabase db = this.getWritableDatabase();

        String selection = BookListing.BookEntry.COLUMN_NAME_BOOKID + " LIKE ?";
        String[] selectionArgs = { String.valueOf(bookListing.bookId) };

        db.delete(BookListing.BookEntry.TABLE_NAME, selection, selectionArgs);
        db.close();
    }

    /**
     * Maps the 22 persisted fields to their columns and leaves out faculty and department, which
     * have no columns. Int fields go in as Integer and long fields as Long, matching the getInt
     * and getLong reads in bookListingFromCursor.
     */
    public ContentValues getValuesForBook(BookListing bookListing) {
        ContentValues values = new ContentValues();
        values.put(BookListing.BookEntry.COLUMN_NAME_BOOKID, bookListing.bookId);
        values.put(BookListing.BookEntry.COLUMN_NAME_TITLE, bookListing.title);
        values.put(BookListing.BookEntry.COLUMN_NAME_AUTHORS, bookListing.authors);
        values.put(BookListing.BookEntry.COLUMN_NAME_YEAR, bookListing.year);
        values.put(BookListing.BookEntry.COLUMN_NAME_CREATED, bookListing.created);
        values.put(BookListing.BookEntry.COLUMN_NAME_RATING, bookListing.rating);
        values.put(BookListing.BookEntry.COLUMN_NAME_ANNOTATION, bookListing.annotation);
        values.put(BookListing.BookEntry.COLUMN_NAME_SERIES, bookListing.series);
        values.put(BookListing.BookEntry.COLUMN_NAME_TYPE, bookListing.type);
        values.put(BookListing.BookEntry.COLUMN_NAME_BOOK_CLASS, bookListing.book_class);
        values.put(BookListing.BookEntry.COLUMN_NAME_PAGES, bookListing.pages);
        values.put(BookListing.BookEntry.COLUMN_NAME_PRICE, bookListing.price);
        values.put(BookListing.BookEntry.COLUMN_NAME_CURRENT_PAGE, bookListing.current_page);
        values.put(BookListing.BookEntry.COLUMN_NAME_ISBN, bookListing.isbn);
        values.put(BookListing.BookEntry.COLUMN_NAME_GENRE, bookListing.genre);
        values.put(BookListing.BookEntry.COLUMN_NAME_FULL_ANNOTATION, bookListing.full_annotation);
        values.put(BookListing.BookEntry.COLUMN_NAME_FULL_AUTHORS, bookListing.full_authors);
        values.put(BookListing.BookEntry.COLUMN_NAME_BASE_URL, bookListing.base_url);
        values.put(BookListing.BookEntry.COLUMN_NAME_COVER_URL, bookListing.cover_url);
        values.put(BookListing.BookEntry.COLUMN_NAME_ISSUE_NUMBER, bookListing.issue_number);
        values.put(BookListing.BookEntry.COLUMN_NAME_MONTH, bookListing.month);
        values.put(BookListing.BookEntry.COLUMN_NAME_PRICE_LEVEL, bookListing.price_level);
        return values;
    }

    /**
     * Names the same 22 columns that getValuesForBook writes, without _ID, so the row key never
     * reaches a BookListing. Every column read in bookListingFromCursor must appear here, or
     * getColumnIndexOrThrow throws.
     */
    public String[] getProjection() {
        String[] projection = {
                BookListing.BookEntry.COLUMN_NAME_BOOKID,
                BookListing.BookEntry.COLUMN_NAME_TITLE,
                BookListing.BookEntry.COLUMN_NAME_AUTHORS,
                BookListing.BookEntry.COLUMN_NAME_YEAR,
                BookListing.BookEntry.COLUMN_NAME_CREATED,
                BookListing.BookEntry.COLUMN_NAME_RATING,
                BookListing.BookEntry.COLUMN_NAME_ANNOTATION,
                BookListing.BookEntry.COLUMN_NAME_SERIES,
                BookListing.BookEntry.COLUMN_NAME_TYPE,
                BookListing.BookEntry.COLUMN_NAME_BOOK_CLASS,
                BookListing.BookEntry.COLUMN_NAME_PAGES,
                BookListing.BookEntry.COLUMN_NAME_PRICE,
                BookListing.BookEntry.COLUMN_NAME_CURRENT_PAGE,
                BookListing.BookEntry.COLUMN_NAME_ISBN,
                BookListing.BookEntry.COLUMN_NAME_GENRE,
                BookListing.BookEntry.COLUMN_NAME_FULL_ANNOTATION,
                BookListing.BookEntry.COLUMN_NAME_FULL_AUTHORS,
                BookListing.BookEntry.COLUMN_NAME_BASE_URL,
                BookListing.BookEntry.COLUMN_NAME_COVER_URL,
                BookListing.BookEntry.COLUMN_NAME_ISSUE_NUMBER,
                BookListing.BookEntry.COLUMN_NAME_MONTH,
                BookListing.BookEntry.COLUMN_NAME_PRICE_LEVEL
        };
        return projection;
    }

    /**
     * Copies the cursor's current row into the given listing, so the caller must have moved the
     * cursor onto a row first. Each column index is looked up by name, so the order of the
     * projection does not matter.
     */
    public void bookListingFromCursor(BookListing bookListing, Cursor cursor) {
        bookListing.bookId = cursor.getLong(cursor.getColumnIndexOrThrow(BookListing.BookEntry.COLUMN_NAME_BOOKID));
        bookListing.title = cursor.getString(cursor.getColumnIndexOrThrow(BookListing.BookEntry.COLUMN_NAME_TITLE));
        bookListing.authors = cursor.getString(cursor.getColumnIndexOrThrow(BookListing.BookEntry.COLUMN_NAME_AUTHORS));
        bookListing.year = cursor.getInt(cursor.getColumnIndexOrThrow(BookListing.BookEntry.COLUMN_NAME_YEAR));
        bookListing.created = cursor.getLong(cursor.getColumnIndexOrThrow(BookListing.BookEntry.COLUMN_NAME_CREATED));
        bookListing.rating = cursor.getInt(cursor.getColumnIndexOrThrow(BookListing.BookEntry.COLUMN_NAME_RATING));
        bookListing.annotation = cursor.getString(cursor.getColumnIndexOrThrow(BookListing.BookEntry.COLUMN_NAME_ANNOTATION));
        bookListing.series = cursor.getString(cursor.getColumnIndexOrThrow(BookListing.BookEntry.COLUMN_NAME_SERIES));
        bookListing.type = cursor.getString(cursor.getColumnIndexOrThrow(BookListing.BookEntry.COLUMN_NAME_TYPE));
        bookListing.book_class = cursor.getString(cursor.getColumnIndexOrThrow(BookListing.BookEntry.COLUMN_NAME_BOOK_CLASS));
        bookListing.pages = cursor.getInt(cursor.getColumnIndexOrThrow(BookListing.BookEntry.COLUMN_NAME_PAGES));
        bookListing.price = cursor.getInt(cursor.getColumnIndexOrThrow(BookListing.BookEntry.COLUMN_NAME_PRICE));
        bookListing.current_page = cursor.getInt(cursor.getColumnIndexOrThrow(BookListing.BookEntry.COLUMN_NAME_CURRENT_PAGE));
        bookListing.isbn = cursor.getString(cursor.getColumnIndexOrThrow(BookListing.BookEntry.COLUMN_NAME_ISBN));
        bookListing.genre = cursor.getString(cursor.getColumnIndexOrThrow(BookListing.BookEntry.COLUMN_NAME_GENRE));
        bookListing.full_annotation = cursor.getString(cursor.getColumnIndexOrThrow(BookListing.BookEntry.COLUMN_NAME_FULL_ANNOTATION));
        bookListing.full_authors = cursor.getString(cursor.getColumnIndexOrThrow(BookListing.BookEntry.COLUMN_NAME_FULL_AUTHORS));
        bookListing.base_url = cursor.getString(cursor.getColumnIndexOrThrow(BookListing.BookEntry.COLUMN_NAME_BASE_URL));
        bookListing.cover_url = cursor.getString(cursor.getColumnIndexOrThrow(BookListing.BookEntry.COLUMN_NAME_COVER_URL));
        bookListing.issue_number = cursor.getInt(cursor.getColumnIndexOrThrow(BookListing.BookEntry.COLUMN_NAME_ISSUE_NUMBER));
        bookListing.month = cursor.getInt(cursor.getColumnIndexOrThrow(BookListing.BookEntry.COLUMN_NAME_MONTH));
        bookListing.price_level = cursor.getInt(cursor.getColumnIndexOrThrow(BookListing.BookEntry.COLUMN_NAME_PRICE_LEVEL));
    }
}
