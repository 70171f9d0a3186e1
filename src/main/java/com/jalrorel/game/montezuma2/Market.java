/*
 * Connects the game to the Google Play Billing library. init pairs product ids with numeric types
 * and builds a BillingClient on the UI thread; a successful setup queries product details, caches
 * them in mDetails and then queries owned purchases. Purchases arrive from launched flows (start,
 * startMy, addPurchase) or from refresh queries, and all pass through processPurchaseList: type 2
 * products are reported and acknowledged at once, others are verified online by a VerifyPurchase
 * task before being acknowledged or consumed. Reports reach the game through toGame, failures go
 * to onError, and the singleton, htProductType, mDetails and billingSetupComplete are shared by
 * every step, so init must run first.
 */
package com.jalrorel.game.montezuma2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public final class Market implements PurchasesUpdatedListener, BillingClientStateListener, ProductDetailsResponseListener {
    private static final String TAG = "Market";
    /**
     * Bound to the main looper; reconnect attempts are posted through it with a growing delay.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Gates debug_print output, the toasts in complain and the stack trace in toGame.
     */
    private static boolean DEBUG = false;

    /**
     * Created lazily by getInstance; the billing client uses sInstance as both listeners, so init
     * and the later callbacks only work together through this one instance.
     */
    private static volatile Market sInstance = null;
    /**
     * Set by restorePurchases and cleared by any product details response, so a second restore
     * request is dropped until details arrive.
     */
    private static volatile boolean inRestore = false;

    /**
     * Product details keyed by product id, replaced entry by entry in onGotSkuDetails; addPurchase
     * cannot launch a flow for an id missing here.
     */
    public static Map<String, ProductDetails> mDetails = new HashMap<>();
    /**
     * Filled in init from the names and types arrays. Type 2 is queried and handled as a
     * subscription, type 1 is consumed after verification, and only type 0 can have its
     * verification remembered; it stays null while init returns early.
     */
    private static Hashtable<String, Integer> htProductType;

    /**
     * Turned into a String and appended to the source of the digest the verification response must
     * match.
     */
    private final static byte[] TRUE = new byte[]{116, 114, 117, 101};

    /**
     * When false, verifyPurchaseOnline skips all work and reports every purchase as not verified.
     */
    private final static boolean VERIFY_PURCHASE_ONLINE = true;
    /**
     * Base used by verifyPurchaseOnline whenever vrfyUrl is null or empty; init sets vrfyUrl to
     * null.
     */
    private final static byte[] VERIFY_PURCHASE_ONLINE_URL_DEFAULT = new byte[]{104, 116, 116, 112, 58, 47, 47, 99, 104, 107, 46, 104, 101, 114,
            111, 99, 114, 97, 102, 116, 46, 99, 111, 109, 47, 115, 116, 111, 114, 101, 95, 118, 101, 114, 105, 102,
            121, 47};
    /**
     * Appended after the base; verifyPurchaseOnline then replaces its bracketed tokens with the
     * encoded values.
     */
    private final static byte[] VERIFY_PURCHASE_ONLINE_URL_PARAMS = new byte[]{118, 61, 50, 38, 97, 99, 116, 105, 111, 110, 61, 115, 116, 111,
            114, 101, 95, 118, 101, 114, 105, 102, 121, 38, 100, 97, 116, 97, 61, 91, 100, 93, 38, 115, 105, 103,
            110, 61, 91, 115, 93, 38, 116, 105, 109, 101, 61, 91, 116, 93, 38, 103, 97, 109, 101, 95, 105, 100, 61,
            91, 103, 105, 100, 93, 38, 115, 116, 111, 114, 101, 95, 105, 100, 61, 91, 115, 105, 100, 93, 38, 116,
            97, 103, 61, 91, 116, 97, 103, 93};
    /**
     * Enters both digest sources and the [sid] token as plain decimal text.
     */
    private final static int VERIFY_PURCHASE_ONLINE_STORE_ID = 2;

    /**
     * Reconnect delays start here and double after each failed attempt up to the cap: 1 s, 2 s, 4
     * s and so on to 512 s, after which 1024 s exceeds the cap and every further wait is 900 s.
     */
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1000L;
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 1000L * 60L * 15L; // 15 minuty

    /**
     * Name of the private SharedPreferences file read by uzeProverili and written by proverili.
     */
    private static final String Type0save = new String(new byte[]{95, 66, 117, 77, 97, 114, 107, 101, 116, 95});

    /**
     * Internal states passed to onError, processPurchaseList and VerifyPurchase; only PURCHASED
     * and RESTORED lead to a report to the game.
     */
    public static final int ABILLING_PURCHASE_STATE_PURSCHASING = 0;
    public static final int ABILLING_PURCHASE_STATE_PURCHASED = 1;
    public static final int ABILLING_PURCHASE_STATE_FAILED = 2;
    public static final int ABILLING_PURCHASE_STATE_RESTORED = 3;
    public static final int ABILLING_PURCHASE_STATE_REFUNDED = 4;
    public static final int ABILLING_PURCHASE_STATE_FAILED_VERIFY = 5;
    public static final int ABILLING_PURCHASE_STATE_CANCELED = 6;

    /**
     * Codes handed to toGame and on to Game.addAMPurchase; onPurchase sends 0 and onRestore sends
     * 4.
     */
    public static final int MONETIZATION_STATE_PURCHASED = 0;
    public static final int MONETIZATION_STATE_REFUNDED = 1;
    public static final int MONETIZATION_STATE_FAILED = 2;
    public static final int MONETIZATION_STATE_USER_CANCELED = 3;
    public static final int MONETIZATION_STATE_RESTORED = 4;

    private BillingClient mBillingClient;
    /**
     * Next reconnect delay; reset to the start value after a successful setup.
     */
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
    /**
     * True only between a successful setup and a disconnect; querySkuDetailsAsync and addPurchase
     * do nothing useful while it is false.
     */
    private boolean billingSetupComplete = false;
    /**
     * Purchases whose consume request is still outstanding, so a second consume of the same
     * purchase is skipped until the first answers.
     */
    private final Set<Purchase> purchaseConsumptionInProcess = new HashSet<>();
    private Hashtable<String, Integer> purchaseResultQueue;
    /**
     * Set by addPurchase before the flow starts, so results that come back without a purchase list
     * can still be attributed to a product.
     */
    public String lastProductSKU = "";

    String mSignatureBase64 = null;
    /**
     * Read from the gameID property in init and used in both digests and the [gid] token.
     */
    private String gameId = null;
    private String vrfyUrl = null;

    /**
     * 0 = nothing queried, 1 = in-app only, 2 = subscriptions only, 3 = both; onGotSkuDetails
     * compares it with the two flags below to decide when every queried kind has answered.
     */
    private int productsTypes = 0;
    private boolean skuDetEnable = false;
    private boolean subsDetEnable = false;

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized Market getInstance() {
        if (sInstance == null) {
            sInstance = new Market();
        }

        return sInstance;
    }

    /**
     * Pairs names and types by index, skipping null or empty names while still advancing the
     * index. Example: names {"a", null, "b"} and types {0, 1, 2} give a→0 and b→2. A name beyond
     * the end of types throws inside the inner try and gets type 0; a null or empty types array
     * leaves the table empty but still returns true.
     */
    public synchronized boolean init(String[] names, int[] types) {
        boolean ret = false;
        // With the MT3 property at 0, init returns false before creating the table or the billing
        // client.
        int mt = StringManager.getProperty("MT3", 0);
        if (mt == 0) {
            return ret;
        }

        try {
            htProductType = new Hashtable<String, Integer>();
            int idx = 0;

            if (types != null && types.length > 0) {
                for (String currentSKU : names) {
                    if (currentSKU != null && currentSKU.length() > 0) {
                        Integer currentProductType = 0;
                        try {
                            currentProductType = types[idx];
                        } catch (Exception e) {
                            currentProductType = 0;
                        }
                        htProductType.put(currentSKU, currentProductType);
                        debug_print("Market.init  " + idx + ") <" + currentSKU + "> <" + currentProductType + ">");
                    }
                    idx++;
                }
            }
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        gameId = StringManager.getProperty("gameID");
        vrfyUrl = null;
        mSignatureBase64 = Utils.getAM_BASE64_PUBLIC_KEY();
        // The client is built and connected on the UI thread, so init returns true before the
        // connection result arrives in onBillingSetupFinished.
        AppCtrl.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // sInstance receives purchase updates and connection state, and pending purchases
                // are enabled.
                mBillingClient = BillingClient.newBuilder(AppCtrl.context).setListener(sInstance).enablePendingPurchases().build();
                mBillingClient.startConnection(sInstance);
            }
        });
        return ret;
    }

    /**
     * A non-OK result only schedules another connection attempt. On OK the delay resets, the flag
     * is set, and a details query for every registered product starts the chain that ends in
     * refreshPurchasesAsync.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int response = billingResult.getResponseCode();
        debug_print("onBillingSetupFinished: " + response + " " + billingResult.getDebugMessage());
        if (response != BillingClient.BillingResponseCode.OK) {
            debug_print("Market.onBillingSetupFinished() error: " + response);
            retryBillingServiceConnectionWithExponentialBackoff();
            return;
        }

        reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
        billingSetupComplete = true;
        onInited(true);
        querySkuDetailsAsync(null);
        debug_print("Market.onBillingSetupFinished()");
    }

    /**
     * Clearing the flag makes addPurchase fail at once and skips details queries until the next
     * successful setup.
     */
    @Override
    public void onBillingServiceDisconnected() {
        billingSetupComplete = false;
        onInited(false);
        debug_print("Market.onBillingServiceDisconnected()");
        retryBillingServiceConnectionWithExponentialBackoff();
    }

    /**
     * Posts startConnection after the current delay, then doubles the delay for the next failure;
     * any Throwable thrown while scheduling is swallowed.
     */
    private void retryBillingServiceConnectionWithExponentialBackoff() {
        try {
            handler.postDelayed(() -> mBillingClient.startConnection(sInstance), reconnectMilliseconds);
            reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Without a purchase list the result is attributed to lastProductSKU, and an already-owned
     * item goes straight to onRestore without online verification. With a list, OK results are new
     * purchases, already-owned ones are restores, and any other code sends onError for every
     * product of every purchase.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        debug_print("Market.onPurchasesUpdated()");
        final int responseCode = billingResult.getResponseCode();
        if (purchases == null) {
            if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                onRestore(lastProductSKU);
            } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                onError(lastProductSKU, ABILLING_PURCHASE_STATE_CANCELED);
            } else {
                onError(lastProductSKU, ABILLING_PURCHASE_STATE_FAILED);
            }
        } else {
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                processPurchaseList(purchases, ABILLING_PURCHASE_STATE_PURCHASED);
            } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                processPurchaseList(purchases, ABILLING_PURCHASE_STATE_RESTORED);
            } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                for (Purchase purchase : purchases) {
                    List<String> products = purchase.getProducts();
                    for (String sku : products) {
                        onError(sku, ABILLING_PURCHASE_STATE_CANCELED);
                        debug_print("Market.onPurchasesUpdated('" + sku + "', ABILLING_PURCHASE_STATE_CANCELED)");
                    }
                }
            } else {
                for (Purchase purchase : purchases) {
                    List<String> products = purchase.getProducts();
                    for (String sku : products) {
                        onError(sku, ABILLING_PURCHASE_STATE_FAILED);
                        debug_print("Market.onPurchasesUpdated('" + sku + "', ABILLING_PURCHASE_STATE_FAILED)");
                    }
                }
            }
        }
    }

    /**
     * May run twice per query, once for the in-app request and once for the subscription request.
     * Only an OK response is passed on; on error the details are not updated, so no purchase
     * refresh follows from that response.
     */
    @Override
    public void onProductDetailsResponse(BillingResult skuDetailsResponseData, List<ProductDetails> skuDetails) {
        inRestore = false;
        int response = skuDetailsResponseData.getResponseCode();
        String msg = skuDetailsResponseData.getDebugMessage();
        if (response == BillingClient.BillingResponseCode.OK) {
            if (DEBUG) {
                for (ProductDetails skuDetailsData : skuDetails) {
                    String sku = skuDetailsData.getProductId();
                    debug_print("sku = <" + sku + ">");
                    debug_print("getDescription = <" + skuDetailsData.getDescription() + ">");
                    debug_print("getType = <" + skuDetailsData.getProductType() + ">");
                    if (skuDetailsData.getProductType().equalsIgnoreCase(BillingClient.ProductType.INAPP)) {
                        debug_print("getPrice = <" + skuDetailsData.getOneTimePurchaseOfferDetails().getFormattedPrice() + ">");
                        debug_print("getPriceCurrencyCode = <" + skuDetailsData.getOneTimePurchaseOfferDetails().getPriceCurrencyCode() + ">");
                    } else {
                        int i = 0;
                        for (ProductDetails.SubscriptionOfferDetails skud : skuDetailsData.getSubscriptionOfferDetails()) {
                            debug_print(" " + i + ") getOfferId <" + skud.getOfferId() + ">");
                            debug_print(" " + i + ") getOfferTags <" + skud.getOfferTags() + ">");
                            debug_print(" " + i + ") getOfferToken <" + skud.getOfferToken() + ">");
                            debug_print(" " + i + ") getBasePlanId <" + skud.getBasePlanId() + ">");
                            debug_print(" " + i + ") getFormattedPrice <" + skud.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice() + ">");
                            debug_print(" " + i + ") getPriceCurrencyCode <" + skud.getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode() + ">");
                            i++;
                        }

                    }
                }
            }
            onGotSkuDetails(skuDetails);
        } else {
            msg = "Market.requestProductsInfo() error when try to request inapps info: " + response;
            debug_print(msg);
        }
    }

    /**
     * Ends and drops the client only when it reports ready.
     */
    public void stop() {
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * With a null argument every registered product is queried, type 2 as subscriptions and all
     * others as in-app; with an explicit list every id is queried as in-app. Each non-empty kind
     * is sent as its own request and answered through onProductDetailsResponse.
     */
    public void querySkuDetailsAsync(List<String> skuQuery) {
        debug_print("Market.querySkuDetailsAsync()");
        if (!billingSetupComplete) {
            return;
        }
        List<QueryProductDetailsParams.Product> skuList = new ArrayList<>();
        List<QueryProductDetailsParams.Product> subsList = new ArrayList<>();
        // Reset on each query so completion in onGotSkuDetails is judged only on this round's
        // responses.
        productsTypes = 0;
        skuDetEnable = false;
        subsDetEnable = false;

        ImmutableList products = null;
        QueryProductDetailsParams params = null;

        Enumeration<String> skus = htProductType.keys();
        if (skuQuery == null) {
            while (skus.hasMoreElements()) {
                String sku = skus.nextElement();
                Integer ptype = htProductType.get(sku);
                if (ptype != 2) { // not subs
                    skuList.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(sku)
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build()
                    );
                } else {
                    subsList.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(sku)
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build()
                    );
                }
            }
        } else {
            for (String skus2 : skuQuery) {
                skuList.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(skus2)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build()
                );
            }
        }

        if (!skuList.isEmpty()) { // check inapp
            productsTypes = 1;
            products = ImmutableList.copyOf(skuList);
            params = QueryProductDetailsParams.newBuilder().setProductList(products).build();

            mBillingClient.queryProductDetailsAsync(params, this);
        }
        if (!subsList.isEmpty()) { // check subs
            // Example: both lists non-empty gives 1 and then 3; only subscriptions gives 2.
            productsTypes = (productsTypes == 1) ? 3 : 2;
            products = ImmutableList.copyOf(subsList);
            params = QueryProductDetailsParams.newBuilder().setProductList(products).build();

            mBillingClient.queryProductDetailsAsync(params, this);
        }
        debug_print("Market.querySkuDetailsAsync() ------------->");
    }

    /**
     * Merges each returned product into mDetails and marks its kind as seen. With productsTypes 3,
     * the in-app response sets skuDetEnable without a refresh and the subscription response then
     * triggers it. If a response returns no products, its flag stays false and this round starts
     * no refresh.
     */
    public void onGotSkuDetails(List<ProductDetails> skuDetails) {
        debug_print("Market.onGotSkuDetails()");
        for (ProductDetails details : skuDetails) {
            debug_print("Market.onGotSkuDetails() sku =  <" + details.getProductId() + ">");
            debug_print("Market.onGotSkuDetails() ProductType =  <" + details.getProductType() + ">");
            if (details != null && details.getProductId() != null) {
                if (details.getProductType().equalsIgnoreCase(BillingClient.ProductType.INAPP)) {
                    skuDetEnable = true;
                } else {
                    subsDetEnable = true;
                }

                if (mDetails.containsKey(details.getProductId())) {
                    mDetails.remove(details.getProductId());
                }
                mDetails.put(details.getProductId(), details);
            }
        }

        // refresh purchases once details for every queried product type have arrived
        if (((productsTypes == 1) && skuDetEnable) ||
                ((productsTypes == 2) && subsDetEnable) ||
                ((productsTypes == 3) && subsDetEnable && skuDetEnable)) {
            refreshPurchasesAsync();
        }
    }

    /**
     * Needs a finished setup and cached details for the id. Subscriptions are bought with the
     * first offer's token. True means the flow was launched or the item is already owned; the
     * actual outcome arrives later in onPurchasesUpdated. Missing details return false without
     * calling onError.
     */
    public boolean addPurchase(String productId) {
        debug_print("Market.addPurchase('" + productId + "')");
        if (!billingSetupComplete) {
            debug_print("Market.addPurchase() failed. not enabled!");
            onError(productId, ABILLING_PURCHASE_STATE_FAILED);
            return false;
        }

        lastProductSKU = productId;
        final ProductDetails productDetails = mDetails.get(productId);
        ImmutableList productDetailsParamsList;
        if (productDetails != null) {
            if (productDetails.getProductType().equalsIgnoreCase(BillingClient.ProductType.INAPP)) {
                productDetailsParamsList = ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build()
                );
            } else { // subscription
                // Takes offer 0 of the subscription's offer list.
                String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
                productDetailsParamsList = ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).setOfferToken(offerToken).build()
                );
            }
            final BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
            BillingResult res = mBillingClient.launchBillingFlow(AppCtrl.context, billingFlowParams);
            if (res.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                debug_print("Market.addPurchase('" + productId + "', waiting for google resonse!)");
                return true;
            } else if (res.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                debug_print("Market.addPurchase('" + productId + "', ABILLING_PURCHASE_STATE_RESTORED)");
                return true;
            } else {
                debug_print("Billing failed: + " + res.getDebugMessage());
                return false;
            }
        } else {
            debug_print("SkuDetails not found for: " + productId);
            return false;
        }
    }

    /**
     * Sends one query for in-app purchases and one for subscriptions; each OK answer is processed
     * as restored, and errors are only logged.
     */
    public void refreshPurchasesAsync() {
        debug_print("Market.refreshPurchasesAsync() ");
        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Log.e(TAG, "Problem getting purchases: " + billingResult.getDebugMessage());
                    } else {
                        processPurchaseList(purchases, ABILLING_PURCHASE_STATE_RESTORED);
                    }
                }
        );
        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Log.e(TAG, "Problem getting subscriptions: " + billingResult.getDebugMessage());
                    } else {
                        processPurchaseList(purchases, ABILLING_PURCHASE_STATE_RESTORED);
                    }
                }
        );
        debug_print("Market.refreshPurchasesAsync() --->");
    }

    /**
     * Each purchase is judged by its first non-null product id. Only purchases in the PURCHASED
     * state are handled, so pending ones are ignored here. Subscriptions are reported at once and
     * acknowledged if needed; every other product goes through a background VerifyPurchase before
     * any report. A null list sends onError for lastProductSKU.
     */
    private void processPurchaseList(List<Purchase> purchases, final int pursch_state) {
        debug_print("Market.processPurchaseList()");
        if (purchases != null) { // check if we received a list at all
            for (final Purchase purchase : purchases) { // handle all purchases from current query
                String sku = null;
                for (String skus : purchase.getProducts()) { // take the first non-null sku
                    if (skus != null) {
                        sku = skus;
                        break;
                    }
                }
                // An id missing from mDetails is only logged; the purchase is still processed.
                if (sku != null && !mDetails.containsKey(sku)) { // unknown sku
                    debug_print("Unknown SKU <" + sku + ">. Check to make sure SKU matches SKUS in the Play developer console.");
                }

                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) { // if purchase is not PURCHASED, don't allow access to premium content.
                    debug_print("priletelo Purchase.PurchaseState.PURCHASED <" + sku + ">");
                    // Type 2 is handled as a subscription with no online verification.
                    if (htProductType.containsKey(sku) && htProductType.get(sku) == 2) { // SUBS
                        if (pursch_state == ABILLING_PURCHASE_STATE_PURCHASED) {
                            onPurchase(sku);
                        } else if (pursch_state == ABILLING_PURCHASE_STATE_RESTORED) {
                            onRestore(sku);
                        }
                        // Acknowledge the purchase if it hasn't already been acknowledged.
                        if (!purchase.isAcknowledged()) {
                            debug_print("processPurchaseList subs ----> Acknowledge");
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                    acknowledgePurchaseResult -> {
                                        if (acknowledgePurchaseResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            for (String acksku : purchase.getProducts()) { // log the acknowledged products
                                                debug_print("Acknowledge <" + acksku + ">");
                                            }
                                        }
                                    });
                        }
                    } else { // iap
                        // Carries the state so the task reports a purchase or a restore after
                        // verification.
                        VerifyPurchase ver = new VerifyPurchase();
                        ver.state = pursch_state;
                        ver.execute(purchase);
                    }
                }
            }
        } else {
            onError(lastProductSKU, ABILLING_PURCHASE_STATE_FAILED);
            debug_print("Empty purchase list.");
        }
    }

    /**
     * URLEncoder writes spaces as "+"; the replace turns them into "%20". A literal "+" has
     * already become "%2B", so only spaces change: "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc".
     * Null is returned as null, and if encoding throws the input comes back unchanged.
     */
    private final static String urlEncode(String s) {
        if (s != null) {
            try {
                s = URLEncoder.encode(s, "UTF-8").replace("+", "%20");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return s;
    }

    public static final void debug_print(String msg) {
        if (DEBUG) Log.d(TAG, "!!! " + msg);
    }

    /**
     * Consuming releases the purchase; only after the library confirms is the product reported
     * through onPurchase, even when the purchase came from a restore query. On failure the product
     * is not reported and the purchase leaves the in-progress set, so a later refresh can try
     * again.
     */
    private void consumePurchase(Purchase purchase, Integer status, String prod) {
        if (purchaseConsumptionInProcess.contains(purchase)) {
            // Skip a purchase whose consumption is already in progress.
            return;
        }
        purchaseConsumptionInProcess.add(purchase);

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener onConsumeListener = (billingResult, purchaseToken) -> {
            purchaseConsumptionInProcess.remove(purchase);
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Market.debug_print("Consumption successful. Delivering entitlement.");
                onPurchase(prod);
            } else {
                Log.e(TAG, "Error while consuming: " + billingResult.getDebugMessage());
            }
            Log.d(TAG, "End consumption flow.");
        };
        mBillingClient.consumeAsync(consumeParams, onConsumeListener);
    }

    /**
     * Runs on the VerifyPurchase background thread. A product already marked verified in
     * preferences is valid without a network call. Otherwise it encodes "package,sku,token", signs
     * it, sends the request and accepts the purchase only when the response body equals the
     * expected digest exactly; any exception or empty response leaves it invalid.
     */
    private final boolean verifyPurchaseOnline(Purchase p) {
        boolean isValid = false;
        if (VERIFY_PURCHASE_ONLINE) {
            try {
                debug_print("G_P vPO: " + p);

                String firstSku = null;
                if (p != null) {
                    for (String skus : p.getProducts()) { // take the first non-null sku
                        if (skus != null) {
                            firstSku = skus;
                            debug_print("verifyPurchaseOnline firstSku = <" + firstSku + ">");
                            break;
                        }
                    }

                    // Only type 0 products can be marked, so other types always go to the network.
                    if (uzeProverili(firstSku)) {
                        return (isValid = true);
                    }

                    final String pTime = "" + p.getPurchaseTime();
                    String param = null;
                    String respSrc = null;
                    String sign = null;
                    byte[] respData = null;

                    param = p.getPackageName() + "," +
                            firstSku + "," +
                            p.getPurchaseToken();
                    debug_print("G_P vPO dParamSrc='" + param + "'");
                    // The request data and both digest sources use this encoded form, not the raw
                    // text.
                    param = Base64.encode(param.getBytes());
                    // Concatenation runs left to right, so the store id is appended as the text
                    // "2". Example: with pTime "123" and gameId "g" the source is MD5(param) +
                    // "123" + "g" + "2", which is then hashed again.
                    sign = MarketUtils.MD5(param) + pTime + gameId + VERIFY_PURCHASE_ONLINE_STORE_ID + "";
                    debug_print("G_P vPO sParamSrc='" + sign + "'");
                    sign = MarketUtils.MD5(sign);
                    // The expected response uses the encoded param itself rather than its digest,
                    // followed by the TRUE bytes as text, and is hashed once.
                    respSrc = param + pTime + gameId + VERIFY_PURCHASE_ONLINE_STORE_ID + "" + new String(TRUE);
                    debug_print("G_P vPO pRespSrc='" + respSrc + "'");
                    respSrc = MarketUtils.MD5(respSrc);

                    String url = vrfyUrl;
                    if (url == null || url.length() < 1) {
                        url = new String(VERIFY_PURCHASE_ONLINE_URL_DEFAULT);
                    }
                    // Adds a separator only when needed: a base ending in "?" or "&" is left as
                    // is, "x?a=1" gets "&" and "x" gets "?".
                    if (!url.endsWith("?") && !url.endsWith("&")) {
                        if (url.contains("?")) {
                            url += "&";
                        } else {
                            url += "?";
                        }
                    }

                    url += new String(VERIFY_PURCHASE_ONLINE_URL_PARAMS);

                    // Each token gets its URL-encoded value, except the store id, which is
                    // inserted as a plain number.
                    url = url.replace("[d]", urlEncode(param))
                            .replace("[s]", urlEncode(sign))
                            .replace("[t]", urlEncode(pTime))
                            .replace("[gid]", urlEncode(gameId))
                            .replace("[sid]", "" + VERIFY_PURCHASE_ONLINE_STORE_ID)
                            .replace("[tag]", urlEncode(""));
                    debug_print("G_P vPO URL='" + url + "'");

                    respData = MarketUtils.httpRequest(url);
                    debug_print("G_P vPO respData='" + respData + "' length=" + (respData == null ? -1 : respData.length));
                    if ((respData != null) && (respData.length > 0)) {
                        String resp = new String(respData);
                        debug_print("G_P vPO resp='" + respSrc + " <|> " + resp + "'");
                        // Any difference, including extra characters in the response, makes the
                        // purchase invalid.
                        boolean r = respSrc.equals(resp);
                        debug_print("G_P vPO r-" + (r ? 1 : 0));
                        if (r) {
                            // Remembered only after a matching response, so the next check of this
                            // product skips the network.
                            proverili(firstSku);
                            isValid = true;
                        }
                    }
                }
            } catch (Exception e) {
                debug_print("G_P vPO exc=" + e);
                e.printStackTrace();
            }
        }
        return isValid;
    }

    /**
     * Runs a full details query, whose completion refreshes purchases as restores. If setup is not
     * complete the query returns early and inRestore stays set until some details response clears
     * it.
     */
    public void restorePurchases() {
        debug_print("!!!!! Market.restorePurchases inRestore = " + inRestore);
        if (inRestore) return;
        inRestore = true;
        querySkuDetailsAsync(null); // get all available sku
    }

    public void destroy() {
        if (sInstance != null) sInstance.stop();
    }

    /**
     * Only in debug builds does it show a short toast on the UI thread.
     */
    private static void complain(final String message) {
        debug_print("!!!!! " + message);
        if (DEBUG) {
            AppCtrl.context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AppCtrl.context, "Android market: " + message, Toast.LENGTH_SHORT).show();
                }
            });
            Thread.yield();
        }
    }

    /**
     * False when the id is not registered, and also when the table is still null or the id is
     * null, since both throw and the exception is swallowed.
     */
    private boolean isProductSupported(String productId) {
        boolean result = false;
        try {
            result = htProductType.containsKey(productId);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Only registered products can start a flow; true means addPurchase launched it or found the
     * item already owned.
     */
    public boolean start(String productId) {
        debug_print("GooglePlayPurchaser.start(" + productId + ")");
        boolean isValid = false;
        if (isProductSupported(productId)) {
            try {
                if (sInstance.addPurchase(productId)) {
                    isValid = true;
                } else {
                    complain("Start (" + productId + ") error: " + isValid);
                }
            } catch (Exception e) {
                debug_print("...Market.start(" + productId + ") error " + e);
                e.printStackTrace();
            }
        }
        return isValid;
    }

    /**
     * Same as start but without the registration check, so any id with cached details can be
     * bought.
     */
    public boolean startMy(String productId) {
        debug_print("!!! Market (1) levaia pokupka <" + productId + ">");
        boolean isValid = false;
        try {
            if (sInstance.addPurchase(productId)) {
                isValid = true;
            } else {
                complain("Start (" + productId + ") error: " + isValid);
            }
        } catch (Exception e) {
            debug_print("...Market.start(" + productId + ") error " + e);
            e.printStackTrace();
        }
        return isValid;
    }

    public void onInited(boolean success) {
        debug_print("Market.onInited(" + success + ")");
    }

    public void onPurchase(String productId) {
        debug_print("Market.onPurchase('" + productId + "')");
        toGame(productId, MONETIZATION_STATE_PURCHASED);
    }

    public void onRestore(String productId) {
        debug_print("Market.onRestore('" + productId + "')");
        toGame(productId, MONETIZATION_STATE_RESTORED);
    }

    /**
     * Only logs; nothing here is passed to toGame.
     */
    public void onRefund(String productId) {
        debug_print("Market.onRefund('" + productId + ")");
    }

    /**
     * Only logs, so failures and cancellations never reach the game through toGame.
     */
    public void onError(String productId, int code) {
        debug_print("Market.onError('" + productId + ", " + code + ")");
    }

    /**
     * Unregistered or null ids are ignored. A purchase, but not a restore, is tracked when
     * Game.getIdBySku gives a non-negative id; both are then passed to Game.addAMPurchase, and
     * exceptions are swallowed.
     */
    public void toGame(final String productId, int code) {
        try {
            debug_print("Market.toGame(" + productId + ", " + code + ")");
            if (productId != null && isProductSupported(productId)) {
                if (code == MONETIZATION_STATE_PURCHASED) {
                    if (isProductSupported(productId) && mDetails != null) {
                        int id = Game.getIdBySku(productId);
                        if (id >= 0) Utils.track("iap_ok", "play," + id);
                    }
                }
                Game.addAMPurchase(productId, code);
            }
        } catch (Exception e) {
            debug_print("!!!!! Market.toGame exc =  " + e);
            if (DEBUG) e.printStackTrace();
        }
    }

    /**
     * Only type 0 products get a position: the index of the matching entry in
     * Game.AM_PURCHASE_PREFIX_GOODS, otherwise -1. Example: a match at index 3 gives 3, so the
     * preference key is "buruPo3".
     */
    private static int getProdNomBySku(String productId) {
        if (htProductType.containsKey(productId) && htProductType.get(productId) == 0) {
            for (int i = 0; i < Game.AM_PURCHASE_PREFIX_GOODS.length; i++)
                if (productId.equals(Game.AM_PURCHASE_PREFIX_GOODS[i])) return i;
        }
        return -1;
    }

    /**
     * True only for a type 0 product whose flag was stored by proverili.
     */
    private static boolean uzeProverili(String productId) {
        SharedPreferences prefs = AppCtrl.context.getSharedPreferences(Type0save, Activity.MODE_PRIVATE);
        int prodNom = getProdNomBySku(productId);
        return (prodNom >= 0) && prefs.getBoolean("buruPo" + prodNom, false);
    }

    /**
     * Writes the flag with commit, which blocks, but this runs on the verification background
     * thread.
     */
    private static void proverili(String productId) {
        SharedPreferences prefs = AppCtrl.context.getSharedPreferences(Type0save, Activity.MODE_PRIVATE);
        int prodNom = getProdNomBySku(productId);
        if (prodNom >= 0) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("buruPo" + prodNom, true);
            edit.commit();
        }
    }

    /**
     * Verifies one purchase off the main thread and reacts on it afterwards. request_count allows
     * three attempts: a run with 3 decrements to 2 and retries, the next goes to 1 and retries,
     * the third reaches 0 and reports FAILED_VERIFY.
     */
    private class VerifyPurchase extends AsyncTask<Purchase, Void, Boolean> {
        private Exception exception;
        private Purchase savedPurchase;
        public Integer state = ABILLING_PURCHASE_STATE_PURCHASED;
        public Integer request_count = 3;

        @Override
        protected Boolean doInBackground(Purchase... arg) {
            Boolean out = false;
            try {
                // Counted at the start of every run, whether or not it gets a purchase.
                --request_count;
                if (arg.length > 0) {
                    savedPurchase = arg[0];
                    out = Market.this.verifyPurchaseOnline(savedPurchase);
                }
            } catch (Exception e) {
                exception = e;
            }
            return out;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (exception != null) {
                debug_print("G_P vPO exc=" + exception);
                exception.printStackTrace();
            }

            String sku = null;
            for (String skus : savedPurchase.getProducts()) { // take the first non-null sku
                if (skus != null) {
                    sku = skus;
                    debug_print("onPostExecute firstSku = <" + sku + ">");
                    break;
                }
            }

            // After success, products not of type 1 are reported and acknowledged, while type 1
            // and unregistered products are consumed, and consumePurchase reports them once
            // consumption succeeds.
            if (result) {
                debug_print("onPostExecute ok state = " + state);
                if (htProductType.containsKey(sku) && htProductType.get(sku) != 1) {
                    if (state == ABILLING_PURCHASE_STATE_PURCHASED) {
                        onPurchase(sku);
                    } else if (state == ABILLING_PURCHASE_STATE_RESTORED) {
                        onRestore(sku);
                    }
                    // verification successful
                    // Acknowledge the non-consumable item if it hasn't already been acknowledged.
                    if (!savedPurchase.isAcknowledged()) {
                        debug_print("onPostExecute ----> Acknowledge");
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(savedPurchase.getPurchaseToken())
                                        .build();
                        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                acknowledgePurchaseResult -> {
                                    if (acknowledgePurchaseResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        for (String acksku : savedPurchase.getProducts()) { // log the acknowledged products
                                            debug_print("Acknowledge <" + acksku + ">");
                                        }
                                    }
                                });
                    }
                } else {
                    debug_print("onPostExecute ----> consumePurchase");
                    // consume purchases for not subs and not non-consumable items and callback to game
                    consumePurchase(savedPurchase, state, sku);
                }
                // all Ok
                debug_print("Market.VerifyPurchase.onPostExecute('" + sku + "', ABILLING_PURCHASE_STATE_SUCCESSFULL_VERIFY)");
            } else {
                debug_print("Market.VerifyPurchase.onPostExecute('" + sku + "', ABILLING_PURCHASE_STATE_FAILED_VERIFY)");
                if (request_count > 0) {
                    debug_print("Market.VerifyPurchase.onPostExecute try to run another time " + request_count);
                    // Waits 2 s on a new Timer thread, then starts a fresh task carrying the same
                    // state, purchase and remaining count.
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            VerifyPurchase ver = new VerifyPurchase();
                            ver.state = state;
                            ver.request_count = request_count;
                            ver.execute(savedPurchase);
                        }
                    }, 2000);
                } else {
                    onError(sku, ABILLING_PURCHASE_STATE_FAILED_VERIFY);
                }
            }
        }
    }
}
