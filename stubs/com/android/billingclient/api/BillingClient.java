/*
 * Stand-in for BillingClient of Google Play Billing 5.1.0 (com.android.billingclient:billing), written for this
 * project. The served 5.1.0 library stays on the class path for everything else the app uses (BillingResult,
 * BillingFlowParams, ProductDetails, Purchase, QueryProductDetailsParams, ConsumeParams and the listeners); only
 * this class replaces the library's, because its client binds to the Play Store's billing service, which is not
 * here (no Play Store package can answer it). The stand-in plays Play's side and answers unpaid: it connects,
 * knows no product prices (a product query answers OK with no details) and sells nothing (a billing flow ends
 * with USER_CANCELED and no purchase). Only test code in this package can give a product a price (prices: product
 * id -> formatted price) or make billing flows end paid (paid); then the query answers that product's details and
 * the flow answers OK with a purchase of the product. Like the library, it answers on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    /** Set by test code only: product id -> formatted price. */
    static final Map<String, String> prices = Collections.synchronizedMap(new HashMap<String, String>());
    /** Set by test code only: billing flows end with a purchase. */
    static volatile boolean paid;

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
    }

    /** Reads the products through the 5.1.0 params' own accessors (zza(): product list, Product.zza(): id). */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener detailsListener) {
        final List<ProductDetails> details = new ArrayList<>();
        for (Object product : params.zza()) {
            String id = ((QueryProductDetailsParams.Product) product).zza();
            String price = prices.get(id);
            if (price == null)
                continue;
            try {
                details.add(new ProductDetails(new JSONObject().put("productId", id).put("type", ProductType.INAPP)
                        .put("title", id).put("name", id).put("description", "")
                        .put("oneTimePurchaseOfferDetails", new JSONObject().put("formattedPrice", price)
                                .put("priceAmountMicros", 0).put("priceCurrencyCode", "").put("offerIdToken", id))
                        .toString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        post(() -> detailsListener.onProductDetailsResponse(result(BillingResponseCode.OK), details));
    }

    /** Reads the product through the 5.1.0 params' own accessors (zzf(): product list, zza(): its details). */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String id = ((BillingFlowParams.ProductDetailsParams) params.zzf().get(0)).zza().getProductId();
        final boolean isPaid = paid;
        post(() -> {
            if (!isPaid) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
                return;
            }
            try {
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(new Purchase(new JSONObject().put("productId", id).put("purchaseState", 0)
                        .put("purchaseTime", System.currentTimeMillis()).put("purchaseToken", id + "-" + System.nanoTime())
                        .put("quantity", 1).toString(), ""));
                listener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        return result(BillingResponseCode.OK);
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
