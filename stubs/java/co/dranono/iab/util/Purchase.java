package co.dranono.iab.util;

/**
 * Stand-in for the billing helper's record of a completed purchase (see IabHelper).
 */
public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
