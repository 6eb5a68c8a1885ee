/*
 * Collects purchase receipts pushed by a billing client, sends the ones not yet handled for server
 * validation, and reports validated ones to CoreDispatcher. The listener set in init sends each
 * batch to onReceiptsUpdated. prepareReceipts, under the mutex, drops receipts already validated
 * or already cached, saves new ones as unsent and claims their tokens in processingTokens. The
 * network call then runs without the lock. Results come back under the lock to dispatch purchases,
 * record validated ids and clear them from unsent storage. The storage and processingTokens are
 * shared state guarded by the mutex, and create builds an instance only for Android.
 */
package games.my.mrgs.internal.payautotracker

import android.content.Context
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.internal.MRGSDefine
import games.my.mrgs.internal.MRGSHost
import games.my.mrgs.internal.bus.CoreDispatcher
import games.my.mrgs.internal.bus.data.ValidatedPurchase
import games.my.mrgs.internal.payautotracker.google.GoogleApi
import games.my.mrgs.internal.payautotracker.google.GoogleBillingAdapter
import games.my.mrgs.internal.payautotracker.google.GoogleStorage
import games.my.mrgs.utils.MRGSFileManager
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.File

class InAppPurchaseTracker private constructor(
    private val scope: CoroutineScope,
    internal val billingClient: BillingClientAdapter,
    private val storage: Storage,
    internal val api: Api
) {

    /**
     * Held while reading or writing storage and processingTokens, but not during validation, so
     * another batch can be prepared while one is waiting on the network.
     */
    private val mutex = Mutex()
    /**
     * Purchase tokens that are in flight, so a token is not sent twice when the listener fires
     * again before validation returns; added in prepareReceipts and removed only in
     * onReceiptsUpdated.
     */
    private val processingTokens = mutableSetOf<String>()

    private fun onReceiptsUpdated(receipts: List<Receipt>) {
        scope.launch {
            val toProcess = prepareReceipts(receipts)
            if (toProcess.isEmpty()) return@launch

            // The result map is keyed by purchase token, and a receipt counts as validated only if
            // its token is a key.
            val validatedPurchases = supervisorScope {
                api.validatedResults(toProcess)
            }

            // Lock all processing to avoid concurrent modification
            mutex.withLock {
                val validatedPurchaseIds = mutableSetOf<String>()
                val processedReceipts = mutableListOf<Receipt>()

                val validatedResults = validatedPurchases.keys
                for (receipt in toProcess) {
                    val purchaseToken = receipt.purchaseToken
                    // Released before the check, so a receipt the API did not validate stays in
                    // unsent storage and is sent again with the next update.
                    processingTokens.remove(purchaseToken) // Single source of collaterals cleanup
                    if (validatedResults.contains(purchaseToken)) {
                        try {
                            val orderId = receipt.orderId()
                            // A validated receipt without an orderId is not dispatched, but it is
                            // still recorded as validated and dropped from unsent storage.
                            if (!orderId.isNullOrEmpty()) {
                                val purchase = ValidatedPurchase(
                                    billingClient.paymentSource,
                                    orderId,
                                    requireNotNull(validatedPurchases[purchaseToken]).toString()
                                )
                                CoreDispatcher.dispatchValidatedPurchase(purchase)
                            }
                            validatedPurchaseIds.add(receipt.id)
                            processedReceipts.add(receipt)
                        } catch (error: Throwable) {
                            MRGSLog.error(
                                "MRGSInAppPurchaseTracker couldn't consume receipt cause: $receipt, error: ",
                                error
                            )
                        }
                    }
                }
                // Runs once per batch, and either collection may be empty.
                storage.addValidatedReceiptIds(validatedPurchaseIds)
                storage.removeUnsentReceipts(processedReceipts)
            }
        }
    }

    /**
     * Returns the new receipts plus every stored unsent one, minus tokens already in flight; file
     * work runs on Dispatchers.IO.
     */
    private suspend fun prepareReceipts(receipts: List<Receipt>) = withContext(Dispatchers.IO) {
        return@withContext mutex.withLock {
            val alreadyValidatedIds = storage.readValidatedReceiptIds()
            val unsentReceipts = storage.readUnsentReceipts()
            val unsentPurchaseTokens = unsentReceipts.asSequence()
                .map { it.purchaseToken }
                .toHashSet()
            val newReceipts = receipts.filter {
                // A subscription without an orderId is dropped before caching, so it is never
                // stored or validated.
                if (it.productType == ProductType.SUBS && it.orderId().isNullOrEmpty()) {
                    return@filter false
                }
                try {
                    val receiptId = it.id
                    val purchaseToken = it.purchaseToken
                    return@filter when {
                        // Skip previously validated receipts.
                        alreadyValidatedIds.contains(receiptId) -> false
                        // Skip if we already have same cached purchase token
                        unsentPurchaseTokens.contains(purchaseToken) -> false
                        else -> true
                    }
                } catch (exception: Exception) {
                    MRGSLog.error("MRGSInAppPurchaseTracker#prepareReceipts failed, cause: ", exception)
                    return@filter false
                }
            }

            // Only new receipts are written; earlier unsent ones are already stored.
            if (newReceipts.isNotEmpty()) {
                storage.writeUnsentReceipts(newReceipts)
            }

            // Example: incoming A (new) and B (id already validated), with stored unsent C whose
            // token is in flight: A is stored, B is skipped, and the result is [A] because C is
            // filtered here.
            return@withContext (newReceipts + unsentReceipts).filter {
                if (processingTokens.contains(it.purchaseToken)) {
                    return@filter false
                }
                processingTokens.add(it.purchaseToken)
                return@filter true
            }
        }
    }

    fun startTracking() {
        MRGSLog.d("MRGSInAppPurchaseTracker#startTracking")
        billingClient.start()
    }

    fun stopTracking() {
        MRGSLog.d("MRGSInAppPurchaseTracker#stopTracking")
        billingClient.stop()
    }

    init {
        // The storage preparation is launched and not awaited.
        billingClient.setListener(::onReceiptsUpdated)
        // Start storage preparation right away
        scope.launch { storage.prepare() }
    }

    private companion object {

        @JvmStatic
        fun create(context: Context, projectId: String, host: MRGSHost, platform: MRGSPlatform): InAppPurchaseTracker? {
            return try {
                when (platform) {
                    MRGSPlatform.ANDROID -> {
                        // SupervisorJob keeps one failed launch from cancelling the other
                        // coroutines on this scope.
                        val scope = CoroutineScope(
                            SupervisorJob() +
                                Dispatchers.Default +
                                CoroutineName("MRGSInAppPurchaseTracker")
                        )
                        val baseDir = MRGSFileManager.getWritableAppPath(context)
                        val billingClient = GoogleBillingAdapter(context, scope)
                        // The storage directory is under the app's writable path, and the byte
                        // array comes from MRGSDefine.
                        val storage = GoogleStorage(File(baseDir, "purchase_autotracker/google"), MRGSDefine.show_encript_string(
                            MRGSDefine.ENCRIPT_BUFFER).toByteArray())
                        val api = GoogleApi(projectId, host)
                        InAppPurchaseTracker(scope, billingClient, storage, api)
                    }
                    else -> {
                        MRGSLog.d("MRGSInAppPurchaseTracker is not supported for $platform")
                        null
                    }
                }
            } catch (error: Throwable) {
                MRGSLog.error("Couldn't create MRGSInAppPurchaseTracker for $platform, cause: ", error)
                null
            }
        }
    }
}
