/*
 * Implements billing on top of Facebook's cloud gaming InAppPurchaseLibrary. Restore, purchase,
 * SKU loading and the callback form of the availability check each go through ensureLibraryReady
 * first, which queues the callback and asks the library whether it is ready; every queued callback
 * then receives the same answer. A purchase response becomes either a failure or a PurchaseData2
 * that is queued as a receipt check with MRGSTransferManager. Consumption calls the library on a
 * background thread unless the data is already marked consumed. The listener list, guarded by its
 * own lock, and the volatile isConnecting flag are the state shared between callers and library
 * callbacks.
 */
package games.my.mrgs.billing.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.billing.BillingMetrics;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public final class FacebookCloudBilling extends AbstractBilling<BillingProduct, PurchaseData2> {

    /**
     * Facebook error code that onPurchaseResponse counts as a user cancellation, so it logs the
     * canceled metric instead of the failed one.
     */
    private final static int PURCHASE_CANCELED_CODE = 2581004;

    @NonNull
    private final Context context;
    @NonNull
    private final List<BiConsumer<Boolean, MRGSError>> listeners;

    /**
     * True while an onReady request is pending; callers arriving in that window only add
     * themselves to listeners and wait for that answer.
     */
    private volatile boolean isConnecting;

    public FacebookCloudBilling(@NonNull Context context) {
        super("facebook-cloud");
        this.listeners = new ArrayList<>();
        this.isConnecting = false;
        this.context = context;
        Preconditions.checkNotNull(context, "Context cannot be null.");
    }

    /**
     * Uses the context passed in rather than the field, because the availability check supplies
     * its own context.
     */
    private void ensureLibraryReady(@NonNull final Context context,
                                    @NonNull final BiConsumer<Boolean, MRGSError> callback) {
        synchronized (listeners) {
            listeners.add(callback);
        }
        if (!isConnecting) {
            isConnecting = true;
            InAppPurchaseLibrary.onReady(context, response -> {
                MRGSLog.d("MRGSBilling InAppPurchaseLibrary.onReady: " + response);
                // The queue is copied and cleared, and the flag reset, under the lock, and
                // callbacks run outside it, so a callback that calls ensureLibraryReady again
                // starts a new request instead of being cleared with this batch.
                final List<BiConsumer<Boolean, MRGSError>> cp;
                synchronized (listeners) {
                    cp = new ArrayList<>(listeners);
                    listeners.clear();
                    isConnecting = false;
                }
                MRGSError error = null;
                final FacebookRequestError facebookRequestError = response.getError();
                if (facebookRequestError != null) {
                    error = MRGSBillingError.facebook(
                            facebookRequestError.getErrorCode(),
                            "ErrorMessage: + " + facebookRequestError.getErrorMessage() +
                            ", original response: " + response
                    );
                }
                final JSONObject data = response.getJSONObject();
                // Ready only when the response carries a JSON object with no keys; a null object
                // or any key yields false, and error may still be null in that case.
                boolean result = false;
                if (data != null) {
                    result = data.length() == 0;
                }

                for (final BiConsumer<Boolean, MRGSError> entry : cp) {
                    entry.accept(result, error);
                }
            });
        }
    }

    @Override
    public HttpRequest createHttpRequest(@NonNull BillingProduct product,
                                         @NonNull PurchaseData2 data) throws Exception { return null; }

    @Override
    public void restoreTransactions() {
        // A library that is not ready is reported as a finished restore with an empty list, not as
        // an error.
        ensureLibraryReady(context, (result, mrgsError) -> {
            final List<PurchaseData2> noPurchases = new ArrayList<>();
            if (!result) {
                MRGSLog.d("MRGSBilling restoreTransaction failed, cause: " + mrgsError);
                onTransactionsRestored(noPurchases);
                return;
            }
            new RestoreCollector(context)
                    .collect(new RestoreCallback(this, noPurchases));
        });
    }

    @Override
    public void purchase(@NonNull final Activity activity,
                         @NonNull final PurchaseRequest<BillingProduct> request) {
        ensureLibraryReady(context, (result, mrgsError) -> {
            final BillingProduct product = request.getProduct();
            // On failure the readiness error is passed on, and it can be null when the library
            // answered without an error object.
            if (!result) {
                onPurchaseFailed(mrgsError, product, null, null);
                return;
            }
            final String sku = product.getSku();
            final String payload = request.getDeveloperPayload();
            // The purchasing metric is logged only after the library is ready, just before the
            // purchase request.
            BillingMetrics.logPurchasingEvent();
            // The original request is captured so the response can be matched back to its product.
            InAppPurchaseLibrary.purchase(context, sku, payload, response -> onPurchaseResponse(request, response));
        });
    }

    @Override
    public void isBillingAvailable(@NonNull final Context context,
                                   @NonNull final MRGSBilling.MRGSBillingAvailableCallback callback) {
        // With a null callback nothing happens and no readiness request is made; otherwise only
        // the boolean reaches the caller and the error is dropped.
        if (callback != null) {
            ensureLibraryReady(context, (result, mrgsError) -> callback.onAvailable(result));
        }
    }

    @Override
    public void loadSkuDetails(@NonNull Set<? extends MRGSPair<String, String>> pairs) {
        ensureLibraryReady(context, (result, mrgsError) -> {
            if (!result) {
                onSkuDetailsFailed(mrgsError);
                return;
            }
            // A new collector is made for each load, so each load keeps its own product list and
            // callback.
            new CatalogCollector(context, pairs)
                    .collect(new SkuDetailsCallback(this, pairs));
        });
    }

    @AnyThread
    public void onPurchaseResponse(@NonNull final PurchaseRequest<BillingProduct> request, @Nullable final GraphResponse response) {
        MRGSLog.d("MRGSBilling InAppPurchaseLibrary.purchase: " + response);
        final BillingProduct p = request.getProduct();
        if (response == null) {
            onPurchaseFailed(MRGSBillingError.MRGSBillingError(0, "Purchase response is null"), p, null, null);
            return;
        }
        final FacebookRequestError error = response.getError();
        if (error != null) {
            final int errorCode = error.getErrorCode();
            // Both branches report the same Facebook error and differ only in the metric logged,
            // canceled for PURCHASE_CANCELED_CODE and failed for any other code.
            if (errorCode == PURCHASE_CANCELED_CODE) {
                BillingMetrics.logCanceledEvent();
                onPurchaseFailed(MRGSBillingError.facebook(errorCode, error.getErrorMessage()), p, null, null);
            } else {
                final MRGSError mrgsError = MRGSBillingError.facebook(errorCode, error.getErrorMessage());
                BillingMetrics.logFailedEvent();
                onPurchaseFailed(mrgsError, p, null, null);
            }
            return;
        }
        final JSONObject data = response.getJSONObject();
        if (data == null) {
            onPurchaseFailed(MRGSBillingError.MRGSBillingError(0, "Purchase data is null"), p, null, null);
            return;
        }
        BillingMetrics.logPurchasedEvent();
        processPurchase(p, PurchaseInfo.fromJson(data));
    }

    @Override
    @WorkerThread
    public void consumePurchase(BillingProduct product, @NonNull final PurchaseData2 data,
                                @Nullable final ValidationResultV2 validationResult) {
        // Data already marked consumed is reported as consumed at once, without calling the
        // library.
        if (data.isConsumed()) {
            onPurchaseConsumed(product, data, validationResult);
            return;
        }

        // A null response and a Facebook error are handled alike: the consuming-failed metric is
        // logged, then onPurchaseFailed receives the purchase data and validation result so the
        // caller keeps them.
        MRGSThreadUtil.invokeInBackground(() ->
                InAppPurchaseLibrary.consumePurchase(context, data.getPurchaseToken(), response -> {
                    if (response == null) {
                        final MRGSError error = MRGSBillingError.MRGSBillingError(
                                0,
                                "InAppPurchaseLibrary.consumePurchase, failed: response is null"
                        );
                        BillingMetrics.logConsumingFailedEvent();
                        onPurchaseFailed(error, product, data, validationResult);
                    } else {
                        final FacebookRequestError fbError = response.getError();
                        if (fbError != null) {
                            final MRGSError error = MRGSBillingError.facebook(
                                    fbError.getErrorCode(),
                                    fbError.getErrorMessage()
                            );
                            BillingMetrics.logConsumingFailedEvent();
                            onPurchaseFailed(error, product, data, validationResult);
                        } else {
                            onPurchaseConsumed(product, data, validationResult);
                        }
                    }
                }));
    }

    private void processPurchase(@NonNull final BillingProduct product,
                                 @NonNull final PurchaseInfo purchaseInfo) {
        // Wraps the library's purchase info in PurchaseData2 so the receipt check can read price,
        // receipt and transaction fields from it.
        sendReceipt(product, new PurchaseData2(purchaseInfo));
    }

    private void sendReceipt(@NonNull final BillingProduct product,
                             @Nullable final PurchaseData2 purchaseData) {
        final MRGSRequest.BankCheckReceipt request = new MRGSRequest.BankCheckReceipt(false);
        final String priceAmount = purchaseData.getPriceAmount();
        // Price is set only when the amount string is non-empty; a value such as "0.99" is parsed
        // to 0.99, and text that is not a number makes parseDouble throw NumberFormatException.
        if (MRGSStringUtils.isNotEmpty(priceAmount)) {
            request.setPrice(Double.parseDouble(priceAmount), purchaseData.getPriceCurrencyCode());
        }
        request.setProductDescription(product.getDescription())
               .setProductTitle(product.getTitle())
               .setProductSku(product.getSku())
               .setTransactionReceipt(purchaseData.getTransactionReceipt())
               .setTransactionId(purchaseData.getTransactionId())
               .setDeveloperPayload(purchaseData.getDeveloperPayload())
               .setBilling(getBillingName());

        // With no current user the request is sent with an empty user id.
        final String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
        request.setUserId(userId);
        request.setProductType(product.getType());
        // The receipt check goes into the transfer manager's sending buffer rather than being sent
        // from this method.
        MRGSTransferManager.addToSendingBuffer(request);
    }

    @Override
    public boolean isBillingAvailable(@Nullable final Context context) {
        // This synchronous form only checks that the library class can be loaded, without asking
        // the library whether it is ready the way the callback form does.
        boolean isBillingAvailable = true;
        try {
            Class.forName("com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary");
        } catch (ClassNotFoundException ignored) {
            isBillingAvailable = false;
        }
        return isBillingAvailable;
    }
}
