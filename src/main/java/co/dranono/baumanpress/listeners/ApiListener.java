/*
 * Callback contract that delivers either a raw response string or an Error.
 */
package co.dranono.baumanpress.listeners;

public interface ApiListener {
    void recievedResponse(String response);
    void failedWithError(Error error);
}
