package com.privonor.android.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

/*
 * INTERNAL - NOT PART OF THE PUBLIC API.
 * Provides lightweight helpers for enumerating and selecting Chrome Custom Tabs
 * capable browsers available on the device.
 */
final class BrowserUtils {
    /**
     * Matched by exact package name, and only against Custom Tabs candidates. queryPlainBrowsers
     * does not consult this set, so these packages can still be returned as plain browsers.
     */
    private static final Set<String> CUSTOM_TABS_BLACKLIST = Set.of(
        "org.mozilla.firefox",
        "org.mozilla.klar",
        "org.mozilla.firefox_beta",
        "org.mozilla.fenix",
        "com.yandex.browser",
        "com.localiza.mobile",
        "com.yandex.searchapp",
        "com.microsoft.emmx"
    );

    /**
     * Guards the cached future below. It is created once and shared by every caller, so the
     * context and executor of the first caller that triggers discovery are the ones used.
     */
    private static final Object cachedCompatibleBrowsersFutureLock = new Object();
    private static CompletableFuture<List<String>> cachedCompatibleBrowsersFuture = null;

    private static final Object cachedPlainBrowsersFutureLock = new Object();
    private static CompletableFuture<List<String>> cachedPlainBrowsersFuture = null;

    private BrowserUtils() {}

    /**
     * Asynchronously returns a list of Custom Tabs–capable browser package names.
     *
     * @param context Application Context.
     * @param executor Browsers discovery dispatcher.
     * @return Future–wrapped list of packages (order indicates preference; first is preferred if present).
     */
    static CompletableFuture<List<String>> getCustomTabsCapableBrowsersAsync(
        Context context,
        ExecutorService executor
    ) {
        // Holding the lock across the null check and the assignment makes concurrent first calls
        // share one discovery task instead of querying the package manager several times.
        synchronized (cachedCompatibleBrowsersFutureLock) {
            if (cachedCompatibleBrowsersFuture == null) {
                // A query failure is logged and turned into an empty list, so the failure reaches
                // callers as an empty list rather than as a Left.
                cachedCompatibleBrowsersFuture = FutureUtils.async(
                    () -> queryCustomTabsCapableBrowsers(AppContext.of(context))
                        .fold(
                            e -> {
                                Logger.warnD(e.withTag("BrowserUtils"));
                                return Collections.emptyList();
                            },
                            List::copyOf
                        ),
                    executor
                );
                // Only an empty result is evicted, so the next call queries again. A non-empty
                // list stays cached for the life of the process, and later installs or removals
                // are not seen.
                FutureUtils.ifCompleted(
                    cachedCompatibleBrowsersFuture,
                    list -> {
                        if (list.isEmpty()) {
                            // Holders of the evicted future still receive its empty list. Only new
                            // calls start a fresh query.
                            synchronized (cachedCompatibleBrowsersFutureLock) {
                                cachedCompatibleBrowsersFuture = null;
                            }
                        }
                    },
                    executor
                );
            }
            return cachedCompatibleBrowsersFuture;
        }
    }

    /**
     * Asynchronously returns a list of plain (non–Custom Tabs) browser package names.
     * These are activities that can handle an https view intent but may not implement the Custom Tabs service.
     *
     * @param context Application Context.
     * @param executor Browsers discovery dispatcher.
     * @return Future–wrapped list of packages (order as returned by package manager; no preference ordering applied).
     */
    public static CompletableFuture<List<String>> getPlainBrowsers(
        Context context,
        ExecutorService executor
    ) {
        synchronized (cachedPlainBrowsersFutureLock) {
            if (cachedPlainBrowsersFuture == null) {
                cachedPlainBrowsersFuture = FutureUtils.async(
                    () -> queryPlainBrowsers(AppContext.of(context))
                        .fold(
                            e -> {
                                // Same eviction scheme as the Custom Tabs list, but the failure is
                                // logged at error level instead of warn.
                                Logger.error(e.withTag("BrowserUtils"));
                                return Collections.emptyList();
                            },
                            List::copyOf
                        ),
                    executor
                );
                FutureUtils.ifCompleted(
                    cachedPlainBrowsersFuture,
                    list -> {
                        if (list.isEmpty()) {
                            synchronized (cachedPlainBrowsersFutureLock) {
                                cachedPlainBrowsersFuture = null;
                            }
                        }
                    },
                    executor
                );
            }
            return cachedPlainBrowsersFuture;
        }
    }

