/*
 * Checks which package CustomTabsUtils.getPackage picks for Custom Tabs, on a Robolectric package
 * manager that each test fills in. addBrowser registers an activity handling browsable http VIEW
 * intents, and addCustomTabsService registers a service for the Custom Tabs connection action.
 * Combined, they show that a default browser offering the service wins and a listed service
 * package comes next. Otherwise BROWSER_SYSTEM_CHOICE is returned, and null comes back when no
 * browser exists or the Play Games on PC feature is present.
 */
package games.my.mrgs.authentication.internal.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.browser.customtabs.CustomTabsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class CustomTabsUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packageManager = shadowOf(app.getPackageManager());

    private void addBrowser(String packageName) {
        ComponentName component = new ComponentName(packageName, packageName + ".Browser");
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        // CATEGORY_DEFAULT along with BROWSABLE and the http scheme lets an ordinary web VIEW
        // intent resolve to this activity.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        packageManager.addIntentFilterForActivity(component, filter);
    }

    private void addCustomTabsService(String packageName) {
        ComponentName component = new ComponentName(packageName, packageName + ".CustomTabs");
        packageManager.addServiceIfNotPresent(component);
        packageManager.addIntentFilterForService(component, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
    }

    @Test
    public void noBrowserOrPlayGamesOnPcGivesNull() {
        assertNull(CustomTabsUtils.getPackage(app));
        addBrowser("com.example.browser");
        addCustomTabsService("com.example.browser");
        // The feature flag makes getPackage return null even though a browser serving Custom Tabs
        // is now installed.
        packageManager.setSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE", true);
        assertNull(CustomTabsUtils.getPackage(app));
    }

    @Test
    public void defaultBrowserWithCustomTabsIsPicked() {
        addBrowser("com.example.browser");
        addCustomTabsService("com.example.browser");
        addCustomTabsService("com.android.chrome");
        assertEquals("com.example.browser", CustomTabsUtils.getPackage(app));
    }

    @Test
    public void listedCustomTabsBrowserElseSystemChoice() {
        addBrowser("com.example.plain");
        addCustomTabsService("com.example.unlisted");
        // A browser without the service plus a service without a browser gives the system-choice
        // value, not null.
        assertEquals(CustomTabsUtils.BROWSER_SYSTEM_CHOICE, CustomTabsUtils.getPackage(app));
        addCustomTabsService("com.brave.browser");
        assertEquals("com.brave.browser", CustomTabsUtils.getPackage(app));
    }
}
