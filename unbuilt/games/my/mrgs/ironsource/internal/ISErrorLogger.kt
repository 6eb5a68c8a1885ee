/*
 * Tracks shown IronSource ads by auction id and reports problems as mrgs_iron_source_error tracker
 * events. onAdOpened records the ad and schedules a one-minute check on the main thread.
 * onAdRewarded marks the ad, and onAdClosed cancels the check and reports a rewarded video that
 * closed without a reward. Load and show failures are reported directly, and onAppStop reports
 * every ad still open. Each public callback does nothing while logging is disabled, and activeAds
 * and runTimers are concurrent maps shared by these callbacks and the timer.
 */
package games.my.mrgs.ironsource.internal

import android.os.Handler
import android.os.Looper
import games.my.mrgs.MRGSLog
import games.my.mrgs.tracker.MRGSTracker
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

internal object ISErrorLogger {
    private sealed class ErrorType(errorName: String) {
        /**
         * Each instance gets its own map seeded with error_type; logError adds ad and duration
         * fields to it before passing it to the tracker, so one instance serves one report.
         */
        internal val params = mutableMapOf<String, Any>(
            "error_type" to errorName
        )

        internal class FailedToLoad(errorCode: Int) : ErrorType("failed_to_load") {

            init {
                params["error_code"] = errorCode
            }
        }

        internal class FailedToShow(errorCode: Int) : ErrorType("failed_to_show") {

            init {
                params["error_code"] = errorCode
            }
        }

        internal class NotRewarded : ErrorType("not_rewarded")
        internal class NotClosed : ErrorType("minute_passed")
        internal class Collapsed : ErrorType("collapsed")
    }

    private class ActiveAd(val ad: MRGSAdInfo) {
        var wasRewarded = false
        /**
         * Wall-clock time the ad opened, used as the base for the duration that logError reports
         * in seconds.
         */
        var startedAt = System.currentTimeMillis()
    }

    private val activeAds = ConcurrentHashMap<String, ActiveAd>()

    private val runTimers = ConcurrentHashMap<String, Runnable>()
    private val handler = Handler(Looper.getMainLooper())

    @Volatile
    private var isEnabled: Boolean = false

    private fun logError(type: ErrorType, adInfo: MRGSAdInfo? = null, adStartedAt: Long? = null) {
        if (!isEnabled) {
            MRGSLog.d("MRGSISErrorLogger Skipping report because error logging is disabled")
            return
        }
        type.params.apply {
            if (adInfo != null) {
                put("monetizationNetwork", adInfo.adNetwork)
                put("mediationNetwork", "IronSource")
                put("eventRevenueCurrency", "USD")
                put("eventRevenue", adInfo.revenue)
                put("adUnit", adInfo.instanceId)
                put("adUnitName", adInfo.instanceName)
                put("adType", adInfo.adUnit)
                put("auctionId", adInfo.auctionId)
                // putOpt skips null values, so customParams is added only when at least one of
                // these optional fields is set, and it is sent as a JSON string.
                JSONObject().apply {
                    putOpt("country", adInfo.country)
                    putOpt("ecpm_payload", adInfo.encryptedCPM)
                    putOpt("segment_name", adInfo.segmentName)
                    putOpt("lifetime_revenue", adInfo.lifetimeRevenue)
                    putOpt("ab", adInfo.ab)
                    putOpt("precision", adInfo.precision)
                    if (length() > 0) {
                        type.params.put("customParams", this.toString())
                    }
                }
            }
            if (adStartedAt != null) {
                val now = System.currentTimeMillis()
                // Truncates to whole seconds: an ad opened at 1,000 ms and reported at 61,500 ms
                // gives 60,500 ms, so duration is 60.
                put("duration", TimeUnit.MILLISECONDS.toSeconds(now - adStartedAt))
            }
        }
        MRGSTracker.trackEvent("mrgs_iron_source_error", type.params)
    }

    private fun startTimer(adInfo: MRGSAdInfo) {
        val runnable = Runnable { // reports the ad if it is still not closed after 1 min
            // The entry in activeAds is left in place, so a later close still runs the reward
            // check.
            val activeAd = activeAds[adInfo.auctionId]
            logError(ErrorType.NotClosed(), adInfo, activeAd?.startedAt)
        }

        // postDelayed returns false when the main looper is quitting; only a scheduled runnable is
        // stored for onAdClosed to cancel.
        if (handler.postDelayed(runnable, 1000 * 60)) {
            runTimers[adInfo.auctionId] = runnable
        } else {
            MRGSLog.d("MRGSISErrorLogger couldn't start timer for $adInfo")
        }
    }

    fun isEnabled(): Boolean = isEnabled

    fun onAdClosed(adInfo: MRGSAdInfo) {
        if (!isEnabled) return
        MRGSLog.d("MRGSISErrorLogger#onAdClosed called with adInfo: $adInfo")
        // Cancels the pending one-minute check so a close within the minute never reports
        // minute_passed.
        runTimers.remove(adInfo.auctionId)?.let {
            handler.removeCallbacks(it)
        }
        val activeAd = activeAds.remove(adInfo.auctionId)
        if (activeAd == null) {
            MRGSLog.d("MRGSISErrorLogger Received close for not active ad. Skipped")
            return
        }
        if (IronSourceUtils.isRewardedVideo(adInfo) && !activeAd.wasRewarded) {
            logError(ErrorType.NotRewarded(), adInfo, activeAd.startedAt)
        }
    }

    fun onAdLoadFailed(errorCode: Int) {
        if (!isEnabled) return
        MRGSLog.d("MRGSISErrorLogger#onAdLoadFailed called with errorCode: $errorCode")
        logError(ErrorType.FailedToLoad(errorCode))
    }

    fun onAdOpened(adInfo: MRGSAdInfo) {
        if (!isEnabled) return
        MRGSLog.d("MRGSISErrorLogger#onAdOpened called with adInfo: $adInfo")
        activeAds[adInfo.auctionId] = ActiveAd(adInfo)
        startTimer(adInfo)
    }

    fun onAdRewarded(placement: String, adInfo: MRGSAdInfo) {
        if (!isEnabled) return
        MRGSLog.d("MRGSISErrorLogger#onAdRewarded called with placement: $placement, adInfo: $adInfo")
        val activeAd = activeAds[adInfo.auctionId]
        if (activeAd == null) {
            MRGSLog.d("MRGSISErrorLogger Received reward for not active ad. Skipped")
            return
        }
        activeAd.wasRewarded = true
    }

    fun onAdShowFailed(errorCode: Int, adInfo: MRGSAdInfo?) {
        if (!isEnabled) return
        MRGSLog.d("MRGSISErrorLogger#onAdShowFailed called with errorCode: $errorCode, adInfo: $adInfo")
        // With no adInfo there is no auction id to look up, so the report carries neither ad
        // fields nor a duration.
        val activeAd = adInfo?.let { activeAds[adInfo.auctionId] }
        logError(ErrorType.FailedToShow(errorCode), adInfo, activeAd?.startedAt)
    }

    fun onAppStop() {
        if (!isEnabled) return
        // Entries are not removed here, so a second stop before these ads close reports them
        // again.
        activeAds.forEach {
            logError(ErrorType.Collapsed(), it.value.ad, it.value.startedAt)
        }
    }

    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
    }
}
