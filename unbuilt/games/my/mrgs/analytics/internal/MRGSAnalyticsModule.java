/*
 * Connects the analytics service to the module lifecycle and to AppsFlyer. init finds AppsFlyer
 * params, initializes the analytics singleton and records the outcome in the diagnostics. Only on
 * success does it register transfer-manager delegates: payment checks when payment forwarding is
 * on, and a session tracker for "online". Metric dispatch packs the arguments into an MRGSMap, and
 * processMetricAction turns that map into one AppsFlyer event. Every method reaches the singleton
 * through casts to AnalyticsImpl and AppsFlyerImpl, so it depends on MRGSAnalytics.getInstance
 * returning those types.
 */
package games.my.mrgs.analytics.internal;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class MRGSAnalyticsModule extends MRGSLifecycleModule implements AppsFlyerProvider {

    private boolean isForwardMetricsEnabled() {
        // The flag is read fresh on each call rather than cached, so it reflects the current
        // AppsFlyer state.
        return ((AppsFlyerImpl) ((AnalyticsImpl) MRGSAnalytics.getInstance()).getAppsFlyer()).isForwardMetricsEnabled();
    }

    private void processMetricAction(MRGSMap params) {
        MRGSAnalytics analytics = MRGSAnalytics.getInstance();
        Integer metricId = (Integer) params.get("metricId");
        // A map with no id passes on to the code lookup, as does a non-negative id. A negative id
        // is dropped silently, with no log line.
        if (metricId == null || metricId >= 0) {
            // A numeric id takes precedence and becomes the event name as text: metricId 42 gives
            // event "42". Otherwise "metricCode" is used.
            String eventName = metricId != null ? String.valueOf(metricId) : null;
            if (eventName == null) {
                eventName = (String) params.get("metricCode");
            }
            if (eventName == null) {
                MRGSLog.vp("MRGSAnalytics cannot send addMetric, cause eventName is null");
            } else {
                // String.valueOf turns a missing entry into the string "null" rather than leaving
                // the key out.
                Map<String, String> values = new HashMap<>(4);
                values.put("value", String.valueOf(params.get("value")));
                values.put("level", String.valueOf(params.get("level")));
                // The level goes out twice, under "level" and again under "af_level", so the event
                // carries both keys with the same value.
                values.put("af_level", String.valueOf(params.get("level")));
                values.put("objectId", String.valueOf(params.get("objectId")));
                analytics.getAppsFlyer().sendEvent(eventName, values);
            }
        }
    }

    @Override
    public void dispatchMetricEvent(int metricId, int value, int level, int objectId) {
        // When forwarding is off, the metric is only logged at debug level and nothing is sent.
        if (isForwardMetricsEnabled()) {
            MRGSMap valuesMap = new MRGSMap();
            valuesMap.put("metricId", metricId);
            valuesMap.put("value", value);
            valuesMap.put("level", level);
            valuesMap.put("objectId", objectId);
            processMetricAction(valuesMap);
        } else {
            MRGSLog.d("Forward Metrics is disabled couldn't send metric with id: " + metricId);
        }
    }

    @Override
    public void dispatchMetricEvent(String metricCode, int value, int level, int objectId) {
        if (isForwardMetricsEnabled()) {
            MRGSMap valuesMap = new MRGSMap();
            valuesMap.put("metricCode", metricCode);
            valuesMap.put("value", value);
            valuesMap.put("level", level);
            valuesMap.put("objectId", objectId);
            processMetricAction(valuesMap);
        } else {
            MRGSLog.d("Forward Metrics is disabled couldn't send metric with metric code: " + metricCode);
        }
    }

    @Override
    public String getAppsFlyerId() {
        return ((AppsFlyerImpl) ((AnalyticsImpl) MRGSAnalytics.getInstance()).getAppsFlyer()).getAppsFlyerId();
    }

    @Override
    public String getBuild() {
        // Fixed build number. getVersionString joins it to getVersion, giving "6.25.0:11419".
        return String.valueOf(11419);
    }

    @Override
    public String getName() {
        return MRGSModules.ANALYTICS.moduleName;
    }

    @Override
    public String getVersion() {
        return "6.25.0";
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    @Override
    public boolean init(MRGService service, MRGServiceParams serviceParams, Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> params, Map<String, JSONObject> legacyParams) {
        AnalyticsDiagnostic diag = MRGSIntegrationCheck.getDiagnosticInfo(AnalyticsDiagnostic.class);
        // The AppsFlyer params are looked up from the typed params map together with the legacy
        // JSON params. The diagnostic receives them before initialization is attempted.
        MRGSAppsFlyerParams afParams = AppsFlyerUtils.findParams(params, legacyParams);
        diag.setParams(afParams);
        MRGServiceImpl impl = (MRGServiceImpl) service;
        Context context = impl.getContext();
        AnalyticsImpl analytics = (AnalyticsImpl) MRGSAnalytics.getInstance();
        // This result gates everything after it. On failure, no delegates are registered and false
        // is returned to the caller.
        boolean result = analytics.init(context, serviceParams, afParams);
        diag.setEnabled(result);
        AppsFlyerImpl appsFlyer = (AppsFlyerImpl) analytics.getAppsFlyer();
        // Registers the payment check handlers under three transfer-manager keys: one billing
        // receipt handler and two payment handlers, tagged "google" and "catappult".
        if (result && appsFlyer.isForwardPaymentsEnabled()) {
            diag.forwardPaymentsEnabled();
            impl.registerTransferManagerDelegate("BankCheckReceipt", new BillingCheckHandler());
            impl.registerTransferManagerDelegate("payments_android_add", new PaymentCheckHandler("google"));
            impl.registerTransferManagerDelegate("payments_catappult_add", new PaymentCheckHandler("catappult"));
        }
        if (result && isForwardMetricsEnabled()) {
            diag.forwardMetricsEnabled();
        }
        if (result) {
            // Each "online" transfer action counts toward the total session, the same call that
            // onStart makes.
            impl.registerTransferManagerDelegate("online", new OnlineActionListener() {
                @Override
                public void onOnline() {
                    ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackTotalSession();
                }
            });
        }
        return result;
    }

    @Override
    public void logAdRevenue(String mediationNetwork, String monetizationNetwork, String currencyCode, double revenue, Map<String, String> additionalParameters) {
        MRGSConfig config = MRGSRemoteConfig.getInstance().getLatestConfig();
        // A null latest config disables ad revenue logging, as does a config whose AppsFlyer ad
        // revenue flag is off.
        if (config != null && config.isAfAdRevenueReportingEnabled()) {
            AppsFlyerAdRevenue.INSTANCE.logAdRevenue(mediationNetwork, monetizationNetwork, currencyCode, revenue, additionalParameters);
        }
    }

    @Override
    public void onAppStart(Activity activity) {
        ((AnalyticsImpl) MRGSAnalytics.getInstance()).start(activity);
    }

    @Override
    public void onStart(Activity activity) {
        ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackTotalSession();
    }

    @Override
    public void setCustomerUserId(String customerUserId) {
        ((AppsFlyerImpl) ((AnalyticsImpl) MRGSAnalytics.getInstance()).getAppsFlyer()).setCustomerUserId(customerUserId);
    }
}
