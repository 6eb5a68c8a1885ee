/*
 * Runs store billing on Huawei's in-app purchase client. It connects lazily, loads product details
 * in typed batches, launches purchases, sends each receipt for server validation, and then
 * consumes or acknowledges the purchase before telling the delegate. Work that needs the service
 * goes through runWhenBillingReady, which holds it until the environment check has answered. A
 * purchase moves from startPurchase through createPurchaseIntent to HuaweiBillingProxyActivity;
 * the outcome enters onPurchaseResult and proceedPurchase, and the server's answer returns through
 * requestSuccess or requestFail. Restores push each owned purchase through proceedPurchase, and
 * each delivered success, failure or pending notification counts down the restore queue.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.entity.StartIapActivityReq;
import com.huawei.hms.iap.entity.StartIapActivityResult;
import com.huawei.hms.support.api.client.Status;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.TransactionStorage;
import games.my.mrgs.billing.internal.ValidationResultV2;
import games.my.mrgs.billing.internal.huawei.HuaweiBillingProxyActivity;
import games.my.mrgs.billing.internal.huawei.StatusFix;
import games.my.mrgs.billing.internal.HuaweiProductInfo;
import games.my.mrgs.billing.internal.PriceTypeMapper;
import games.my.mrgs.billing.internal.RestorableBilling;
import games.my.mrgs.billing.internal.utils.BillingUtils;
import games.my.mrgs.billing.internal.StoredTransaction;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSCollections;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;

public final class HuaweiBilling
        extends MRGSBilling
        implements BillingListener, RestorableBilling, BillingEventSink, OnPurchaseValidationListener {
    /**
     * Largest number of product IDs sent in one obtainProductInfo request. ProductsTask slices
     * each type's list by this size, so 800 consumables become three requests of 350, 350 and 100
     * IDs.
     */
    private static final int BATCH_SIZE = 350;

    private final IapClient iapClient;
    /**
     * Set only by the environment-check callbacks, and true only when the check returned code 0.
     * connecting stops a second isEnvReady call while one is still in flight.
     */
    private boolean connected;
    private boolean connecting;
    /**
     * When true, each successful product load is followed by restoreTransaction.
     */
    private boolean autoRestore;
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();
    /**
     * Filled only through storeProductInfo after a product load. Purchases, restores and
     * validation replies are all looked up here, so a SKU that was never loaded is reported as
     * invalid or unknown.
     */
    private final Map<String, HuaweiProductInfo> productsBySku = new ConcurrentHashMap<>();

    /**
     * Guards against overlapping restores. It is package-visible together with restoredPurchases
     * because RestoreCallbackAdapter fills the queue and clears the flag.
     */
    volatile boolean restoring;
    /**
     * Serves as a countdown: advanceRestoreQueue removes one entry for each reported purchase
     * outcome, and the restore ends when the queue is empty.
     */
    final ConcurrentLinkedQueue<PurchaseResultInfo> restoredPurchases = new ConcurrentLinkedQueue<>();

    /**
     * Tasks deferred until the current connection attempt finishes; runPendingTasks drains them.
     */
    private final ConcurrentLinkedQueue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    /**
     * Result of the last environment check. Its carrier ID, when not empty, is attached to
     * outgoing receipts.
     */
    private IsEnvReadyResult envReadyResult = null;

    /**
     * The last request passed to startPurchase, recorded before any validation. Cancel and error
     * reports use it to name the product when the store result carries none.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseRequest> purchaseRequest = Optional.empty();
    /**
     * Result built in handlePurchasedData while its receipt awaits validation. buildPurchaseResult
     * reuses its transaction only when the order IDs match.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseResult> pendingPurchaseResult = Optional.empty();
    /**
     * Developer payloads keyed by SKU. They are stored at purchase start and read back when the
     * purchase completes, fails or is pending.
     */
    private final PayloadStorage payloadStorage = new PayloadStorage();
    /**
     * Validated transactions stamped with server time. handlePurchasedData looks them up by order
     * ID and user, so a purchase that was already validated is not sent to the server again.
     */
    private final TransactionStorage transactionStorage = new TransactionStorage(() -> (long) MRGService.getInstance().getServerTime());

    /**
     * SKUs whose receipt has been queued and not yet answered. sendPurchaseReceipt skips a SKU
     * that is in this list. requestSuccess and requestFail remove the SKU, or clear the whole list
     * when the SKU is unknown.
     */
    private final List<String> pendingSkus = Collections.synchronizedList(new ArrayList<>());

    private static final String TAG = "h";

    HuaweiBilling() {
        MRGSLog.d(TAG + " init");
        // The client is bound to the application context rather than to an activity. Pending
        // purchases are enabled before any request is made, and proceedPurchase sends the PENDING
        // and INITIALIZED states to handlePendingPurchase.
        iapClient = Iap.getIapClient(MRGService.getAppContext());
        iapClient.enablePendingPurchase();
    }

    static String getTag() {
        return TAG;
    }

    @Override
    public void onPurchaseResult(int resultCode, PurchaseResultInfo purchaseResultInfo) {
        MRGSLog.function();
        // Only code 0 with non-null data is treated as a purchase, and it is processed on a
        // background thread. Code 60000 is reported as a cancellation. Every other code, including
        // 0 with null data, becomes a failure that carries the code and the store message, or
        // "unknown" when there is no data.
        if (resultCode == 0 && purchaseResultInfo != null) {
            BillingMetrics.logPurchasedEvent();
            processPurchaseAsync(purchaseResultInfo);
        } else if (resultCode == 60000) {
            BillingMetrics.logCanceledEvent();
            notifyUserCanceled();
        } else {
            BillingMetrics.logFailedEvent();
            handleProceedError(resultCode, purchaseResultInfo != null ? purchaseResultInfo.getErrMsg() : "unknown");
        }
    }

    @Override
    public void onStart() {
        MRGSLog.function();
        connectToService();
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        // A null request is rejected with error code 3 before any state changes; startPurchase
        // makes the remaining checks.
        if (request == null) {
            notifyPurchaseFailed(MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null"), null, false);
            return;
        }
        startPurchase(request);
    }

    @Override
    public void buyItem(String sku) {
        MRGSLog.function();
        buyItem(sku, "");
    }

    @Override
    public void buyItem(String sku, String developerPayload) {
        MRGSLog.function();
        // A null SKU fails with code 3 before a request object is built.
        if  (sku == null) {
            notifyPurchaseFailed(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null, false);
            return;
        }

        startPurchase(new MRGSBillingEntities.MRGSBankPurchaseRequest(sku, developerPayload));
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest productsRequest) {
        MRGSLog.function();

        // The diagnostic counter is bumped before validation, so rejected requests are counted
        // too.
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();

        // An empty request is answered with an error response on the UI thread, and the service is
        // never contacted.
        if (productsRequest.isEmpty()) {
            notifyProductsError(BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(
                    3,
                    "productsRequest with empty products")));
            return;
        }
        // ProductsTask fetches its batches one after another, each success callback starting the
        // next. The combined result reaches ProductsCallbackAdapter, which stores the products and
        // notifies the delegate.
        runWhenBillingReady(() -> new ProductsTask(productsRequest, iapClient, new ProductsCallbackAdapter(this, productsRequest)).requestNextBatch());
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();

        // Restored purchases are matched against loaded products, so a restore returns without
        // doing anything until at least one product has loaded.
        if (productsBySku.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }

        if (restoring) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }
        // The flag is set synchronously before the work is queued. A second call made while the
        // first is still waiting for the connection therefore returns early.
        restoring = true;

        // Runs in the background. The queue is cleared to drop entries left from an earlier run
        // before RestoreTask queries the consumable, non-consumable and subscription types.
        runWhenBillingReady(() -> ThreadUtils.invokeInBackground(() -> {
            restoredPurchases.clear();
            new RestoreTask(iapClient, new RestoreCallbackAdapter(this)).requestNextType();
        }));
    }

    @Override
    public MRGSBillingProduct getProductInfo(String sku) {
        // Returns null when the SKU is null or has not been loaded.
        return findProductInfo(sku).orElse(null);
    }

    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        // Returns a copy, so changes to the returned list do not affect productsBySku.
        return new ArrayList<>(productsBySku.values());
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        // Passing null removes the delegate; each notify method checks for a delegate on the UI
        // thread before calling it.
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        MRGSLog.function();
        return isServiceAvailable();
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback) {
        // When already connected, the callback runs at once on the caller's thread. Otherwise it
        // runs on the UI thread after the connection attempt finishes, with that outcome: false if
        // the environment check failed.
        if (isServiceAvailable()) {
            if (callback != null) {
                callback.onAvailable(isServiceAvailable());
            }
            return;
        }

        runWhenBillingReady(() -> MRGSThreadUtil.runOnUiThread(() -> {
            if (callback != null) {
                callback.onAvailable(isServiceAvailable());
            }
        }));
    }

    @Override
    public void requestFail(int errorCode, String errorText, String transactionId, MRGSMap answer) {
        // Server-side validation failure. A non-null transactionId is used as the SKU lookup key;
        // otherwise the product of the last purchase request is used.
        String productId = transactionId != null ? transactionId : purchaseRequest.isPresent() ? purchaseRequest.get().getProductId() : null;
        final Optional<HuaweiProductInfo> product = findProductInfo(productId);
        // A known SKU unblocks only itself in pendingSkus. An unknown one clears the whole list so
        // that no SKU stays blocked from sending a receipt.
        if (product.isPresent()) {
            pendingSkus.remove(productId);
        } else {
            pendingSkus.clear();
        }
        notifyPurchaseFailed(MRGSBillingError.MRGSBillingError(errorCode, errorText), product.isPresent() ? product.get() : null, false);
    }

    @Override
    public void requestSuccess(ValidationResultV2 info, MRGSMap answer) {
        MRGSLog.d(TAG + " requestSuccess answer: " + info.getMessage());
        final String productId = info.getProductId();
        final HuaweiProductInfo product = findProductInfo(productId).orElse(null);
        // A reply for a SKU that is not loaded fails with code 3 and clears every pending SKU,
        // because it cannot be matched to one entry.
        if (product == null) {
            MRGSError error = MRGSBillingError.MRGSBillingError(3, "Unknown sku: " + productId);
            pendingSkus.clear();
            notifyPurchaseFailed(error, new BillingProduct(productId), false);
            return;
        }
        // The SKU is unblocked before settlement, so a later purchase of the same SKU can send its
        // own receipt.
        pendingSkus.remove(productId);
        dispatchPurchase(product, info);
    }

    @Override
    public void autoRestoreTransactions(boolean restore) {
        MRGSLog.d(TAG + " autoRestoreTransactions is " + (restore ? "enabled" : "disabled"));
        // Only stores the flag; it is acted on in notifyProductsLoaded after the next product
        // load.
        autoRestore = restore;
    }

    @Override
    public void redeemPromoCode(String code) {
    }

    /**
     * Pairs the raw purchase JSON and its signature with the parsed InAppPurchaseData. The
     * constructor throws JSONException on unparsable data, and both callers catch and log it. The
     * raw string is kept because buildPurchaseResult stores it as the transaction's raw purchase
     * result.
     */
    private static final class PurchaseEntry {
        final String rawData;
        final String signature;
        final InAppPurchaseData purchaseData;

        PurchaseEntry(String purchase, String signature) throws JSONException {
            this.rawData = purchase;
            this.signature = signature;
            this.purchaseData = new InAppPurchaseData(purchase);
        }

        public String getProductId() {
            return purchaseData.getProductId();
        }

        public int getPurchaseState() {
            return purchaseData.getPurchaseState();
        }

        public String getPurchaseToken() {
            return purchaseData.getPurchaseToken();
        }
    }

    /**
     * Queries owned purchases for the consumable, non-consumable and subscription price types in
     * that order, each request started from the previous one's success callback. After the last
     * type, the collected list is delivered once. A failure on any type reports an error and stops
     * the chain, and purchases collected so far are not delivered.
     */
    static class RestoreTask implements OnSuccessListener<OwnedPurchasesResult>, OnFailureListener {
        private final IapClient iapClient;
        private final Queue<Integer> typeQueue = new LinkedList<>();
        private final List<PurchaseResultInfo> purchases = new ArrayList<>();

        private final RestoreListener listener;

        RestoreTask(IapClient iapClient, RestoreListener listener) {
            this.iapClient = iapClient;
            this.listener = listener;
            typeQueue.add(IapClient.PriceType.IN_APP_CONSUMABLE);
            typeQueue.add(IapClient.PriceType.IN_APP_NONCONSUMABLE);
            typeQueue.add(IapClient.PriceType.IN_APP_SUBSCRIPTION);
        }

        private void collectPurchases(OwnedPurchasesResult result) {
            // Each data string is paired with the signature at the same index of
            // getInAppSignature.
            for (int i = 0; i < result.getInAppPurchaseDataList().size(); ++i) {
                PurchaseResultInfo item = new PurchaseResultInfo();
                item.setInAppPurchaseData(result.getInAppPurchaseDataList().get(i));
                item.setInAppDataSignature(result.getInAppSignature().get(i));
                purchases.add(item);
            }
        }

        void requestNextType() {
            // The queue is empty once all three types have been queried; that is the only point
            // where onRestoreSuccess fires.
            Integer type = typeQueue.poll();
            if (type != null) {
                OwnedPurchasesReq request = new OwnedPurchasesReq();
                request.setPriceType(type);
                Task<OwnedPurchasesResult> task = iapClient.obtainOwnedPurchases(request);
                task.addOnSuccessListener(this);
                task.addOnFailureListener(this);
            } else {
                listener.onRestoreSuccess(purchases);
            }
        }

        @Override
        public void onSuccess(OwnedPurchasesResult ownedPurchasesResult) {
            // A null result or a null data list counts as no purchases for this type, and the
            // chain moves on.
            if (ownedPurchasesResult != null && ownedPurchasesResult.getInAppPurchaseDataList() != null) {
                collectPurchases(ownedPurchasesResult);
            }
            requestNextType();
        }

        @Override
        public void onFailure(Exception e) {
            MRGSLog.error("Error restore transactions. Response message: " + e.getMessage());
            // Every failure is reported with code 1 and the exception's message.
            listener.onRestoreError(MRGSBillingError.HuaweiError(1, e.getMessage()));
        }

        public interface RestoreListener {
            void onRestoreSuccess(List<PurchaseResultInfo> purchases);
            void onRestoreError(MRGSError error);
        }
    }

    /**
     * Splits the requested SKUs by type string into per-type batches and fetches them one at a
     * time, adding each batch's products to one list. The listener gets that list after the last
     * batch. The first failed batch ends the run with onProductsError, and products already
     * fetched are dropped.
     */
    static class ProductsTask implements OnSuccessListener<ProductInfoResult>, OnFailureListener {
        private final IapClient iapClient;
        private final ArrayList<HuaweiProductInfo> products;

        /**
         * Keeps each SKU's type string so that returned ProductInfo entries can be tagged with
         * "cons", "noncons" or "subs". If a SKU is requested twice, the later type wins.
         */
        private final TreeMap<String, String> typeByProduct = new TreeMap<>();
        private final Queue<MRGSPair<Integer, List<String>>> pendingBatches = new LinkedList<>();

        private final ProductsListener listener;

        ProductsTask(MRGSBillingEntities.MRGSBankProductsRequest request, IapClient iapClient, ProductsListener listener) {
            this.iapClient = iapClient;
            this.listener = listener;
            this.products = new ArrayList<>(request.getItems().size());

            List<String> consumables = new ArrayList<>();
            List<String> nonConsumables = new ArrayList<>();
            List<String> subscriptions = new ArrayList<>();

            // A SKU with any other type string is logged and never requested, so
            // ProductsCallbackAdapter later lists it as invalid.
            for (MRGSPair<String, String> pair : request.getItems()) {
                typeByProduct.put(pair.first, pair.second);
                switch (pair.second) {
                    case "cons":
                        consumables.add(pair.first);
                        break;
                    case "noncons":
                        nonConsumables.add(pair.first);
                        break;
                    case "subs":
                        subscriptions.add(pair.first);
                        break;
                    default:
                        MRGSLog.d(HuaweiBilling.getTag() + " unknown product type: " + pair.first);
                        break;
                }
            }

            // Types are queued in the order consumable, non-consumable, subscription, and empty
            // types add nothing. If every type is empty, the first requestNextBatch reports an
            // empty list at once.
            if (!consumables.isEmpty()) {
                enqueueBatches(IapClient.PriceType.IN_APP_CONSUMABLE, consumables);
            }
            if (!nonConsumables.isEmpty()) {
                enqueueBatches(IapClient.PriceType.IN_APP_NONCONSUMABLE, nonConsumables);
            }
            if (!subscriptions.isEmpty()) {
                enqueueBatches(IapClient.PriceType.IN_APP_SUBSCRIPTION, subscriptions);
            }
        }

        private void enqueueBatches(int type, List<String> items) {
            int start;
            // Each batch is a subList view over items. For 700 items the slices are [0,350) and
            // [350,700); the Math.min bound keeps the last slice within the list size.
            for (start = 0; start < items.size(); start += BATCH_SIZE) {
                pendingBatches.add(new MRGSPair<>(type, items.subList(start, Math.min(start + BATCH_SIZE, items.size()))));
            }
        }

        private void addProducts(List<ProductInfo> productInfos) {
            for (ProductInfo productInfo : productInfos) {
                HuaweiProductInfo item = HuaweiProductInfo.fromProductInfo(productInfo);
                // The type is null if the store returns a product ID that was not requested.
                item.type = typeByProduct.get(productInfo.getProductId());
                products.add(item);
            }
        }

        void requestNextBatch() {
            MRGSPair<Integer, List<String>> batch = pendingBatches.poll();
            if (batch != null) {
                ProductInfoReq request = new ProductInfoReq();
                request.setPriceType(batch.first);
                request.setProductIds(batch.second);

                Task<ProductInfoResult> task = iapClient.obtainProductInfo(request);
                task.addOnSuccessListener(this);
                task.addOnFailureListener(this);
            } else {
                listener.onProductsLoaded(products);
            }
        }

        @Override
        public void onSuccess(ProductInfoResult productInfoResult) {
            if (productInfoResult != null) {
                addProducts(productInfoResult.getProductInfoList());
            }
            // A null result adds nothing, but the next batch is still requested.
            requestNextBatch();
        }

        @Override
        public void onFailure(Exception e) {
            MRGSLog.error("Error loading skuDetails. Response message: " + e.getMessage());
            listener.onProductsError(MRGSBillingError.HuaweiError(1, e.getMessage()));
        }

        public interface ProductsListener {
            void onProductsLoaded(List<HuaweiProductInfo> products);
            void onProductsError(MRGSError error);
        }
    }

    public static HuaweiBilling create() {
        return new HuaweiBilling();
    }

    final void notifyRestoreCompleted() {
        // Posted to the UI thread like the other delegate callbacks.
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onTransactionsRestoreCompleted();
            }
        });
    }

    void notifyProductsLoaded(MRGSBillingEntities.MRGSBankProductsResponse productsResponse) {
        // The delegate is told first, and then auto-restore starts. ProductsCallbackAdapter stores
        // the products before calling here, so restoreTransaction finds them in productsBySku.
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsResponse(productsResponse);
            }
            if (autoRestore) {
                restoreTransaction();
            }
        });
    }

    void notifyProductsError(MRGSBillingEntities.MRGSBankProductsResponse productsResponse) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(productsResponse);
            }
        });
    }

    /**
     * Keyed by SKU, so reloading a product replaces its earlier entry.
     */
    void storeProductInfo(HuaweiProductInfo item) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + item.getSku() + "; item: " + item);
        productsBySku.put(item.getSku(), item);
        MRGSLog.d("size: " + productsBySku.size());
    }

    private void startPurchase(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.function();

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();

        // Recorded before the checks, so failures reported below, and later cancellations, refer
        // to this request.
        purchaseRequest = Optional.of(request);
        final Activity curActivity = MRGService.getInstance().getCurrentActivity();

        final Optional<HuaweiProductInfo> item = findProductInfo(request.getProductId());
        // The checks run in this order: known SKU (code 3), current activity (code 1), logged-in
        // user, then payload size. Each failure is reported without contacting the billing
        // service.
        if (!item.isPresent()) {
            notifyPurchaseFailed(
                    MRGSBillingError.MRGSBillingError(3, "Invalid SKU: " + request.getProductId()),
                    new BillingProduct(request.getProductId()),
                    false);
            return;
        }

        final HuaweiProductInfo productInfo = item.get();
        if (curActivity == null) {
            notifyPurchaseFailed(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"), productInfo, false);
            return;
        }

        final MRGSUsers mrgsUsers = MRGSUsers.getInstance();
        if (!mrgsUsers.getCurrentUserIdOptional().isPresent()) {
            notifyPurchaseFailed(MRGSBillingError.unknownUser(), productInfo, false);
            return;
        }

        final String payload = request.getDeveloperPayload().orElse(null);
        // The size is counted in bytes of the default charset, so multibyte characters count more
        // than once. 255 bytes pass and 256 fail.
        if (payload != null && payload.getBytes().length > 255) {
            notifyPurchaseFailed(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), productInfo, false);
            return;
        }

        // Stored by SKU before the intent is created, so the completion, pending and failure paths
        // can recover it later.
        payloadStorage.putPayload(request.getProductId(), payload);

        // The activity captured at call time is the one later used to show the payment screen.
        runWhenBillingReady(() -> {
            MRGSLog.d(TAG + " call createPurchaseIntent");
            BillingMetrics.logPurchasingEvent();
            PurchaseIntentReq purchaseIntentReq = new PurchaseIntentReq();
            purchaseIntentReq.setProductId(productInfo.sku);
            // The price type comes from the type string that ProductsTask tagged on the product.
            purchaseIntentReq.setPriceType(PriceTypeMapper.toPriceType(productInfo.type));
            if (request.hasDeveloperPayload()) {
                purchaseIntentReq.setDeveloperPayload(request.getDeveloperPayload().get());
            }

            Task<PurchaseIntentResult> task = iapClient.createPurchaseIntent(purchaseIntentReq);

            task.addOnSuccessListener(result -> handlePurchaseIntentResult(productInfo, curActivity, result)).addOnFailureListener(e -> {
                MRGSLog.d(TAG + " createPurchaseIntent, onFiled: " + e);
                notifyPurchaseFailed(MRGSBillingError.HuaweiError(1, e.getMessage()), productInfo, false);
            });
        });
    }

    /**
     * Only a status that carries a resolution continues: it is wrapped in StatusFix and handed to
     * the proxy activity. A null result, a null status or a missing resolution each fail with code
     * 1.
     */
    private void handlePurchaseIntentResult(HuaweiProductInfo product, Activity activity, PurchaseIntentResult result) {
        MRGSLog.d(TAG + " createPurchaseIntent, onSuccess");

        if (result == null) {
            MRGSLog.d(TAG + " result is null");
            notifyPurchaseFailed(MRGSBillingError.HuaweiError(1, "result is null"), product, false);
            return;
        }

        Status status = result.getStatus();

        if (status == null) {
            MRGSLog.d(TAG + " status is null");
            notifyPurchaseFailed(MRGSBillingError.HuaweiError(1, "status is null"), product, false);
            return;
        }

        if (status.hasResolution()) {
            HuaweiBillingProxyActivity.start(activity, new StatusFix(status));
            return;
        }
        MRGSLog.d(TAG + " resolution intent is null");
        notifyPurchaseFailed(MRGSBillingError.HuaweiError(1, "resolution intent is null"), product, false);
    }

    private void dispatchPurchase(HuaweiProductInfo product, ValidationResultV2 validationResult) {
        MRGSLog.function(true);
        // "cons" products are consumed. Every other type, including "noncons" and "subs", goes
        // through the acknowledge path, which checks the owned purchase state.
        if (product.getType().equals("cons")) {
            consumeBoughtItem(product, validationResult);
        } else {
            acknowledgePurchase(product, validationResult);
        }
    }

    private void acknowledgePurchase(HuaweiProductInfo item, ValidationResultV2 validationResultV2) {
        MRGSLog.function();
        // The owned purchases of the item's price type are read again in the background to find
        // the store's current state for this SKU.
        ThreadUtils.invokeInBackground(() -> {
            OwnedPurchasesReq request = new OwnedPurchasesReq();
            request.setPriceType(PriceTypeMapper.toPriceType(item.type));
            Task<OwnedPurchasesResult> task = iapClient.obtainOwnedPurchases(request);
            task.addOnSuccessListener(result -> handleOwnedPurchasesForAcknowledge(item, validationResultV2, result))
                    .addOnFailureListener(e -> notifyPurchaseFailed(MRGSBillingError.HuaweiError(1,
                            "acknowledgeBoughtItemAsync, failed: " + e), item, false));
        });
    }

    /**
     * Unparsable entries are skipped. The first entry whose product ID equals the SKU decides the
     * outcome: PURCHASED saves the validated transaction and reports success; any other state
     * fails, using the state as the error code.
     */
    private void handleOwnedPurchasesForAcknowledge(HuaweiProductInfo item, ValidationResultV2 validationResult, OwnedPurchasesResult result) {
        if (result != null && result.getInAppPurchaseDataList() != null) {
            final List<PurchaseEntry> purchases = new ArrayList<>();
            for (int i = 0; i < result.getInAppPurchaseDataList().size(); ++i) {
                try {
                    String inAppPurchaseData = result.getInAppPurchaseDataList().get(i);
                    String inAppSignature = result.getInAppSignature().get(i);
                    purchases.add(new PurchaseEntry(inAppPurchaseData, inAppSignature));
                } catch (Exception e) {
                    MRGSLog.d(TAG + " acknowledgeBoughtItemAsync, parse purchaseData failed: " + e);
                }
            }

            final Optional<PurchaseEntry> findResult = MRGSCollections.find(
                    purchases, item.sku, (o, p) -> o.getProductId().equals(p));

            if (findResult.isPresent()) {
                PurchaseEntry purchase = findResult.get();
                if (purchase.getPurchaseState() == InAppPurchaseData.PurchaseState.PURCHASED) {
                    // Saved under the order ID and current user, so a replay of the same purchase
                    // in handlePurchasedData uses this validation instead of sending another
                    // receipt.
                    final StoredTransaction storedTransaction = new StoredTransaction(
                            validationResult.getTransactionId(),
                            MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""),
                            validationResult.getOriginalJson());
                    transactionStorage.saveTransaction(storedTransaction);
                    notifyPurchaseSuccess(Optional.ofNullable(buildPurchaseResult(item, validationResult, purchase, pendingPurchaseResult)));
                } else {
                    notifyPurchaseFailed(
                            MRGSBillingError.HuaweiError(
                                    purchase.getPurchaseState(), "onAcknowledgePurchaseResponse, state: " + purchase.getPurchaseState()), item, false);
                }
            }
            return;
        }
        notifyPurchaseFailed(MRGSBillingError.HuaweiError(1,
                "acknowledgeBoughtItemAsync, failed: result is empty"), item, false);
    }

    private void consumeBoughtItem(HuaweiProductInfo item, ValidationResultV2 validationResultV2) {
        MRGSLog.function();
        // Runs in the background like the acknowledge path, but the match is then made by product
        // ID in getItemList instead of the parsed data.
        ThreadUtils.invokeInBackground(() -> {
            OwnedPurchasesReq request = new OwnedPurchasesReq();
            request.setPriceType(PriceTypeMapper.toPriceType(item.type));

            Task<OwnedPurchasesResult> task = iapClient.obtainOwnedPurchases(request);
            task.addOnSuccessListener(result -> handleOwnedPurchasesForConsume(item, validationResultV2, result))
                    .addOnFailureListener(e -> notifyPurchaseFailed(MRGSBillingError.HuaweiError(1,
                            "consumeBoughtItemAsync(item), failed: " + e), item, false));
        });
    }

    private void handleOwnedPurchasesForConsume(HuaweiProductInfo item, ValidationResultV2 validationResult, OwnedPurchasesResult result) {
        if (result != null && result.getInAppPurchaseDataList() != null) {
            PurchaseEntry purchase = null;
            // Only the first entry whose item equals the SKU is used. A parse failure ends the
            // search with purchase still null, which is reported as a failure.
            for (int i = 0; i < result.getInAppPurchaseDataList().size(); i++) {
                if (item.sku.equals(result.getItemList().get(i))) {
                    try {
                        String inAppPurchaseData = result.getInAppPurchaseDataList().get(i);
                        String inAppSignature = result.getInAppSignature().get(i);
                        purchase = new PurchaseEntry(inAppPurchaseData, inAppSignature);
                        break;
                    } catch (Exception e) {
                        MRGSLog.d(TAG + " consumeBoughtItemAsync(item), parse purchaseData failed: " + e);
                        break;
                    }
                }
            }
            if (purchase != null) {
                consumePurchase(item, purchase, validationResult);
            } else {
                notifyPurchaseFailed(MRGSBillingError.HuaweiError(1,
                        "inAppPurchaseData, inAppPurchaseData is null "), item, false);
            }
            return;
        }
        notifyPurchaseFailed(MRGSBillingError.HuaweiError(1,
                "consumeBoughtItemAsync(item), failed: result is empty"), item, false);
    }

    /**
     * Consumption is by purchase token. An IapApiException passes its status code through as the
     * error code; any other exception is reported with code 1.
     */
    private void consumePurchase(HuaweiProductInfo item, PurchaseEntry purchase, ValidationResultV2 validationResultV2) {
        MRGSLog.function();
        ThreadUtils.invokeInBackground(() -> {
            ConsumeOwnedPurchaseReq request = new ConsumeOwnedPurchaseReq();
            request.setPurchaseToken(purchase.getPurchaseToken());
            Task<ConsumeOwnedPurchaseResult> task = iapClient.consumeOwnedPurchase(request);
            task.addOnSuccessListener(result -> onConsumeOwnedPurchaseSuccess(item, validationResultV2, purchase, result))
                    .addOnFailureListener(e -> {
                        MRGSLog.d(TAG + " consumeOwnedPurchase failed: " + e.getMessage());
                                if (e instanceof IapApiException) {
                                    int returnCode = ((IapApiException) e).getStatusCode();
                                    MRGSLog.d(TAG + " consumeOwnedPurchase fail, returnCode: " + returnCode);
                                    notifyPurchaseFailed(MRGSBillingError.HuaweiError(returnCode, e.getMessage()), item, false);
                                } else {
                                    notifyPurchaseFailed(MRGSBillingError.HuaweiError(1, e.getMessage()), item, false);
                                }
                    });
        });
    }

    private void onConsumeOwnedPurchaseSuccess(HuaweiProductInfo item, ValidationResultV2 validationResultV2,
                                               PurchaseEntry purchase, ConsumeOwnedPurchaseResult consumePurchaseResult) {
        // The consume result is not inspected; success is built from the validation data and the
        // owned purchase.
        MRGSLog.d(TAG + " consumeOwnedPurchase success");
        notifyPurchaseSuccess(Optional.ofNullable(buildPurchaseResult(item, validationResultV2, purchase, pendingPurchaseResult)));
    }

    /**
     * If the in-flight result holds a BankTransaction with the same order ID, for example order
     * "A" against order "A", that transaction and the request's payload are reused. If the IDs
     * differ or there is no in-flight result, a fresh transaction is built from the owned purchase
     * with its own payload. Both are then merged with the validation data.
     */
    private BankPurchaseResult buildPurchaseResult(MRGSBillingProduct product,
                                                   ValidationResultV2 validationResult,
                                                   PurchaseEntry purchase,
                                                   Optional<MRGSBillingEntities.MRGSBankPurchaseResult> ongoingPurchase) {
        final String sku = product.getSku();
        final MRGSBillingEntities.MRGSBankTransaction pendingTransaction = ongoingPurchase.isPresent() ? ongoingPurchase.get().getTransaction() : null;

        final BankTransaction transaction;
        final String developerPayload;

        String orderId = purchase.purchaseData.getOrderID();
        if (pendingTransaction instanceof BankTransaction && pendingTransaction.getTransactionId().equals(orderId)) {
            transaction = (BankTransaction) pendingTransaction;
            developerPayload = ongoingPurchase.get().getDeveloperPayload();
        } else {
            developerPayload = purchase.purchaseData.getDeveloperPayload();
            transaction = new BankTransaction();
            transaction.setTransactionId(orderId);
            transaction.setOriginalPurchaseTime(purchase.purchaseData.getPurchaseTime());
            transaction.setRawPurchaseResult(purchase.rawData);
            transaction.setSignature(purchase.signature);
        }

        BillingUtils.mergeTransactionData(transaction, validationResult);

        return new BankPurchaseResult(sku, product, transaction, developerPayload);
    }

    /**
     * Shared entry point for new purchases, which arrive through processPurchaseAsync, and for
     * restored ones, which arrive from RestoreCallbackAdapter. If the data cannot be parsed, the
     * failure (code 3) names the last requested SKU. That yields a null product when there was no
     * request, because "" is looked up.
     */
    void proceedPurchase(PurchaseResultInfo result) {
        MRGSLog.function();
        InAppPurchaseData inAppPurchaseData;
        try {
            inAppPurchaseData = new InAppPurchaseData(result.getInAppPurchaseData());
        } catch (Exception e) {
            MRGSLog.d(TAG + " proceedPurchase failed: " + e);
            String sku = purchaseRequest.isPresent() ? purchaseRequest.get().getProductId() : "";
            notifyPurchaseFailed(MRGSBillingError.MRGSBillingError(3, e + ""), getProductInfo(sku), false);
            return;
        }

        switch (inAppPurchaseData.getPurchaseState()) {
            case InAppPurchaseData.PurchaseState.PURCHASED:
                handlePurchasedData(inAppPurchaseData, result);
                break;
            case InAppPurchaseData.PurchaseState.PENDING:
            case InAppPurchaseData.PurchaseState.INITIALIZED:
                handlePendingPurchase(inAppPurchaseData, result);
                break;
            default:
                // Any other state fails with code 0 and the state in the message.
                notifyPurchaseFailed(MRGSBillingError.MRGSBillingError(0,
                                "proceedPurchase state: " + inAppPurchaseData.getPurchaseState()),
                        getProductInfo(inAppPurchaseData.getProductId()), false);
        }
    }

    private void handlePurchasedData(InAppPurchaseData inAppPurchaseData, PurchaseResultInfo result) {
        MRGSLog.function();
        String productId = inAppPurchaseData.getProductId();
        final Optional<HuaweiProductInfo> item = findProductInfo(productId);

        if (item.isPresent()) {
            // Order ID, raw data and token are written onto the shared loaded product, so anyone
            // holding that product sees the latest purchase.
            HuaweiProductInfo product = item.get();
            product.transactionId = inAppPurchaseData.getOrderID();
            product.rawPurchaseInfo = result.getInAppPurchaseData();
            product.purchaseToken = inAppPurchaseData.getPurchaseToken();

            String purchaseData = result.getInAppPurchaseData();
            String dataSignature = result.getInAppDataSignature();
            String payload = payloadStorage.getPayload(productId).orElse("");
            logPurchaseData(purchaseData, dataSignature, payload);

            final BankTransaction transaction = new BankTransaction();
            transaction.setTransactionId(inAppPurchaseData.getOrderID());
            transaction.setRawPurchaseResult(purchaseData);
            transaction.setSignature(dataSignature);
            transaction.setOriginalPurchaseTime(inAppPurchaseData.getPurchaseTime());

            final Optional<MRGSBillingEntities.MRGSBankPurchaseResult> purchaseResult = Optional.of(new BankPurchaseResult(product.getSku(), product, transaction, payload));
            final String orderId = transaction.getTransactionId();
            final String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
            final StoredTransaction storedTransaction = transactionStorage.getTransaction(orderId, userId);
            // A transaction stored by the acknowledge path for this order and user is replayed:
            // its validation is merged and success is reported, with no receipt sent.
            if (storedTransaction != null) {
                final ValidationResultV2 validationResult = new ValidationResultV2(storedTransaction);
                BillingUtils.mergeTransactionData(transaction, validationResult);
                notifyPurchaseSuccess(purchaseResult);
                return;
            }
            // Overwritten by each purchase that awaits validation; buildPurchaseResult uses it
            // only when its order ID matches the settled purchase.
            pendingPurchaseResult = purchaseResult;
            sendPurchaseReceipt(inAppPurchaseData, result, product, payload);
        } else {
            // getProductInfo returns null here because the SKU was just found missing.
            notifyPurchaseFailed(
                    MRGSBillingError.MRGSBillingError(3, "[MRGS] purchaseComplete. Ошибка при покупке item is null"),
                    getProductInfo(productId),
                    false);
        }
    }

    /**
     * Receipt body is a JSON map of signature and data, queued in the transfer manager's buffer.
     * The server's answer arrives through requestSuccess or requestFail.
     */
    private void sendPurchaseReceipt(InAppPurchaseData inAppPurchaseData, PurchaseResultInfo result, HuaweiProductInfo product, String payload) {
        // While a receipt for this SKU is unanswered, another one is not sent; the reply to the
        // first decides what is reported for that SKU.
        if (pendingSkus.contains(inAppPurchaseData.getProductId())) {
            return;
        }

        String purchaseDataStr = MRGSJson.stringWithMap(new MRGSMap()
                .addObject("signature", result.getInAppDataSignature())
                .addObject("data", result.getInAppPurchaseData()));

        final long price = product.getPriceInfo().getMicrosPrice();
        final String currencyCode = product.getPriceInfo().getCurrency();

        final MRGSRequest.BankCheckReceipt params2Send = new MRGSRequest.BankCheckReceipt(false);
        // Micros are converted to units when both price and currency are present: 990000 micros
        // become 0.99. Otherwise the product's own price field is used.
        if (price > 0 && !MRGSStringUtils.isEmpty(currencyCode)) {
            params2Send.setPrice(price * 0.000001, currencyCode);
        } else {
            params2Send.setPrice(product.price);
        }
        params2Send.setProductDescription(product.description)
            .setProductTitle(product.title)
            .setProductSku(product.sku)
            .setTransactionReceipt(purchaseDataStr)
            .setTransactionId(inAppPurchaseData.getOrderID())
            .setDeveloperPayload(payload)
            .setBilling("huawei");

        final IsEnvReadyResult envReady = envReadyResult;
        // The carrier ID comes from the last environment check and is added only when that check
        // stored a non-empty one.
        if (envReady != null && MRGSStringUtils.isNotEmpty(envReady.getCarrierId())) {
            params2Send.setCarrierId(envReady.getCarrierId());
        }

        // For consumables the receipt is attributed to the user recorded with the payload for this
        // SKU, falling back to the current user and then "". Other types use the current user.
        if (product.type.equals("cons")) {
            String userId = payloadStorage.retrieveUserFromPayload(product.getSku()).orElse(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
            params2Send.setUserId(userId);
        } else {
            String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
            params2Send.setUserId(userId);
        }

        params2Send.setProductType(product.type);
        params2Send.setHuaweiPurchaseInfo(product.sku, inAppPurchaseData.getOrderID(), product.type, price, product.getCurrency());

        MRGSLog.d("billing params2Send = " + params2Send.build());

        // The SKU is marked pending only after the params are built, just before they are queued.
        pendingSkus.add(product.getSku());
        MRGSTransferManager.addToSendingBuffer(params2Send);
        MRGSLog.d("Product info was send");
    }

    private void logPurchaseData(String purchaseData, String dataSignature, String payload) {
        MRGSLog.d("purchaseData = " + purchaseData);
        MRGSLog.d("dataSignature = " + dataSignature);
        MRGSLog.d("payload = " + payload);
    }

    private void handlePendingPurchase(InAppPurchaseData inAppPurchaseData, PurchaseResultInfo result) {
        // The transaction carries only the order ID and signature. An unknown SKU is reported with
        // a bare BillingProduct, and the pending notification also counts down a running restore.
        final BankTransaction transaction = new BankTransaction();
        transaction.setTransactionId(inAppPurchaseData.getOrderID());
        transaction.setSignature(result.getInAppDataSignature());

        final String productId = inAppPurchaseData.getProductId();
        final Optional<HuaweiProductInfo> productOptional = findProductInfo(productId);
        final MRGSBillingProduct product = productOptional.isPresent() ? productOptional.get() : new BillingProduct(productId);
        final String payload = payloadStorage.getPayload(productId).orElse("");

        notifyPendingPurchase(new BankPurchaseResult(productId, product, transaction, payload));
    }

    private void handleProceedError(int resultCode, String errorMessage) {
        MRGSLog.function();
        MRGSLog.error("proceedPurchasesError: " + errorMessage);
        // The product is taken from the last purchase request because a failed result gives no
        // product ID here.
        final String productId = purchaseRequest.isPresent() ? purchaseRequest.get().getProductId() : "";
        final Optional<HuaweiProductInfo> productOptional = findProductInfo(productId);
        notifyPurchaseFailed(
                MRGSBillingError.HuaweiError(resultCode, errorMessage),
                productOptional.isPresent() ? productOptional.get() : null,
                false);
    }

    private void processPurchaseAsync(PurchaseResultInfo purchaseResultInfo) {
        MRGSLog.function();
        // Parsing and matching happen off the calling thread; delegate notifications are posted
        // back to the UI thread.
        ThreadUtils.invokeInBackground(() -> proceedPurchase(purchaseResultInfo));
    }

    private Optional<HuaweiProductInfo> findProductInfo(String sku) {
        MRGSLog.function();
        // A null or unloaded SKU yields an empty Optional, never a null.
        if (sku != null && productsBySku.containsKey(sku)) {
            final HuaweiProductInfo product = productsBySku.get(sku);
            MRGSLog.d("getProductInfoInternal item is: " + product);
            return Optional.ofNullable(product);
        }
        MRGSLog.d("getProductInfoInternal item is: null");
        return Optional.empty();
    }

    /*
        Handle cases of the purchase completes
     */
    private void notifyPurchaseSuccess(Optional<MRGSBillingEntities.MRGSBankPurchaseResult> result) {
        // An empty result delivers nothing and does not count down a running restore.
        if (!result.isPresent()) {
            return;
        }
        final MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult = result.get();

        // The delegate is called before the restore countdown, both on the UI thread.
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveSuccessfulPurchase(purchaseResult);
            }
            advanceRestoreQueue();
        });
    }

    private void notifyPurchaseFailed(MRGSError error, MRGSBillingProduct product, boolean revealed) {
        // Every call in this file passes revealed as false, so the error text is always sent to
        // the server through the pay log.
        MRGSLog.function(true);
        MRGSPayLog.log("requestFail",  "Answer from server " + error.getErrorText(), product);
        if (!revealed) {
            MRGSPayLog.instance().sendToServer(error.getErrorText());
        }

        // A null product yields an empty SKU, and the payload lookup then runs with a null key.
        String productId = product != null ? product.getSku() : "";
        MRGSBillingEntities.MRGSBankTransaction transaction = TransactionFactory.create(product);

        Optional<String> payload = payloadStorage.getPayload(product != null ? product.getSku() : null);

        notifyFailedPurchase(new BankPurchaseResult(productId, product, transaction, error, payload.orElse("")));
    }

    private void notifyUserCanceled() {
        MRGSLog.function();

        // The product is built bare from the requested SKU rather than taken from loaded products.
        MRGSBillingProduct product = purchaseRequest.isPresent() ? new BillingProduct(purchaseRequest.get().getProductId()) : null;
        String productId = product != null ? product.getSku() : "";
        MRGSError error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase");
        Optional<String> payloadOptional = purchaseRequest.isPresent() ? purchaseRequest.get().getDeveloperPayload() : Optional.of("");
        // Falls back to "" when there is no request or the request has no payload.
        payloadOptional = (payloadOptional == null || !payloadOptional.isPresent()) ? Optional.of("") : payloadOptional;

        notifyPurchaseCancelled(new BankPurchaseResult(productId, product, error, payloadOptional.get()));
    }

    private void notifyPurchaseCancelled(MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult) {
        // Unlike success, failure and pending notifications, a cancellation does not count down a
        // running restore.
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveCancelledPurchase(purchaseResult);
            }
        });
    }

    private void notifyFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveFailedPurchase(purchaseResult);
            }
            // A failure counts down a running restore just as a success does.
            advanceRestoreQueue();
        });
    }

    private void notifyPendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceivePendingPurchase(purchaseResult);
            }
            advanceRestoreQueue();
        });
    }

    // Service actions
    @Override
    public void startConnection() {
        // Same entry point as onStart; safe to call repeatedly because of the connected and
        // connecting guard.
        connectToService();
    }

    private void connectToService() {
        MRGSLog.d(TAG + " connectToService: connected=" + connected + " connecting=" + connecting);
        // Returns when already connected or while an attempt is in flight. Both callbacks clear
        // connecting, which allows a later retry after a failure.
        if (connected || connecting) {
            return;
        }

        connecting = true;
        iapClient.isEnvReady(true)
                .addOnSuccessListener(this::onEnvReadyResult)
                .addOnFailureListener(this::onBillingSetupFailed);
    }

    private void onEnvReadyResult(IsEnvReadyResult result) {
        connecting = false;
        // Only return code 0 counts as connected; the status is read only for the log, with -1 and
        // "unknown error" used when it is missing.
        connected = result.getReturnCode() == 0;
        envReadyResult = result;

        if (!connected) {
            Status status = result.getStatus();

            final int code = status != null ? status.getStatusCode() : -1;
            final String message = status != null ? status.getStatusMessage() : "unknown error";
            MRGSLog.d(TAG + String.format(" can not connect to billing service cause code=%d and message=%s ", code, message));
        } else {
            MRGSLog.d(TAG + " onBillingSetupFinished");
        }

        // Queued tasks run whatever the outcome, so each of them has to report its own failure
        // when the service is unavailable.
        runPendingTasks();
    }

    /**
     * Marks the service as unavailable and runs the queued tasks.
     */
    private void onBillingSetupFailed(Exception e) {
        MRGSLog.d(TAG + " onBillingSetupFailed");
        connecting = false;
        connected = false;
        if (e instanceof IapApiException) {
            Status status = ((IapApiException) e).getStatus();
            // The status code only changes the log text; connection state and the queued tasks are
            // handled the same way for every code.
            if (status.getStatusCode() == 60050) {
                MRGSLog.d(TAG + " connection failed, case: " + e);
            } else if (status.getStatusCode() == 60054) {
                MRGSLog.d(TAG + " connection failed, case: The current region does not support HUAWEI IAP.");
            } else {
                MRGSLog.d(TAG + " connection failed, case: " + e);
            }
        } else {
            MRGSLog.d(TAG + " connection failed, case: " + e);
        }
        runPendingTasks();
    }

    private void runWhenBillingReady(Runnable runnable) {
        // Queued work is always posted to the UI thread. If two calls come before connecting, both
        // are queued; the second call's connectToService returns early, and both run after the
        // first callback.
        if (isServiceAvailable()) {
            MRGSThreadUtil.runOnUiThread(runnable);
        } else {
            pendingTasks.add(runnable);
            connectToService();
        }
    }

    private boolean isServiceAvailable() {
        MRGSLog.d("isBillingAvailable: " + connected);
        return connected;
    }

    private void runPendingTasks() {
        // The queue is copied and then cleared, and the copy is posted to the UI thread in
        // insertion order.
        LinkedList<Runnable> current = new LinkedList<>(pendingTasks);
        pendingTasks.clear();
        while (!current.isEmpty()) {
            Runnable runnable = current.poll();
            MRGSThreadUtil.runOnUiThread(runnable);
        }
    }

    private void advanceRestoreQueue() {
        // Removes one entry per outcome, whatever its purchase. With three restored purchases, the
        // third reported outcome empties the queue, clears the flag and sends the
        // restore-completed notification.
        if (restoring) {
            restoredPurchases.poll();
            if (restoredPurchases.isEmpty()) {
                restoring = false;
                notifyRestoreCompleted();
            }
        }
    }

    @Override
    public String getBillingName() {
        // Matches the billing name set on receipts in sendPurchaseReceipt.
        return "huawei";
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        StartIapActivityReq req = new StartIapActivityReq();
        req.setType(StartIapActivityReq.TYPE_SUBSCRIBE_MANAGER_ACTIVITY);

        // Uses a client built from the given activity rather than the application-context client;
        // failures are only logged.
        Task<StartIapActivityResult> task = Iap.getIapClient(activity).startIapActivity(req);
        task.addOnSuccessListener(result -> launchStartActivity(activity, result))
                .addOnFailureListener(error -> MRGSLog.d("Huawei startIapActivity onFailure: " + error.getMessage()));
    }

    private static void launchStartActivity(Activity activity, StartIapActivityResult result) {
        // A null result is ignored, so the screen is not opened and no error is reported.
        if (result != null) {
            result.startActivity(activity);
        }
    }
}
