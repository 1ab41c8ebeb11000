package co.dranono.baumanpress.util;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.dranono.baumanpress.R;
import co.dranono.baumanpress.models.BookListing;

/**
 * A screen that shows a book's pages one at a time (layout "pages"), with buttons to the previous
 * and the next page.
 */
public abstract class PageActivity extends AppCompatActivity {
    protected BookListing book;
    protected int page;
    protected ImageView pageView;

    /** Call after setContentView, once the book is known. */
    protected void setUpPages(int firstPage) {
        pageView = findViewById(R.id.page);
        findViewById(R.id.previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(page - 1);
            }
        });
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(page + 1);
            }
        });
        showPage(firstPage);
    }

    /** Pages run from 1 to the book's page count; a page outside them shows the nearest one. */
    public void showPage(int page) {
        this.page = Math.max(1, Math.min(page, book.pages));
        ((TextView) findViewById(R.id.page_number)).setText(this.page + " / " + book.pages);
        loadPage(this.page);
    }

    protected abstract void loadPage(int page);
}
