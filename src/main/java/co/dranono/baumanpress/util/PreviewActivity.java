/*
 * Uses PageActivity's paging, but fetches pages over the network with the Picasso instance from
 * BookImageHttpDownloader instead of reading stored files. A page's file name comes from
 * BookFileManager, is prefixed with UrlHelper.pageRootPath and is wrapped into the book's preview
 * address. A failed load shows a toast saying the page is outside the preview.
 */
package co.dranono.baumanpress.util;

import android.os.Bundle;
import android.widget.Toast;

import co.dranono.baumanpress.BooksActivity;
import co.dranono.baumanpress.R;
import co.dranono.baumanpress.helpers.BookFileManager;
import co.dranono.baumanpress.helpers.UrlHelper;
import co.dranono.baumanpress.httpWorkers.BookImageHttpDownloader;
import co.dranono.baumanpress.models.BookListing;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * Shows the preview of a book that is not owned: its pages from the server's preview address,
 * which serves only the first ones.
 */
public class PreviewActivity extends PageActivity {
    private Picasso picasso;
    private BookFileManager fileManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pages);
        book = (BookListing) getIntent().getSerializableExtra(BooksActivity.BOOK_EXTRA);
        picasso = BookImageHttpDownloader.getImageLoader(this);
        fileManager = new BookFileManager(this);
        // Always opens at page 1; no reading progress is read or saved here.
        setUpPages(1);
    }

    @Override
    protected void loadPage(int page) {
        String path = UrlHelper.pageRootPath + fileManager.getPageFileName(book, page, true);
        // Picasso puts the image into pageView itself; the callback only reports the failure.
        picasso.load(UrlHelper.getPreviewUrl(book, path, this)).into(pageView, new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
                Toast.makeText(PreviewActivity.this, "Эта страница не входит в предпросмотр", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
