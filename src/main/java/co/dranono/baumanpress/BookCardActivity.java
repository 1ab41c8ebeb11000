/*
 * Shows the detail card for one book passed in under the EXTRA_BOOK intent extra: the cover,
 * title, authors, annotation, two label rows whose content depends on the kiosk flag, and the
 * year. Which action buttons appear depends on whether the local database has a record for the
 * book and on the paid build flag. Buy/Add does not complete a purchase here. It returns the
 * listing to the calling activity as a RESULT_OK result and closes the card. A broadcast receiver
 * for the two in-app billing setup actions is registered in onCreate and unregistered in
 * onDestroy, so those two calls must stay paired.
 */
package co.dranono.baumanpress;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import co.dranono.baumanpress.helpers.BookPurchaseHelper;
import co.dranono.baumanpress.helpers.UrlHelper;
import co.dranono.baumanpress.httpWorkers.BookImageHttpDownloader;
import co.dranono.baumanpress.models.BookDbHelper;
import co.dranono.baumanpress.models.BookListing;
import co.dranono.baumanpress.util.PreviewActivity;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

public class BookCardActivity extends AppCompatActivity  {

    public static String STATUS_PURCHASE = "status_purchase";
    public static String STATUS_READ = "status_read";
    public static String EXTRA_STATUS = "status";
    /**
     * Callers put the Serializable BookListing under this key, and buyBook sends it back under the
     * same key; onCreate dereferences it at once, so the extra must be present.
     */
    public static String EXTRA_BOOK = "book";

    /**
     * Set once in onCreate; every button handler passes this same object on to the next screen or
     * back to the caller.
     */
    private BookListing bookListing;

    /**
     * Kept in a field so that onDestroy unregisters the exact instance that onCreate registered.
     */
    private MyReceiver receiver;


