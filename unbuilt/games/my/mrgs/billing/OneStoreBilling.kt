/*
 * Adapts the store's in-app purchase client to the MRGSBilling contract: it connects to the store
 * service, loads product details into a cache, launches purchase flows, and carries each bought
 * item through server receipt validation and then consume or acknowledge before it tells the
 * delegate. Work that needs a live connection goes through runWhenConnected, which queues it until
 * onSetupFinished flushes the queue. A store purchase runs through onPurchasesUpdated,
 * proceedPurchase, completePurchase and sendReceiptToServer; the server answers through
 * requestSuccess or requestFail, and success re-queries the store and finishes in
 * updateUserInfoAndCacheIfNeeded. A restore fills purchaseQueue, and each success or failure
 * dispatch polls one entry until the queue is empty. Delegate callbacks are posted to the UI
 * thread.
 */
package games.my.mrgs.billing

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.gaa.sdk.auth.GaaSignInClient
import com.gaa.sdk.iap.AcknowledgeParams
import com.gaa.sdk.iap.ConsumeParams
import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.ProductDetailsParams
import com.gaa.sdk.iap.PurchaseClient
import com.gaa.sdk.iap.PurchaseClientStateListener
import com.gaa.sdk.iap.PurchaseData
import com.gaa.sdk.iap.PurchaseFlowParams
import com.gaa.sdk.iap.PurchasesUpdatedListener

import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.billing.MRGSBilling.MRGSBillingAvailableCallback
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult
import games.my.mrgs.billing.internal.BillingDiagnostic
import games.my.mrgs.billing.internal.Collector
import games.my.mrgs.billing.internal.MRGSPayLog
import games.my.mrgs.billing.internal.PayloadStorage
import games.my.mrgs.billing.internal.ProductInfo
import games.my.mrgs.billing.internal.PurchaseQuery
import games.my.mrgs.billing.internal.StoredTransaction
import games.my.mrgs.billing.internal.TransactionStorage
import games.my.mrgs.billing.internal.ValidationResultV2
import games.my.mrgs.billing.internal.utils.BillingUtils
import games.my.mrgs.internal.MRGSRequest
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.utils.MRGSJson
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.optional.Optional

