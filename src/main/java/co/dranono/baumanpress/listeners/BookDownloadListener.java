/*
 * Callbacks, keyed by book id, for page loads, contents download and purchase registration.
 */
package co.dranono.baumanpress.listeners;

public interface BookDownloadListener {
    void loadedPage(int page, long bookId);
    void downloadedToc(long bookId);
    void registeredPurchase(long bookId);
    void failedRegisteringPurchase(long bookId);
}
