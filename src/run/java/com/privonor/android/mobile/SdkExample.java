/*
 * Runs as a plain program: main hands the class to JUnit so that Robolectric sets up Android, and
 * the one test then walks through each SDK part in turn, printing what it gets. Every section
 * shares the same application and the game activity built first, and static state such as
 * PaymentFlowRegistry's flag carries over between sections.
 */
package com.privonor.android.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsService;

import com.ellanex.lovers.LoverzActivity;
import com.privonor.android.payments.ui.ActivityPayStation;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;
import java.util.Optional;

import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.internal.utils.CustomTabsUtils;
import games.my.mrgs.notifications.internal.PostPermissionActivity;
import games.my.mrgs.notifications.internal.PostPermissionResultReceiver;

/**
 * The SDK parts at work under Robolectric: a payment redirect routed to the pay station, the
 * list helpers, the notification permission asked and answered, and a sign-in browser pick.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * JUnitCore runs the test method inside the Robolectric runner; each failure prints its trace,
     * and the exit code is 0 only when every test passed.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(SdkExample.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        // Routing Robolectric's log to standard output makes the SDK's Log calls visible when the
        // program is run from a console.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // setup drives the game activity through create, start and resume; it later serves as the
        // context handed to MRGService and as the activity that starts the permission screen.
        LoverzActivity game = Robolectric.buildActivity(LoverzActivity.class).setup().get();

        // Privonor: a payment flow under token T1 is open, and the browser hands back its redirect.
        PaymentFlowRegistry.startPaymentFlow("T1");
        // The __xrn value matches the token registered just above, so
        // containsTaggedActivePayment("T1") is true while this redirect is handled.
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("privonor://pay?__xrn=T1&invoice_id=42"));
        // Only create is driven. The activity it starts next is then read from the application's
        // shadow, which records started intents instead of launching them.
        Robolectric.buildActivity(PaymentRedirectActivity.class, redirect).create();
        Intent forward = shadowOf(app).getNextStartedActivity();
        // The forwarded intent is handed to the pay station activity as though the system had
        // launched it.
        Robolectric.buildActivity(ActivityPayStation.class, forward).create();
        // This removes the one T1 entry added above, but isProcessAlive stays true because nothing
        // resets that flag.
        PaymentFlowRegistry.endPaymentFlow("T1");

        // Privonor helpers.
        System.out.println("partition: " + ListUtils.partition(List.of(1, 2, 3, 4, 5), 2));
        // NonEmptyString.of gives empty for the "" element, so flatten keeps only "a" and "b" for
        // the join.
        System.out.println("join: " + ListUtils.reduceToString(ListUtils.flatten(List.of("a", "", "b"),
                s -> Maybe.fromOptional(NonEmptyString.of(s)).map(NonEmptyString::getString))));
        // ejectFirst splits off the head, so the map sees "x" and the list [y] and the line prints
        // Optional[x then [y]].
        System.out.println("ejectFirst: " + ListUtils.ejectFirst(List.of("x", "y")).map(p -> p.first + " then " + p.second));
        System.out.println("or: " + OptionalUtils.or(Optional.empty(), () -> Optional.of("fallback")).get());

        // MRGS: the game starts the SDK, asks for the notification permission, and the player allows it.
        MRGService.start(game);
        // With a null handler, ResultReceiver calls onReceiveResult directly on the thread that
        // sends the result instead of posting it, so the answer prints right away.
        PostPermissionActivity.start(game, new PostPermissionResultReceiver(null,
                granted -> System.out.println("notifications granted: " + granted)));
        // The permission screen's intent is read from the game activity's shadow, because the game
        // is the context that start receives.
        Intent ask = shadowOf(game).getNextStartedActivity();
        PostPermissionActivity asking = Robolectric.buildActivity(PostPermissionActivity.class, ask).create().get();
        // Calling the callback directly plays the player's grant in the system dialog; the
        // listener above prints whatever the activity passes on through the receiver.
        asking.onRequestPermissionsResult(1005, new String[] {PostPermissionActivity.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_GRANTED});

        // MRGS: the browser for sign-in tabs, on a device whose one browser supports Custom Tabs.
        ComponentName browser = new ComponentName("com.android.chrome", "com.android.chrome.Main");
        // The device is shaped by hand: one activity that opens http links, and a service in the
        // same package that answers the Custom Tabs connection action.
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        // BROWSABLE and DEFAULT together with the http scheme make the activity match ordinary
        // web-link view intents.
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("http");
        packageManager.addActivityIfNotPresent(browser);
        packageManager.addIntentFilterForActivity(browser, links);
        ComponentName tabs = new ComponentName("com.android.chrome", "com.android.chrome.Tabs");
        // This service is what marks the package as supporting Custom Tabs; without it the package
        // would offer only a plain browser activity.
        packageManager.addServiceIfNotPresent(tabs);
        packageManager.addIntentFilterForService(tabs, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        System.out.println("sign-in browser: " + CustomTabsUtils.getPackage(app));
    }
}
