// Stand-in for the Play billing service, not the real library: billing is not rebuilt here.
package com.android.billingclient;

/**
 * Stand-in for the Play billing service, which is not rebuilt here. Every purchase answers
 * unpaid; only a test's own call to setPaid(true) makes it answer paid.
 */
public final class BillingStandIn {

    private static boolean paid;

    private BillingStandIn() {
    }

    // For tests only.
    public static void setPaid(boolean value) {
        paid = value;
    }

    // Asks to buy the product and returns whether it is paid.
    public static boolean purchase(String productId) {
        return paid;
    }
}