    /**
     * Convenience wrapper returning the preferred (first) Custom Tabs–capable package name if any.
     *
     * @param context Application Context.
     * @param executor Browsers discovery dispatcher.
     * @return Future–wrapped {@link Maybe} containing the package name or an empty Maybe if none.
     */
    public static CompletableFuture<Maybe<String>> pickCustomTabsBrowserPackageNameAsync(Context context, ExecutorService executor) {
        // Preference is list position: the first package-manager match that passed every filter in
        // queryCustomTabsCapableBrowsers.
        return FutureUtils.map(
            getCustomTabsCapableBrowsersAsync(context, executor),
            list -> Maybe.when(!list.isEmpty(), () -> list.get(0)),
            executor
        );
    }

    /**
     * Queries package manager to gather browsers implementing Custom Tabs service intent filter.
     * Applies a basic blacklist and optional permission check for compatible tabs services.
     *
     * @param context Application Context.
     * @return Either enumeration error or an (immutable) list of browser package identifiers.
     */
    private static Either<Error, List<String>> queryCustomTabsCapableBrowsers(AppContext context) {
        try {
            final var intent = new Intent("android.support.customtabs.action.CustomTabsService");
            // Services matching the Custom Tabs service action. Each match is filtered below, and
            // a rejected match is skipped without failing the query.
            final var matches = context.get().getPackageManager().queryIntentServices(intent, PackageManager.GET_RESOLVED_FILTER);

            final var list = new ArrayList<String>(matches.size());
            for (final var resolveInfo : matches) {
                final var serviceInfo = resolveInfo.serviceInfo;
                if (serviceInfo == null) {
                    continue;
                }
                final var packageName = serviceInfo.packageName;
                if (packageName == null || packageName.isEmpty()) {
                    continue;
                }
                if (CUSTOM_TABS_BLACKLIST.contains(packageName)) {
                    continue;
                }
                // A non-exported service cannot be bound by another app, so offering it would fail
                // when the tab is launched.
                if (!serviceInfo.exported) {
                    continue;
                }
                // A service declaring a permission can only be bound by holders of it, so the
                // package is dropped unless this app has been granted it.
                final var requiredPermission = serviceInfo.permission;
                if (requiredPermission != null &&
                    ContextCompat.checkSelfPermission(context.get(), requiredPermission) != PackageManager.PERMISSION_GRANTED) {
                    continue;
                }
                list.add(packageName);
            }
            // Capacity was sized for every match before filtering, and this shrinks it to the
            // entries actually kept.
            list.trimToSize();
            return Either.right(Collections.unmodifiableList(list));
        } catch (Exception e) {
            return Either.left(Error.of(e, "Failed to query custom tabs capable browsers"));
        }
    }

    /**
     * Queries the package manager for activities capable of handling a plain https view intent.
     * This represents the broad set of installed browsers and may include applications without
     * Custom Tabs service support.
     *
     * @param context Application Context.
     * @return Either enumeration error or an (mutable) list of browser package identifiers (unordered).
     */
    private static Either<Error, List<String>> queryPlainBrowsers(AppContext context) {
        try {
            final var intent = new Intent(
                Intent.ACTION_VIEW, Uri.parse("https://"))
                .addCategory(Intent.CATEGORY_BROWSABLE);

            final var matches = context.get().getPackageManager().queryIntentActivities(intent, 0);
            final var list = new ArrayList<String>(matches.size());
            for (final var match : matches) {
                final var activityInfo = match.activityInfo;
                if (activityInfo == null) {
                    continue;
                }
                final var packageName = activityInfo.packageName;
                if (packageName == null || packageName.isEmpty()) {
                    continue;
                }
                // No deduplication: a package with several matching activities appears once per
                // activity.
                list.add(packageName);
            }
            list.trimToSize();
            // The caller copies this mutable list with List::copyOf before caching it.
            return Either.right(list);
        } catch (Exception e) {
            return Either.left(Error.of(e, "Failed to query plain browsers"));
        }
    }
}