import java.util.ArrayList
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class OneStoreBilling : MRGSBilling(),
    BillingListener, PurchasesUpdatedListener, BillingEventSink, OnPurchaseValidationListener, PurchaseClientStateListener {

    /**
     * UPDATE_RETRY_DELAY_MS is how long scheduleUpdateFlow waits before it launches the
     * update-or-install flow. NOT_LOGGED_IN_MESSAGE replaces the store's own text whenever a
     * purchase or product result carries response code 10.
     */
    companion object {
        private const val TAG = "OneStoreBilling"
        private const val UPDATE_RETRY_DELAY_MS = 2500L
        private const val NOT_LOGGED_IN_MESSAGE = "User is not logged in to the ONEstore. Please login to store!"

        /**
         * Each call builds a new instance with its own purchase client, queues and caches, so two
         * instances returned here share no billing state.
         */
        @JvmStatic
        fun getInstance(): OneStoreBilling = OneStoreBilling()
    }

    /**
     * These three flags gate connectToService: a new connection starts only when none is up, none
     * is in progress and no service update is pending. They are volatile because the connect
     * executor, store callbacks and the UI thread all write them.
     */
    @Volatile private var isConnected=false
    @Volatile private var isConnecting=false
    @Volatile private var isUpdatingService=false
    /**
     * isRestoring stays true from restoreTransaction until the purchase queue drains, or the
     * owned-purchase query fails or returns nothing. While it is set, a second restore request is
     * refused.
     */
    @Volatile private var isRestoring=false

    private var autoRestoreEnabled=false
    /**
     * A single-thread executor runs each startConnection call off the caller's thread, one at a
     * time.
     */
    private val connectExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Holds work deferred by runWhenConnected until the next onSetupFinished flushes it.
     */
    private val pendingRunnables: ConcurrentLinkedQueue<Runnable> = ConcurrentLinkedQueue()
    /**
     * Holds the owned purchases of the running restore; advanceRestoreQueue removes one per
     * dispatched success or failure.
     */
    private val purchaseQueue: ConcurrentLinkedQueue<PurchaseData> = ConcurrentLinkedQueue()
    /**
     * Keyed by sku and filled only by requestProductsInfo, so buying, restoring and completing a
     * purchase all fail for a product that was never loaded.
     */
    private val productCache: ConcurrentHashMap<String, ProductInfo> = ConcurrentHashMap()
    private val payloadStorage=PayloadStorage()
    /**
     * The storage gets server time through the currentServerTime function reference.
     */
    private val transactionStorage=TransactionStorage(::currentServerTime)
    /**
     * Skus whose receipts were queued for server validation and have no answer yet.
     * sendReceiptToServer skips a sku listed here, so the same purchase is not sent twice;
     * requestSuccess and requestFail remove the sku, or clear the whole list when it can't be
     * matched.
     */
    private val pendingSkus: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val purchaseClient: PurchaseClient
    private var delegate: Optional<MRGSBillingDelegate> = Optional.empty()
    private val signInClient: GaaSignInClient
    /**
     * The last request given to startPurchase. It names the product when a store callback or a
     * server failure carries no sku, and when the user cancels.
     */
    private var currentPurchaseRequest: Optional<MRGSBankPurchaseRequest> = Optional.empty()
    /**
     * Filled by queryStoreInfo after a successful setup or sign-in and sent as marketCode in every
     * receipt; until then it stays empty.
     */
    private var storeCode = ""

    /**
     * The client is built with this object as its purchases listener, so every purchase-flow
     * result arrives in onPurchasesUpdated.
     */
    init {
        MRGSLog.d("OneStoreBilling init")
        val context = MRGService.getAppContext()
        purchaseClient = PurchaseClient.newBuilder(context).setListener(this).build()
        signInClient = GaaSignInClient.getClient(context)
    }

    override fun startConnection() =
        connectToService()

    override fun requestProductsInfo(productsRequest: MRGSBankProductsRequest) {
        MRGSLog.function()
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).loadProducts()
        // An empty request fails at once with error code 3, without connecting to the store.
        if (productsRequest.isEmpty()) {
            val response =
                BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products"))
            notifyProductsError(response)
        } else {
            // Each returned product is cached before the delegate hears of the load, so a buyItem
            // or restore started from that callback already finds it.
            runWhenConnected {
                ProductDetailsCollector(purchaseClient, productsRequest).collect(object : Collector.ResultCallback {
                    override fun onSuccess(products: List<ProductInfo>) {
                        products.forEach { cacheProductInfo(it) }
                        notifyProductsLoaded(BankProductsResponse.newInstance(productsRequest, products))
                    }

                    override fun onFailed(error: MRGSError) {
                        notifyProductsError(BankProductsResponse.newInstance(error))
                    }
                })
            }
        }
    }

    override fun restoreTransaction() {
        MRGSLog.function()
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).restoreTransactions()
        // Checks run in this order: the billing must be ready, the cache must hold products to
        // match owned purchases against, and no restore may be running.
        when {
            !isBillingReady() -> MRGSLog.d("OneStoreBilling is not available!")
            productCache.isEmpty() -> MRGSLog.d("restoreTransaction called but products list is empty")
            isRestoring -> MRGSLog.d("restoreTransaction is already running")
            else -> {
                // The flag is set before the query is queued, so a second call arriving while the
                // runnable waits for a connection is refused.
                isRestoring = true
                runWhenConnected { MRGSThreadUtil.invokeInBackground { queryOwnedPurchases(this) } }
            }
        }
    }

    override fun autoRestoreTransactions(autoRestore: Boolean) {
        MRGSLog.d("OneStoreBilling autoRestoreTransactions is ${if (autoRestore) "enabled" else "disabled"}")
        autoRestoreEnabled = autoRestore
    }

    /**
     * Every buyItem overload ends here; a null request is reported as a failure with no product
     * attached.
     */
    override fun buyItem(request: MRGSBankPurchaseRequest?) {
        if (request == null) {
            val error =
                MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null")
            reportPurchaseError(error, null)
        } else {
            startPurchase(request)
        }
    }

    /**
     * A bare product identifier is bought with an empty developer payload.
     */
    override fun buyItem(productIdentifier: String?) =
        buyItem(productIdentifier, "")

    override fun buyItem(productIdentifier: String?, payload: String?) {
        MRGSLog.function()
        if (productIdentifier == null) {
            val error = MRGSBillingError.MRGSBillingError(3, "Sku can not be null")
            reportPurchaseError(error, null)
        } else {
            buyItem(MRGSBankPurchaseRequest(productIdentifier, payload))
        }
    }

    override fun redeemPromoCode(s: String?) {
        MRGSLog.function()
        MRGSLog.d("OneStoreBilling Not supported")
    }

    override fun openSubscriptionManager(activity: Activity) {
        MRGSLog.function()
        purchaseClient.launchManageSubscription(activity, null)
    }

    override fun setDelegate(billingDelegate: MRGSBillingDelegate?) {
        MRGSLog.function()
        delegate = Optional.ofNullable(billingDelegate)
    }

    /**
     * Returns a copy of the cached values, so later loads don't change a list the caller already
     * holds.
     */
    override fun getLoadedProducts(): List<MRGSBillingProduct> {
        MRGSLog.function()
        return ArrayList(productCache.values)
    }

    override fun getProductInfo(productIdentifier: String?): ProductInfo? =
        findProductInfo(productIdentifier).orElse(null)

    override fun getBillingName(): String =
        "onestore"

    override fun isBillingAvailable(context: Context?): Boolean =
        isBillingReady()

    /**
     * The context is not used; the callback is answered synchronously from the current connection
     * state.
     */
    override fun isBillingAvailable(context: Context, callback: MRGSBillingAvailableCallback?) {
        callback?.onAvailable(isBillingReady())
    }

    /**
     * Called when the server has validated a receipt. For a sku missing from the cache, the whole
     * pending list is cleared and a failure reported; otherwise only that sku leaves the list and
     * the store is queried again to find the purchase to consume or acknowledge.
     */
    override fun requestSuccess(validationResult: ValidationResultV2, originalParams: MRGSMap) {
        MRGSLog.d("OneStoreBilling requestSuccess answer: ${validationResult.message}")
        val productId = validationResult.productId
        val productInfo = findProductInfo(productId).orElse(null)
        if (productInfo == null) {
            val error = MRGSBillingError.MRGSBillingError(3, "Unknown sku: $productId")
            pendingSkus.clear()
            reportPurchaseError(error, BillingProduct(productId))
        } else {
            pendingSkus.remove(productId)
            queryPurchasesInBackground(productInfo, validationResult)
        }
    }

    override fun requestFail(code: Int, errorMessage: String?, productId: String?, originalParams: MRGSMap?) {
        // With no sku from the server, the current purchase request's sku is used; if neither
        // exists the lookup below gets an empty string and finds nothing.
        val sku = productId
            ?: if (currentPurchaseRequest.isPresent) currentPurchaseRequest.get().productId else null
        val productInfoOptional = findProductInfo(sku ?: "")
        // A known product removes just its own sku from pendingSkus; an unknown one clears them
        // all, since no entry can be matched.
        if (productInfoOptional.isPresent)
            pendingSkus.remove(productInfoOptional.get().sku)
        else
            pendingSkus.clear()
        val product = if (productInfoOptional.isPresent) productInfoOptional.get() else null
        val error = MRGSBillingError.MRGSBillingError(code, errorMessage)
        reportPurchaseError(error, product)
    }

    /**
     * Success processes every returned purchase in the background; response code 1 is reported as
     * a cancel; any other code becomes one failure per returned purchase, or a single failure for
     * the current request when the list is null.
     */
    override fun onPurchasesUpdated(result: IapResult, purchases: List<PurchaseData>?) {
        when {
            result.isSuccess -> {
                BillingMetrics.logPurchasedEvent()
                purchases?.let(::proceedPurchases)
            }
            result.responseCode == 1 -> {
                BillingMetrics.logCanceledEvent()
                notifyPurchaseCanceled()
            }
            else -> {
                BillingMetrics.logFailedEvent()
                var message = result.message
                if (result.responseCode == 10) {
                    message = NOT_LOGGED_IN_MESSAGE
                }
                reportPurchasesError(Optional.ofNullable(purchases), result.responseCode, message)
            }
        }
    }

    /**
     * Clears isConnecting and sets isConnected only on success. Code 0 fetches the store code;
     * code 10 starts the sign-in flow on the UI thread with the current activity; code 11 marks a
     * service update so connectToService won't reconnect until the update flow ends. Queued work
     * is flushed after every result, not only success.
     */
    override fun onSetupFinished(result: IapResult) {
        isConnecting = false
        isConnected = result.isSuccess
        when (result.responseCode) {
            0 -> {
                MRGSLog.d("OneStoreBilling onBillingSetupFinished")
                queryStoreInfo()
            }
            10 -> {
                MRGSLog.d("OneStoreBilling start user sign in.")
                val activity = MRGService.getInstance().currentActivity
                if (activity != null) {
                    MRGSThreadUtil.runOnUiThread {
                        launchSignIn(activity)
                    }
                } else {
                    MRGSLog.d("Current activity is null can't launch sign in flow!")
                }
            }
            11 -> {
                isUpdatingService = true
                scheduleUpdateFlow()
            }
            else -> MRGSLog.d("OneStoreBilling can not connect to billing service, responseCode: ${result.responseCode}, message: ${result.message}")
        }
        flushPendingRunnables()
    }

    /**
     * Resetting both flags lets the next runWhenConnected or onStart start a fresh connection.
     */
    override fun onServiceDisconnected() {
        MRGSLog.d("OneStoreBilling onBillingServiceDisconnected")
        isConnecting = false
        isConnected = false
    }

    private fun connectToService() {
        MRGSLog.d("OneStoreBilling connectToService: connected=$isConnected connecting=$isConnecting updatingService=$isUpdatingService")
        // isConnecting is set before the executor runs, so a second call in between sees it and
        // doesn't start another connection; onSetupFinished or onServiceDisconnected clears it.
        if (!isConnected && !isConnecting && !isUpdatingService) {
            isConnecting = true
            MRGSLog.d("OneStoreBilling startConnection")
            connectExecutor.execute { purchaseClient.startConnection(this) }
        }
    }

    /**
     * A successful sign-in only fetches the store code; it does not start a new connection.
     */
    private fun launchSignIn(activity: Activity) =
        signInClient.launchSignInFlow(activity) { result ->
            if (result.isSuccessful) {
                queryStoreInfo()
            } else {
                MRGSLog.d("OneStoreBilling user not logged in in ONEstore!")
            }
        }

    /**
     * The activity is taken now, and the flow is posted to the main looper after
     * UPDATE_RETRY_DELAY_MS. Its callback clears isUpdatingService either way; success reconnects,
     * and failure ends the client connection.
     */
    private fun scheduleUpdateFlow() {
        val currentActivity = MRGService.getInstance().currentActivity
        Handler(Looper.getMainLooper()).postDelayed({
            MRGSLog.d("OneStoreBilling launch update or install oneStore services.")
            purchaseClient.launchUpdateOrInstallFlow(currentActivity) { result ->
                isUpdatingService = false
                if (result.isSuccess) {
                    MRGSLog.d("OneStoreBilling updating success.")
                    connectToService()
                } else {
                    MRGSLog.d("OneStoreBilling can not update or install oneStore services, responseCode: ${result.responseCode}, message: ${result.message}")
                    purchaseClient.endConnection()
                }
            }
        }, UPDATE_RETRY_DELAY_MS)
    }

    /**
     * Readiness needs both this object's connected flag and the client's own isReady.
     */
    private fun isBillingReady(): Boolean {
        MRGSLog.d("isBillingAvailable: ${isConnected && purchaseClient.isReady}")
        return isConnected && purchaseClient.isReady
    }

    /**
     * On failure storeCode keeps whatever value it had before, empty if it was never set.
     */
    private fun queryStoreInfo() =
        purchaseClient.getStoreInfoAsync { result, code ->
            if (result.isSuccess) {
                MRGSLog.d("OneStoreBilling store code: $code")
                storeCode = code
            } else {
                MRGSLog.d("OneStoreBilling can't get store code, responseCode: ${result.responseCode}, ${result.message}")
            }
        }

    /**
     * When ready, the runnable is posted to the UI thread right away; otherwise it waits in
     * pendingRunnables and a connection is started so onSetupFinished will flush it.
     */
    private fun runWhenConnected(runnable: Runnable) {
        if (isBillingReady()) {
            MRGSThreadUtil.runOnUiThread(runnable)
        } else {
            pendingRunnables.add(runnable)
            connectToService()
        }
    }

    private fun flushPendingRunnables() {
        // The queue is copied and then cleared, so this pass runs only a snapshot; each runnable
        // is posted to the UI thread in its queued order.
        val queue = LinkedList(pendingRunnables)
        pendingRunnables.clear()
        while (!queue.isEmpty()) {
            MRGSThreadUtil.runOnUiThread(queue.poll())
        }
    }

    /**
     * Returns empty for a null or uncached identifier; requestFail passes an empty string when it
     * has no sku, which also lands here.
     */
    private fun findProductInfo(productIdentifier: String?): Optional<ProductInfo> {
        MRGSLog.function()
        return if (productIdentifier != null && productCache.containsKey(productIdentifier)) {
            val item = productCache[productIdentifier]
            MRGSLog.d("getProductInfoInternal item is: $item")
            Optional.ofNullable(item)
        } else {
            MRGSLog.d("getProductInfoInternal item is null")
            Optional.empty()
        }
    }

    private fun notifyProductsLoaded(productsResponse: MRGSBankProductsResponse) =
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent) {
                delegate.get().onReceiveProductsResponse(productsResponse)
            }
            // With auto-restore on, a restore starts right after products load, when the cache it
            // requires has just been filled.
            if (autoRestoreEnabled) {
                restoreTransaction()
            }
        }

    private fun notifyProductsError(productsResponse: MRGSBankProductsResponse) =
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent) {
                delegate.get().onReceiveProductsError(productsResponse)
            }
        }

    private fun queryPurchasesInBackground(productInfo: ProductInfo, validationResult: ValidationResultV2) =
        MRGSThreadUtil.invokeInBackground {
            // A cached type of "subs" queries subscriptions; every other type queries in-app
            // items.
            val productType = if (productInfo.type == "subs") "subscription" else "inapp"
            purchaseClient.queryPurchasesAsync(productType) { result, purchases ->
                if (result.isFailure) {
                    val responseCode = result.responseCode
                    val error = MRGSBillingError.OneStoreError(
                        responseCode,
                        "OneStoreBilling#consumePurchase failed, cause: storeCode - $responseCode message - ${result.message}"
                    )
                    reportPurchaseError(error, productInfo)
                } else {
                    // The first store purchase whose productId equals the validated sku is taken;
                    // none found is reported as error code 1.
                    val purchase = purchases.firstOrNull { it.productId == productInfo.sku }
                    if (purchase == null) {
                        val error = MRGSBillingError.MRGSBillingError(
                            1,
                            "OneStoreBilling#consumePurchase failed, cause: couldn't find purchase for: ${productInfo.sku}"
                        )
                        reportPurchaseError(error, productInfo)
                    } else {
                        updateUserInfoAndCacheIfNeeded(productInfo, purchase, validationResult)
                    }
                }
            }
        }

    /**
     * Clears the queue and asks the store for owned purchases of every type. A failed query ends
     * the restore with only a log line; an empty result ends it with the restore-completed
     * callback; otherwise every owned purchase is queued and processed, and the dispatches drain
     * the queue.
     */
    private fun queryOwnedPurchases(billing: OneStoreBilling) {
        billing.purchaseQueue.clear()
        PurchaseQuery.query(
            billing.purchaseClient,
            "all"
        ) { result, purchases ->
            if (result.isFailure) {
                billing.isRestoring = false
                MRGSLog.d("OneStoreBilling restoreTransaction error, cause: ${result.message}")
            } else if (purchases.isEmpty()) {
                MRGSLog.d("restoreTransaction list is empty")
                billing.isRestoring = false
                billing.notifyRestoreCompleted()
            } else {
                billing.purchaseQueue.addAll(purchases)
                for (purchase in billing.purchaseQueue) {
                    billing.proceedPurchase(purchase)
                }
            }
        }
    }

    private fun proceedPurchases(purchaseList: List<PurchaseData>) {
        MRGSLog.function()
        // The list is copied before the background hop, so changes to the caller's list don't
        // reach the loop.
        val purchaseCopy = LinkedList(purchaseList)
        MRGSThreadUtil.invokeInBackground {
            for (purchase in purchaseCopy) {
                proceedPurchase(purchase)
            }
        }
    }

    private fun proceedPurchase(purchase: PurchaseData) {
        MRGSLog.function()
        // Only purchase state 0 goes on to completion; any other state is reported as a failure
        // with the cached product, or a bare product built from the sku.
        if (purchase.purchaseState == 0) {
            completePurchase(purchase)
        } else {
            val error = MRGSBillingError.OneStoreError(0, "proceedPurchase state: ${purchase.purchaseState}")
            val sku = purchase.productId
            val productInfo = getProductInfo(sku)
            val itemInfo: BillingProduct = productInfo ?: BillingProduct(sku)
            reportPurchaseError(error, itemInfo)
        }
    }

    private fun reportPurchasesError(
        purchaseList: Optional<List<PurchaseData>>?,
        errorCode: Int,
        message: String?
    ) {
        MRGSLog.function()
        MRGSLog.error("proceedPurchasesError: $message")
        // Each listed purchase gets its own failure; with no list, one failure is reported for the
        // current request's sku, or for an empty sku when there is none.
        if (purchaseList != null && purchaseList.isPresent) {
            val purchaseData = purchaseList.get()
            for (purchase in purchaseData) {
                val billingError = MRGSBillingError.OneStoreError(errorCode, message)
                val productInfoOptional = findProductInfo(purchase.productId)
                val itemInfo = if (productInfoOptional
                        .isPresent
                ) productInfoOptional.get() else BillingProduct(purchase.productId)
                reportPurchaseError(billingError, itemInfo)
            }
        } else {
            val sku = if (currentPurchaseRequest.isPresent) currentPurchaseRequest.get().productId else ""
            val productInfoOptional = findProductInfo(sku)
            val itemInfo: BillingProduct = if (productInfoOptional.isPresent) productInfoOptional.get() else BillingProduct(
                sku
            )
            val billingError = MRGSBillingError.OneStoreError(errorCode, message)
            reportPurchaseError(billingError, itemInfo)
        }
    }

    /**
     * A transaction already stored for this order id and the current user is reported as a success
     * straight from storage, with no server round trip; otherwise the receipt goes to the server.
     * An uncached product fails with code 3 and, since getProductInfo also returns null here, no
     * product attached.
     */
    private fun completePurchase(purchase: PurchaseData) {
        MRGSLog.function()
        val productId = purchase.productId
        val productInfoOptional = findProductInfo(productId)
        if (productInfoOptional.isPresent) {
            val productInfo = productInfoOptional.get()
            val description = productInfo.getDescription()
            // The payload saved by startPurchase for this sku, or an empty string when none was
            // saved.
            val developerPayload = payloadStorage.getPayload(productId).orElse("")
            val jsonPurchaseInfo = purchase.originalJson
            val signature = purchase.signature
            logPurchaseDetails(description, jsonPurchaseInfo, signature, developerPayload)

            val transactionId = purchase.orderId
            val playerId = MRGSUsers.getInstance().currentUserId
            val transaction = transactionStorage.findTransaction(transactionId, playerId)
            if (transaction != null) {
                val validationResult = ValidationResultV2(transaction)
                val purchaseResult = buildPurchaseResult(productInfo, purchase, validationResult)
                dispatchSuccessfulPurchase(purchaseResult)
            } else {
                sendReceiptToServer(purchase, productInfo, developerPayload)
            }
        } else {
            val error = MRGSBillingError.MRGSBillingError(
                3,
                "OneStoreBilling purchaseComplete failed, cause. Couldn't find product in cache."
            )
            reportPurchaseError(error, getProductInfo(productId))
        }
    }

    /**
     * Writes the receipt, signature, product description and payload to the debug log.
     */
    private fun logPurchaseDetails(description: String?, jsonPurchaseInfo: String?, signature: String?, developerPayload: String?) {
        MRGSLog.d("purchaseInfo = $jsonPurchaseInfo")
        MRGSLog.d("dataSignature = $signature")
        MRGSLog.d("productInfo = $description")
        MRGSLog.d("payload = $developerPayload")
    }

    private fun sendReceiptToServer(purchase: PurchaseData, productInfo: ProductInfo, developerPayload: String?) {
        // A sku still waiting for a server answer is skipped, so a second callback for the same
        // purchase doesn't send a second receipt.
        if (pendingSkus.contains(purchase.productId)) return

        // The receipt is a JSON object holding the store signature, the original purchase JSON and
        // the store code.
        val transactionReceipt = MRGSJson.stringWithMap(
            MRGSMap()
            .addObject("signature", purchase.signature)
            .addObject("data", purchase.originalJson)
            .addObject("marketCode", storeCode))
        val requestModel = MRGSRequest.BankCheckReceipt(false)
        val convertedMicros = productInfo.priceMicros.toLong()
        // Micros are turned into a real price when both a positive amount and a currency exist: a
        // priceMicros of 1990000 gives 1990000 × 0.000001 = 1.99. Otherwise the product's plain
        // price is sent.
        if (convertedMicros > 0 && productInfo.currency.isNotEmpty()) {
            val convertedRealPrice = convertedMicros * 0.000001
            requestModel.setPrice(convertedRealPrice, productInfo.currency)
        } else {
            requestModel.setPrice(productInfo.price)
        }
        requestModel
            .setProductTitle(productInfo.title)
            .setProductSku(productInfo.sku)
            .setTransactionReceipt(transactionReceipt)
            .setDeveloperPayload(developerPayload)
            .setTransactionId(purchase.orderId)
            .setQuantity(purchase.quantity)
            .setBilling("onestore")
            .setAnalyticsPriceMicros(productInfo.priceMicros)
            .setAnalyticsPriceCurrency(productInfo.currency)
        when {
            // For a "cons" product the user id comes from the payload storage for the sku, falling
            // back to the current user and then to an empty string; other types use the current
            // user directly.
            productInfo.type == "cons" ->
                requestModel.setUserId(payloadStorage
                    .retrieveUserFromPayload(productInfo.sku)
                    .orElse(MRGSUsers.getInstance().currentUserIdOptional.orElse("")))
            else ->
                requestModel.setUserId(MRGSUsers.getInstance().currentUserIdOptional.orElse(""))
        }

        requestModel.setProductType(productInfo.type)
        MRGSLog.d("billing params2Send = ${requestModel.build()}")
        // The sku is marked pending just before the request is buffered, so a repeat of this
        // purchase arriving before the server answers is dropped at the top of this method.
        pendingSkus.add(productInfo.sku)
        MRGSTransferManager.addToSendingBuffer(requestModel)
        MRGSLog.d("Product info was send")
    }

    /**
     * The request is recorded first, so every failure and any later cancel can name it. Checks run
     * in order: the sku must be cached, a user must be logged in, an activity must exist and the
     * payload must fit in 200 bytes; each failure is reported and stops the purchase.
     */
    private fun startPurchase(productRequest: MRGSBankPurchaseRequest) {
        currentPurchaseRequest = Optional.of(productRequest)
        val productIdentifier = productRequest.productId
        val productInfo = getProductInfo(productIdentifier)
        if (productInfo == null) {
            val error = MRGSBillingError.MRGSBillingError(
                3,
                "Invalid SKU: $productIdentifier"
            )
            val itemInfo = BillingProduct(productIdentifier)
            reportPurchaseError(error, itemInfo)
        } else {
            val userId = MRGSUsers.getInstance().currentUserIdOptional
            if (!userId.isPresent) {
                reportPurchaseError(MRGSBillingError.unknownUser(), productInfo)
                return
            }
            val activity = MRGService.getInstance().currentActivity
            if (activity == null) {
                val error =
                    MRGSBillingError.OneStoreError(1, "[MRGS] BuyItem: activity is null")
                reportPurchaseError(error, productInfo)
                return
            }
            val developerPayload = productRequest.developerPayload.orElse(null)
            // The limit counts bytes of the default UTF-8 encoding, not characters: 100 two-byte
            // characters make 200 bytes and pass, 101 make 202 and fail.
            if (developerPayload != null && developerPayload.toByteArray().size > 200) {
                val error = MRGSBillingError.MRGSBillingError(
                    1,
                    "[MRGS] BuyItem: developerPayload length exceeded (MAX 200)"
                )
                reportPurchaseError(error, productInfo)
                return
            }
            // The payload is stored per sku, so completePurchase and reportPurchaseError can read
            // it back after the store flow returns through onPurchasesUpdated.
            payloadStorage.putPayload(productInfo.sku, developerPayload)
            val purchaseFlowParams = PurchaseFlowParams.newBuilder()
                .setProductId(productInfo.sku)
                .setProductType(productInfo.typeName)
                .setQuantity(productRequest.quantity)
                .setDeveloperPayload(developerPayload)
                .setGameUserId(userId.get())
                .build()
            MRGSLog.d("OneStoreBilling launch purchase flow.")
            purchaseClient.launchPurchaseFlow(activity, purchaseFlowParams)
        }
    }

    private fun notifyPurchaseCanceled() {
        MRGSLog.function()
        val error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase")
        // The result starts with an empty sku and bare product; they are replaced from the current
        // request when one exists.
        val purchaseResult = BankPurchaseResult("", BillingProduct(""), error, null)
        if (currentPurchaseRequest.isPresent) {
            val productIdentifier = currentPurchaseRequest.get().productId
            purchaseResult.productIdentifier = productIdentifier
            purchaseResult.purchaseItem = getProductInfo(productIdentifier) ?: BillingProduct(productIdentifier)
            purchaseResult.developerPayload = currentPurchaseRequest.get().developerPayload.orElse(null)
        } else {
            MRGSLog.d("User canceled purchase, but currentPurchaseRequest not present")
        }
        dispatchCancelledPurchase(purchaseResult)
    }

    private fun notifyRestoreCompleted() =
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent) {
                delegate.get().onTransactionsRestoreCompleted()
            }
        }

    // While restoring, each handled purchase leaves the queue; an empty queue ends the restore.
    private fun advanceRestoreQueue() {
        if (isRestoring) {
            // Only the count matters here: the head is removed whichever purchase was handled.
            purchaseQueue.poll()
            if (purchaseQueue.isEmpty()) {
                isRestoring = false
                notifyRestoreCompleted()
            }
        }
    }

    /**
     * Every failure is written to the pay log and its text is sent to the server before the
     * delegate is told. The result carries a transaction built from the item and the payload
     * stored for its sku, or an empty string.
     */
    private fun reportPurchaseError(billingError: MRGSError, itemInfo: MRGSBillingProduct?) {
        MRGSLog.function(true)
        MRGSPayLog.log("requestFail", "Answer from server ${billingError.errorText}", itemInfo)
        MRGSPayLog.instance().sendToServer(billingError.errorText)
        val productIdentifier = itemInfo?.sku ?: ""
        val transaction = TransactionFactory.createTransaction(itemInfo)
        val payload = payloadStorage.getPayload(itemInfo?.sku)

        dispatchFailedPurchase(
            BankPurchaseResult(
                productIdentifier,
                itemInfo,
                transaction,
                billingError,
                payload.orElse("")
            )
        )
    }

    /**
     * The store's fields are filled first, then the server validation data, when given, is merged
     * over them.
     */
    private fun buildPurchaseResult(itemInfo: MRGSBillingProduct, purchaseData: PurchaseData, validationResult: ValidationResultV2? = null): BankPurchaseResult {
        val transaction = BankTransaction().apply {
            transactionId = purchaseData.orderId
            rawPurchaseResult = purchaseData.originalJson
            signature = purchaseData.signature
            quantity = purchaseData.quantity
            originalPurchaseTime = purchaseData.purchaseTime

            validationResult?.let { BillingUtils.mergeTransactionData(this, it) }
        }

        return BankPurchaseResult(itemInfo, transaction, purchaseData.developerPayload)
    }

    /**
     * Success and failure dispatches both advance the restore queue; the cancel dispatch below
     * does not.
     */
    private fun dispatchSuccessfulPurchase(purchaseResult: MRGSBankPurchaseResult) =
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent) {
                delegate.get().onReceiveSuccessfulPurchase(purchaseResult)
            }
            advanceRestoreQueue()
        }

    private fun dispatchFailedPurchase(purchaseResult: MRGSBankPurchaseResult) =
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent) {
                delegate.get().onReceiveFailedPurchase(purchaseResult)
            }
            advanceRestoreQueue()
        }

    private fun dispatchCancelledPurchase(purchaseResult: MRGSBankPurchaseResult) =
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent) {
                delegate.get().onReceiveCancelledPurchase(purchaseResult)
            }
        }

    /**
     * A later load of the same sku replaces the cached entry.
     */
    private fun cacheProductInfo(itemInfo: ProductInfo) {
        MRGSLog.function()
        MRGSLog.d("add item sku: ${itemInfo.sku}; item: $itemInfo")
        productCache[itemInfo.sku] = itemInfo
        MRGSLog.d("size: ${productCache.size}")
    }

    /**
     * A "cons" product is consumed, and success is reported only if consumption succeeds. Any
     * other type is acknowledged unless already acknowledged; the stored transaction is removed
     * only once it is acknowledged, and a failed acknowledge is reported with the store's code and
     * message.
     */
    private fun updateUserInfoAndCacheIfNeeded(itemInfo: ProductInfo, purchaseData: PurchaseData, validationResult: ValidationResultV2) {
        if (itemInfo.type == "cons") {
            purchaseClient.consumeAsync(
                ConsumeParams.newBuilder().setPurchaseData(purchaseData).build()
            ) { result, _ ->
                if (result.isSuccess) {
                    dispatchSuccessfulPurchase(buildPurchaseResult(itemInfo, purchaseData, validationResult))
                } else {
                    reportPurchaseError(MRGSBillingError.OneStoreError(result.responseCode, result.message), itemInfo)
                }
            }
        } else {
            // The stored transaction is keyed by order id, or an empty string, and the current
            // user, with the server's validated JSON as its body.
            val transactionId = purchaseData.orderId ?: ""
            val userId = MRGSUsers.getInstance().currentUserIdOptional.orElse("")
            val rawPurchaseResult = validationResult.originalJson
            val storedTransaction = StoredTransaction(transactionId, userId, rawPurchaseResult)

            if (purchaseData.isAcknowledged) {
                transactionStorage.removeTransaction(storedTransaction)
                dispatchSuccessfulPurchase(buildPurchaseResult(itemInfo, purchaseData, validationResult))
            } else {
                purchaseClient.acknowledgeAsync(
                    AcknowledgeParams.newBuilder().setPurchaseData(purchaseData).build()
                ) { result, _ ->
                    if (result.isSuccess) {
                        transactionStorage.removeTransaction(storedTransaction)
                        dispatchSuccessfulPurchase(buildPurchaseResult(itemInfo, purchaseData, validationResult))
                    } else {
                        reportPurchaseError(MRGSBillingError.OneStoreError(result.responseCode, result.message), itemInfo)
                    }
                }
            }
        }
    }

    /**
     * Supplies the service's server time to the transaction storage as a Long.
     */
    private fun currentServerTime(): Long =
        MRGService.getInstance().serverTime.toLong()

    /**
     * Reconnects on start; connectToService ignores the call while connected, connecting or
     * updating.
     */
    override fun onStart() {
        MRGSLog.function()
        connectToService()
    }

    /**
     * Queries details for every requested sku in one call with product type "all", then wraps each
     * returned detail with the type given for it in the request. Store code 10 fails with the
     * not-logged-in message; any other failure is reported as code 1 with the store's message.
     */
    private class ProductDetailsCollector(
        val billingClient: PurchaseClient,
        request: MRGSBankProductsRequest
    ) : Collector {
        private val products = ArrayList<ProductInfo>(request.items.size)
        /**
         * Each request item is a sku and type pair; when a sku repeats, associate keeps the type
         * from its last pair.
         */
        private val productTypes: Map<String, String> = request.items.associate { it.first to it.second }

        override fun collect(callback: Collector.ResultCallback) {
            val params = ProductDetailsParams.newBuilder()
                .setProductIdList(productTypes.keys.toList())
                .setProductType("all")
                .build()
            billingClient.queryProductDetailsAsync(params) { result, details ->
                if (result.isSuccess) {
                    for (detail in details) {
                        products.add(ProductInfo(detail, productTypes[detail.productId]!!))
                    }
                    callback.onSuccess(products)
                } else {
                    MRGSLog.d("Can't get product details from store: ${result.responseCode} - ${result.message}")
                    callback.onFailed(
                        if (result.responseCode == 10)
                            MRGSBillingError.OneStoreError(result.responseCode, NOT_LOGGED_IN_MESSAGE)
                        else
                            MRGSBillingError.OneStoreError(1, result.message)
                    )
                }
            }
        }
    }
}
