package com.android.billingclient.api;

/** Test-only switch of the billing stand-in (stubs/.../BillingClient): Play's answers stay unpaid unless a test changes them. */
public final class PlayBilling {

    private PlayBilling() {
    }

    /** Play knows the product with this formatted price. */
    public static void setPrice(String productId, String formattedPrice) {
        BillingClient.prices.put(productId, formattedPrice);
    }

    /** Billing flows end with a purchase (true) or cancelled, unpaid (false). */
    public static void setPaid(boolean paid) {
        BillingClient.paid = paid;
    }

    public static void reset() {
        BillingClient.prices.clear();
        BillingClient.paid = false;
    }
}
