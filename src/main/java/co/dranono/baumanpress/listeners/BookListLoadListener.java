/*
 * Callback that delivers a loaded BookListing array, or an error message on failure.
 */
package co.dranono.baumanpress.listeners;

import co.dranono.baumanpress.models.BookListing;

public interface BookListLoadListener {
    void booksLoaded(BookListing[] books);
    void bookLoadFailed(String errorMessage);
}
