/*
 * Checks how BrowserUtils finds browsers through the package manager, with each query run on a
 * single-thread executor and returned as a future. An empty answer is not kept, so a later call
 * queries again, while a non-empty answer is reused as the same future. Custom Tabs services are
 * filtered by export and permission before a package is picked.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BrowserUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A single thread keeps the queries in order; shutdownNow after each test stops any query
     * still running.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @After
    public void stopExecutor() {
        executor.shutdownNow();
    }

    /**
     * Each call adds one candidate: a resolve result for the Custom Tabs service action with the
     * given package, export flag and required permission.
     */
    private void addCustomTabsService(String packageName, boolean exported, String permission) {
        var service = new ServiceInfo();
        service.packageName = packageName;
        service.name = packageName + ".CustomTabsService";
        service.exported = exported;
        service.permission = permission;
        var info = new ResolveInfo();
        info.serviceInfo = service;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.support.customtabs.action.CustomTabsService"), info);
    }

    /**
     * Registers an activity that resolves a browsable https view intent, which is the form a plain
     * browser answers.
     */
    private void addBrowserActivity(String packageName) {
        var activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = packageName + ".Browser";
        var info = new ResolveInfo();
        info.activityInfo = activity;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://")).addCategory(Intent.CATEGORY_BROWSABLE), info);
    }

    /** Waits for the next call to start a new query, which it does once the empty result was evicted. */
    private static <T> CompletableFuture<T> nextQuery(CompletableFuture<T> evicted, java.util.function.Supplier<CompletableFuture<T>> call)
            throws InterruptedException {
        // Polls every 10 ms, for about 2 seconds at most, until the call returns a different
        // future; if that never happens the evicted future comes back and the following assertions
        // fail.
        CompletableFuture<T> next = call.get();
        for (int i = 0; next == evicted && i < 200; i++) {
            Thread.sleep(10);
            next = call.get();
        }
        return next;
    }

    @Test
    public void customTabsBrowsersAreFilteredPickedAndKeptWhenFound() throws Exception {
        var empty = BrowserUtils.getCustomTabsCapableBrowsersAsync(app, executor);
        // With nothing registered, the query gives an empty list, which is the result the next
        // call must replace.
        assertEquals(List.of(), empty.get(5, TimeUnit.SECONDS));

        addCustomTabsService("com.android.chrome", true, null);
        addCustomTabsService("org.mozilla.firefox", true, null);
        // Of the five services, two are exported with no permission, one is not exported, one is
        // guarded by a permission the app lacks, and one has its permission granted below; only
        // the first one and the granted one are expected back.
        addCustomTabsService("com.example.hidden", false, null);
        addCustomTabsService("com.example.guarded", true, "com.example.guarded.BIND");
        addCustomTabsService("com.brave.browser", true, "com.brave.browser.BIND");
        shadowOf(app).grantPermissions("com.brave.browser.BIND");

        var found = nextQuery(empty, () -> BrowserUtils.getCustomTabsCapableBrowsersAsync(app, executor));
        assertNotSame(empty, found);
        // The packages come back in registration order, and the picker returns the first capable
        // one.
        assertEquals(List.of("com.android.chrome", "com.brave.browser"), found.get(5, TimeUnit.SECONDS));
        assertEquals(Maybe.of("com.android.chrome"),
                BrowserUtils.pickCustomTabsBrowserPackageNameAsync(app, executor).get(5, TimeUnit.SECONDS));
        // The pause lets any pending work finish before checking that the non-empty result is
        // cached and returned as the same future.
        Thread.sleep(100);
        assertSame(found, BrowserUtils.getCustomTabsCapableBrowsersAsync(app, executor));
    }

    @Test
    public void plainBrowsersIgnoreTheBlacklist() throws Exception {
        var empty = BrowserUtils.getPlainBrowsers(app, executor);
        assertEquals(List.of(), empty.get(5, TimeUnit.SECONDS));

        addBrowserActivity("org.mozilla.firefox");
        addBrowserActivity("com.example.browser");
        var found = nextQuery(empty, () -> BrowserUtils.getPlainBrowsers(app, executor));
        // A plain browser only needs to resolve the view intent; both packages come back in
        // registration order, and none is dropped by name.
        assertEquals(List.of("org.mozilla.firefox", "com.example.browser"), found.get(5, TimeUnit.SECONDS));
    }
}
