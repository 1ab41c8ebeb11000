/*
 * Shows an owned book's pages through PageActivity's paging. Each page bitmap is loaded from
 * BookFileManager's stored file, and a receiver for page-download broadcasts redraws the page on
 * screen once its file arrives. onCreate takes the book from the intent but prefers the database
 * row. It then wires the drawer and registers the receiver, and setUpPages starts the first load
 * last. The page reached is written back to the database on every pause, and the drawer fragment
 * drives navigation through pageSelected and goBackToLibrary.
 */
package co.dranono.baumanpress;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import co.dranono.baumanpress.helpers.BookFileManager;
import co.dranono.baumanpress.httpWorkers.BookPageDownloadIntentService;
import co.dranono.baumanpress.models.BookDbHelper;
import co.dranono.baumanpress.models.BookListing;
import co.dranono.baumanpress.util.PageActivity;

/**
 * Shows a stored book's pages, decrypted from disk, with its contents in a drawer. It opens at the
 * page read last and shows pages as they arrive.
 */
public class ReaderActivity extends PageActivity implements DrawerFragment.OnFragmentInteractionListener {
    private BookFileManager fileManager;
    private DrawerLayout drawerLayout;
    private MyReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader);
        // When a database row exists for this id it replaces the intent's copy, so the
        // current_page saved by onPause is the page opened.
        book = (BookListing) getIntent().getSerializableExtra(BooksActivity.BOOK_EXTRA);
        BookListing storedBook = new BookDbHelper(this).getBookWithId(book.bookId);
        if (storedBook != null) {
            book = storedBook;
        }
        fileManager = new BookFileManager(this);
        drawerLayout = findViewById(R.id.drawer_layout);
        findViewById(R.id.contents).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });
        // Runs only on a fresh start; after recreation the fragment manager restores the drawer
        // fragment itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.drawer, new DrawerFragment()).commit();
        }
        receiver = new MyReceiver();
        IntentFilter filter = new IntentFilter(BookPageDownloadIntentService.ACTION_LOADED_PAGE_OF_BOOK);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(receiver, filter);
        // showPage clamps this into 1..book.pages, so a current_page of 0 opens page 1.
        setUpPages(book.current_page);
    }

    @Override
    protected void loadPage(int page) {
        pageView.setImageBitmap(fileManager.getBookPage(book, page));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved at each pause, which is the value onCreate reads back as the opening page.
        book.current_page = page;
        new BookDbHelper(this).updateBook(book);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void pageSelected(int page) {
        showPage(page);
        drawerLayout.closeDrawers();
    }

    @Override
    public void goBackToLibrary() {
        Intent libraryIntent = new Intent(this, BooksActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, a library already in the back stack is brought forward
        // with the screens above it removed, instead of a second copy being stacked.
        libraryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(libraryIntent);
        finish();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast with no page extra yields 0, which never equals the clamped page, so
            // only the book and page now on screen trigger a redraw.
            if (intent.getLongExtra(BookPageDownloadIntentService.EXTRA_BOOK, -1) == book.bookId
                    && intent.getIntExtra(BookPageDownloadIntentService.EXTRA_PAGE, 0) == page) {
                showPage(page);
            }
        }
    }
}