    public class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BookPurchaseHelper.IAP_SETUP_SUCCESSFUL_ACTION)) {
            } else if (!intent.getAction().equals(BookPurchaseHelper.IAP_SETUP_SUCCESSFUL_ACTION)) {
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Boolean paid;
        // Read first because the cover URL, all text fields and the button states are derived from
        // this listing.
        bookListing = (BookListing) getIntent().getSerializableExtra(EXTRA_BOOK);

        receiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addAction(BookPurchaseHelper.IAP_SETUP_SUCCESSFUL_ACTION);
        filter.addAction(BookPurchaseHelper.IAP_SETUP_UNSUCCESSFUL_ACTION);
        // Registered before any other setup, and matched by unregisterReceiver in onDestroy;
        // leaving out either call would leak or fail.
        registerReceiver(receiver, filter);

        setContentView(R.layout.book_card);
        // The paid flag comes from a string resource and is true only when it reads exactly
        // "true"; it decides below whether a nonzero price is shown.
        if ((getString(R.string.paid).equals("true"))) {
            paid = true;
        } else {
            paid = false;
        }
        setTitle("");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final ImageView cover_view = findViewById(R.id.cover);
        String imagelink = UrlHelper.getCoverUrl(bookListing, this);
        // Scales the downloaded cover to the image view's minimum height while keeping its aspect
        // ratio; for example, a 600x900 source with a minimum height of 300 gives a ratio of 1.5
        // and a width of 200.
        Transformation transformation = new Transformation() {
            @Override public Bitmap transform(Bitmap source) {
                int targetHeight = cover_view.getMinimumHeight();
                double aspectRatio = source.getHeight() / (double) source.getWidth();
                int targetWidth = (int) (targetHeight / aspectRatio);
                Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
                if (result != source) {
                    // Same bitmap is returned if sizes are the same
                    source.recycle();
                }
                return result;
            }

            // Picasso folds this key into its cache key, so a bitmap cached for one URL with this
            // key is reused regardless of the target height it was scaled for.
            @Override public String key() {
                return "transformation desiredWidth";
            }
        };
        Picasso picasso = BookImageHttpDownloader.getImageLoader(this);
        picasso.load(imagelink).transform(transformation).into(cover_view, new com.squareup.picasso.Callback(){
            @Override
            public void onSuccess() {
                // The cover's width is only known once the scaled bitmap arrives, so the view two
                // levels up is asked to lay out again to fit it.
                cover_view.getParent().getParent().requestLayout();
            }

            @Override
            public void onError() {

            }
        });
        TextView titleTextView = findViewById(R.id.title);
        TextView authorsTextView = findViewById(R.id.authors);
        TextView annotationTextView = findViewById(R.id.annotation);
        TextView isbnTextView = findViewById(R.id.isbn);
        TextView genreTextView = findViewById(R.id.genre);
        TextView yearTextView = findViewById(R.id.year);
        annotationTextView.setText(bookListing.annotation);
        titleTextView.setText(bookListing.title);
        authorsTextView.setText(bookListing.authors);
        // In kiosk builds the isbn and genre views are reused for the month and the issue number;
        // %d needs both fields to be integers.
        final boolean kiosk = getString(R.string.kiosk).equals("true");
        if (kiosk) {
            isbnTextView.setText(Html.fromHtml(String.format("<b>Месяц:</b> %d", bookListing.month)));
            genreTextView.setText(Html.fromHtml(String.format("<b>Номер издания:</b> %d", bookListing.issue_number)));
        } else {
            isbnTextView.setText(Html.fromHtml("<b>isbn:</b> " + bookListing.isbn));
            genreTextView.setText(Html.fromHtml("<b>тип:</b> " + bookListing.genre));
        }

        // Html.fromHtml renders the <b> tags so that only the label is bold.
        yearTextView.setText(Html.fromHtml("<b>год:</b> " + bookListing.year));

        Button buyButton = findViewById(R.id.purchase);

        Button readButton = findViewById(R.id.read);
        Button previewButton = findViewById(R.id.preview);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyBook();
            }
        });
        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readBook();
            }
        });
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previewBook();
            }
        });

        BookDbHelper bookDbHelper = new BookDbHelper(this);
        // A non-null record means the book is already in the local library, so only reading is
        // offered.
        if (bookDbHelper.getBookWithId(bookListing.bookId) != null) {
            buyButton.setVisibility(View.GONE);
            readButton.setVisibility(View.VISIBLE);
            previewButton.setVisibility(View.GONE);
        } else {
            // Example: a price of 0, or any price in an unpaid build, takes the else branch, which
            // shows "Добавить" with a library icon and hides Preview; otherwise the button shows
            // the formatted price and Preview stays as laid out.
            if (bookListing.price != 0 && paid) {
                buyButton.setText(BooksActivity.getPriceString(bookListing.price));
            } else {
                buyButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_library_add_white_24dp), null, null, null);
                buyButton.setText("Добавить");
                previewButton.setVisibility(View.GONE);

            }
        }

    }


    /**
     * The caller decides what to do with the returned book; this method only hands the listing
     * back with RESULT_OK and finishes the card.
     */
    public void buyBook() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(EXTRA_BOOK, bookListing);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * The reader receives the book under BooksActivity.BOOK_EXTRA, not EXTRA_BOOK, so that is the
     * key the reader side reads.
     */
    public void readBook() {
        Intent readerIntent = new Intent(this, ReaderActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putSerializable(BooksActivity.BOOK_EXTRA, bookListing);
        readerIntent.putExtras(mBundle);
        startActivity(readerIntent);
    }

    /**
     * Sends the same book under the same key as readBook, but opens PreviewActivity instead.
     */
    public void previewBook() {
        Intent previewIntent = new Intent(this, PreviewActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putSerializable(BooksActivity.BOOK_EXTRA, bookListing);
        previewIntent.putExtras(mBundle);
        startActivity(previewIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_book_card, menu);
        // Returning true is what makes the inflated menu_book_card items show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, pairing with the registerReceiver call in onCreate.
        unregisterReceiver(receiver);
    }

}
