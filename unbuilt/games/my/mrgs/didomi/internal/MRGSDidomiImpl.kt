/*
 * Wraps the Didomi consent SDK singleton behind the MRGSDidomi API. `setup` stores the Application
 * and parameters, then `setupInternal` starts an optional init timeout and an optional country
 * check before calling `Didomi.initialize`, so both race against initialization. The first ready
 * event cancels whichever of the two jobs is pending. If either job fires while Didomi is still
 * not ready, it cancels the other one and reports a skip reason to `consentManager`, and on the UI
 * thread to the user listener. The two job fields are guarded by `synchronized(this)`, and most
 * query methods turn SDK exceptions into `null` or `false`.
 */
package games.my.mrgs.didomi.internal

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import androidx.fragment.app.FragmentActivity
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.didomi.MRGSDidomi
import games.my.mrgs.didomi.MRGSDidomiListener
import games.my.mrgs.didomi.internal.api.Api
import games.my.mrgs.didomi.internal.ui.ProxyNoticeActivity
import games.my.mrgs.didomi.internal.ui.ProxyPreferenceActivity
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.utils.MRGSThreadUtil
import io.didomi.sdk.Didomi
import io.didomi.sdk.DidomiInitializeParameters
import io.didomi.sdk.events.EventListener
import io.didomi.sdk.events.ReadyEvent
import io.didomi.sdk.functionalinterfaces.DidomiEventListener
import io.didomi.sdk.models.CurrentUserStatus
import io.didomi.sdk.models.UserStatus
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class MRGSDidomiImpl : MRGSDidomi() {

    companion object {

        private const val TAG = "MRGSDidomi"

    }

    /**
     * Adapter around the listener given to `setOnDidomiListener`, kept so it can be unregistered
     * from Didomi when replaced; it is `null` when no listener is set.
     */
    private var onDidomiListener: ThirdPartyLibraryInitializerAdapter? = null

    /**
     * `SupervisorJob` keeps one cancelled or failed job from cancelling the scope. Because of
     * `Dispatchers.Default`, `onInitTimeoutReached` and `onCheckCountryResult` run off the main
     * thread, which is why the listener callbacks are posted with `ThreadUtils.runOnUiThread`.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("MRGSDidomi"))

    private val didomi: Didomi = Didomi.getInstance()

    private val api: Api
    private val autoReInitializer: AutoReInitializer
    private val consentManager: ConsentManager
    private val eventLogger: EventLogger

    /**
     * Saved by `setup` so that `onReInitialize` can repeat `setupInternal` with the same
     * arguments; both fields stay `null` until the first `setup` call.
     */
    private var applicationContext: Application? = null
    private var initializeParams: DidomiInitializeParameters? = null

    // Init timeout
    private var initTimeout = 0
    private var initTimeoutJob: Job? = null

    // Check country before Didomi init
    private var checkCountryBeforeInit = false
    private var checkCountryJob: Job? = null

    init {
        val host = (MRGService.getInstance() as MRGServiceImpl).host
        api = Api(host)

        // `AutoReInitializer` is given `onReInitialize` as its callback for repeating
        // initialization.
        autoReInitializer = AutoReInitializer(didomi, ::onReInitialize)
        consentManager = ConsentManager(didomi)
        eventLogger = EventLogger(didomi)

        didomi.addEventListener(
            object : EventListener {
                // This makes the job cancellation below run only for the first ready event this
                // listener receives; later ready events skip it.
                val isReadyCalled = AtomicBoolean(false)

                override fun ready(event: ReadyEvent) {
                    if (isReadyCalled.compareAndSet(false, true)) {
                        // Uses the same lock as `runInitTimeout` and `checkCountry`, so a job
                        // cannot be launched between their `isReady` check and this cancellation.
                        synchronized(this@MRGSDidomiImpl) {
                            initTimeoutJob?.let {
                                it.cancel()
                                Log.d(TAG, "Init timeout canceled")
                                initTimeoutJob = null
                            }
                            checkCountryJob?.let {
                                it.cancel()
                                Log.d(TAG, "Country checking canceled")
                                checkCountryJob = null
                            }
                        }
                    }
                }
            }
        )
        didomi.addEventListener(autoReInitializer)
        didomi.addEventListener(eventLogger)
        didomi.addEventListener(consentManager)
        // This adapter wraps `consentManager`; it is separate from the user-listener adapter
        // created in `setOnDidomiListener`.
        didomi.addEventListener(ThirdPartyLibraryInitializerAdapter(didomi, consentManager))
    }

    @Deprecated(message = "Deprecated in Java")
    override fun getUserStatus(): UserStatus? {
        MRGSLog.function()
        return try {
            didomi.userStatus
        } catch (e: Exception) {
            MRGSLog.d("MRGSDidomi#getUserStatus failed, cause: $e")
            null
        }
    }

    override fun getCurrentUserStatus(): CurrentUserStatus? {
        MRGSLog.function()
        return try {
            didomi.currentUserStatus
        } catch (e: Exception) {
            MRGSLog.d("MRGSDidomi#getCurrentUserStatus failed, cause: $e")
            null
        }
    }

    override fun addEventListener(listener: DidomiEventListener) {
        MRGSLog.function()
        didomi.addEventListener(listener)
    }

    override fun enableFirebaseConsentSetting(isEnabled: Boolean) {
        consentManager.enableFirebaseConsentSetting(isEnabled)
    }

    override fun hasAcceptedAdvertising(): Boolean {
        MRGSLog.function()
        // `isConsentRequired` returns `false` when the SDK throws, so in that case this method
        // reports `true`.
        if (!isConsentRequired) {
            return true
        }

        return try {
            val userStatus = didomi.userStatus
            // Advertising consent is read from the `cookies` purpose in the user status; any
            // exception yields `false`.
            hasAcceptedPurpose(userStatus.purposes, "cookies")
        } catch (e: Exception) {
            MRGSLog.d("MRGSDidomi#hasAcceptedAdvertising failed, cause: $e")
            false
        }
    }

    override fun hasAcceptedAgreement(): Boolean {
        MRGSLog.function()
        return hasAcceptedAgreement(didomi)
    }

    override fun hasAcceptedPersonalizedAdvertising(): Boolean {
        MRGSLog.function()
        if (!isConsentRequired) {
            return true
        }

        return try {
            val internalPurposes = didomi.userStatus.purposes
            // All three checks must pass. `hasAcceptedAdvertising` repeats the consent-required
            // check and has its own exception handling.
            hasAcceptedAdvertising() &&
                hasAcceptedPurpose(internalPurposes, "create_ads_profile") &&
                hasAcceptedPurpose(internalPurposes, "select_personalized_ads")
        } catch (e: Exception) {
            MRGSLog.d("MRGSDidomi#hasAcceptedPersonalizedAdvertising failed, cause: $e")
            false
        }
    }

    @Suppress("DEPRECATION")
    @Deprecated(message = "Deprecated in Java")
    override fun isConsentRequired(): Boolean {
        MRGSLog.function()
        return try {
            didomi.isConsentRequired
        } catch (e: Exception) {
            MRGSLog.d("MRGSDidomi#isConsentRequired failed, cause: $e")
            false
        }
    }

    override fun removeEventListener(listener: DidomiEventListener) {
        MRGSLog.function()
        didomi.removeEventListener(listener)
    }

    override fun reset() {
        didomi.reset()
    }

    override fun setAutoReInitialize(isEnabled: Boolean) {
        MRGSLog.d("MRGSDidomi#setAutoReInitialize: $isEnabled")
        autoReInitializer.isAutoReInitializeEnabled = isEnabled
    }

    /**
     * Invoked through `AutoReInitializer`. Before the first `setup`, the `!!` operators throw, and
     * the exception is logged here instead of propagating.
     */
    fun onReInitialize() {
        try {
            setupInternal(applicationContext!!, initializeParams!!)
        } catch (e: Exception) {
            MRGSLog.d("MRGSDidomi, re-initialization skipped, cause: ${e.message}")
        }
    }

    override fun setCheckCountryBeforeInit(value: Boolean) {
        Log.d(TAG, "#setCheckCountryBeforeInit: $value")
        checkCountryBeforeInit = value
    }

    override fun setInitTimeout(timeoutInSeconds: Int) {
        Log.d(TAG, "#setInitTimeout: $timeoutInSeconds")
        this.initTimeout = timeoutInSeconds
    }

    override fun setOnDidomiListener(listener: MRGSDidomiListener?) {
        MRGSLog.function()
        // The previous adapter is removed before the new one is registered, so passing `null` only
        // clears the current listener.
        onDidomiListener?.let { didomi.removeEventListener(it) }

        onDidomiListener = listener?.let {
            ThirdPartyLibraryInitializerAdapter(didomi, it).apply { didomi.addEventListener(this) }
        }
    }

    override fun setup(context: Context, params: DidomiInitializeParameters) {
        MRGSLog.function()
        // The Application is captured only on the first call; later calls keep it but replace the
        // stored params.
        if (applicationContext == null) applicationContext = context.applicationContext as Application
        initializeParams = params
        setupInternal(applicationContext!!, params)
    }

    override fun setup(context: Context, apiKey: String) {
        MRGSLog.function()
        if (apiKey.isEmpty()) {
            // An empty key is rejected here, before any parameters are built.
            throw IllegalArgumentException("Didomi apiKey cannot be null or empty.")
        }
        setup(context, DidomiInitializeParameters(apiKey))
    }

    fun onStart() {
        eventLogger.onStart()
    }

    fun setupInternal(application: Application, params: DidomiInitializeParameters) {
        try {
            Log.d(TAG, "Starting initialization")
            // The timeout and the country check are started before `initialize`, so they watch the
            // initialization while it runs.
            runInitTimeout()
            checkCountry(application, params)
            didomi.initialize(application, params)
        } catch (e: Exception) {
            Log.e(TAG, "Couldn't initialize Didomi cause: ${e.message}", e)
        }
    }

    private fun runInitTimeout() {
        val timeout = initTimeout
        // Unsynchronized fast path that is re-checked under the lock, so concurrent calls launch
        // at most one timeout job.
        val alreadyRunned = initTimeoutJob != null
        if (didomi.isReady || timeout <= 0 || alreadyRunned) return

        synchronized(this@MRGSDidomiImpl) {
            val timeoutInSeconds = initTimeout
            val alreadyStarted = initTimeoutJob != null
            if (didomi.isReady || timeoutInSeconds <= 0 || alreadyStarted) return
            Log.d(TAG, "Starting initialization timeout: $timeoutInSeconds")
            initTimeoutJob = coroutineScope.launch {
                // For example, `initTimeout` = 5 gives `delay(5000)`, after which
                // `onInitTimeoutReached` decides whether to skip.
                delay(timeoutInSeconds * 1000L)
                onInitTimeoutReached()
            }
        }
    }

    private fun checkCountry(app: Application, params: DidomiInitializeParameters) {
        // Fast path, re-checked under the lock below, so at most one country check runs at a time.
        val shouldRun = checkCountryBeforeInit && checkCountryJob == null
        if (didomi.isReady || !shouldRun) return

        synchronized(this@MRGSDidomiImpl) {
            val check = checkCountryBeforeInit && checkCountryJob == null
            if (didomi.isReady || !check) return
            Log.d(TAG, "Starting country checking")
            checkCountryJob = coroutineScope.launch {
                val result = api.shouldInitializeDidomi(app, params.apiKey)
                // The result is ignored if the job was cancelled while the `Api` call ran, for
                // example by the ready event or by the timeout.
                if (isActive) {
                    onCheckCountryResult(result)
                }
            }
        }
    }

    /**
     * A `true` result leaves initialization running. A `false` result skips Didomi with
     * `NOT_TCF_COUNTRY` unless Didomi became ready first, and cancels the pending timeout.
     */
    private fun onCheckCountryResult(shouldInitializeDidomi: Boolean) {
        checkCountryJob = null
        if (shouldInitializeDidomi) {
            Log.d(TAG, "Couldn't stop Didomi init by country, cause: Didomi should be initialized.")
            return
        }
        synchronized(this@MRGSDidomiImpl) {
            if (didomi.isReady) {
                Log.d(TAG, "Couldn't stop Didomi init by country, cause: Didomi is ready now.")
                return
            }
        }
        Log.d(TAG, "Check country trigger was reached.")
        // The timeout is cancelled so that `TIMEOUT` is not reported after `NOT_TCF_COUNTRY`.
        initTimeoutJob?.let {
            it.cancel()
            initTimeoutJob = null
        }
        consentManager.onInitializationSkipped(MRGSDidomi.InitializationSkipReason.NOT_TCF_COUNTRY)
        ThreadUtils.runOnUiThread {
            onDidomiListener?.onInitializationSkipped(MRGSDidomi.InitializationSkipReason.NOT_TCF_COUNTRY)
        }
    }

    /**
     * Runs on the coroutine after the delay. If Didomi is still not ready, it cancels the country
     * check and reports `TIMEOUT` to `consentManager` and, on the UI thread, to the listener.
     */
    internal fun onInitTimeoutReached() {
        initTimeoutJob = null
        synchronized(this@MRGSDidomiImpl) {
            if (didomi.isReady) {
                Log.d(TAG, "Couldn't stop Didomi init by timeout, cause: Didomi is ready now.")
                return
            }
        }
        Log.d(TAG, "Init timeout trigger was reached.")
        checkCountryJob?.let {
            it.cancel()
            checkCountryJob = null
        }
        consentManager.onInitializationSkipped(MRGSDidomi.InitializationSkipReason.TIMEOUT)
        ThreadUtils.runOnUiThread {
            onDidomiListener?.onInitializationSkipped(MRGSDidomi.InitializationSkipReason.TIMEOUT)
        }
    }

    override fun shouldUserStatusBeCollected(): Boolean {
        MRGSLog.function()
        return try {
            didomi.shouldUserStatusBeCollected()
        } catch (e: Exception) {
            MRGSLog.d("MRGSDidomi#shouldUserStatusBeCollected failed, cause: $e")
            false
        }
    }

    override fun showNotice(activity: Activity) {
        MRGSLog.function()
        // The smart cast makes this call resolve to the `FragmentActivity` overload. Other
        // activities go through `onSafeReady` and open `ProxyNoticeActivity`, but only if the user
        // status should be collected.
        if (activity is FragmentActivity) {
            showNotice(activity)
            return
        }
        onSafeReady(didomi) {
            if (didomi.shouldUserStatusBeCollected()) {
                ProxyNoticeActivity.start(activity)
            }
        }
    }

    override fun showNotice(activity: FragmentActivity) {
        MRGSLog.function()
        MRGSThreadUtil.runOnUiThread {
            try {
                // `setupUI` is called on the main thread, and any exception is logged rather than
                // thrown.
                didomi.setupUI(activity)
            } catch (e: Exception) {
                MRGSLog.error("MRGSDidomi#showNotice failed, cause: ${e.message}", e)
            }
        }
    }

    override fun showPreferences(activity: Activity) {
        MRGSLog.function()
        showPreferences(activity, null)
    }

    override fun showPreferences(activity: Activity, type: MRGSDidomi.Views?) {
        MRGSLog.function()
        // `FragmentActivity` callers take the direct overload; others are routed through
        // `ProxyPreferenceActivity`, with `originalView` mapping the MRGS view to the SDK view, or
        // `null` for the default view.
        if (activity is FragmentActivity) {
            showPreferences(activity, type)
            return
        }
        onSafeReady(didomi) {
            ProxyPreferenceActivity.start(activity, type?.originalView)
        }
    }

    override fun showPreferences(activity: FragmentActivity) {
        MRGSLog.function()
        showPreferences(activity, null)
    }

    override fun showPreferences(activity: FragmentActivity, view: MRGSDidomi.Views?) {
        MRGSLog.function()
        // The SDK `showPreferences` is called on the main thread inside `onSafeReady`, and its
        // exceptions are logged.
        onSafeReady(didomi) {
            MRGSThreadUtil.runOnUiThread {
                try {
                    didomi.showPreferences(activity, view?.originalView)
                } catch (e: Exception) {
                    MRGSLog.error("MRGSDidomi#showPreferences failed, cause: ${e.message}", e)
                }
            }
        }
    }

}
