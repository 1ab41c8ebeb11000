/*
 * Callbacks for registration, email submission and unlock code outcomes, where each failure
 * carries a reason string.
 */
package co.dranono.baumanpress.listeners;

public interface RegistrationListener {
    void registered(String code);
    void failedToRegister(String reason);
    void emailSubmitSuccessful();
    void emailSubmitUnsuccessful(String reason);
    void unlockCodeUnsuccessful(String reason);
}
