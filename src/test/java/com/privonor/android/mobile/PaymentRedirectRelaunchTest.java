/*
 * Runs in a sandbox of its own, with no payment flow registered, to check the relaunch switch in
 * PaymentRedirectPreferences. While the switch is off a redirect starts nothing; once it is on,
 * the next redirect relaunches LoverzActivity and a later one starts nothing.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.ellanex.lovers.LoverzActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Its own @Config gives it a sandbox of its own: a new process, in which the SDK has not run. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.privonor.android.mobile")
public class PaymentRedirectRelaunchTest {
    @Test
    public void newProcessRelaunchesAppOnceWhenSwitchIsOn() {
        assertNull(PaymentRedirectActivityTest.route("privonor://pay?invoice_id=401").getNextStartedActivity());

        PaymentRedirectPreferences.setRedirectAppRelaunchEnabled(RuntimeEnvironment.getApplication(), true);
        Intent relaunch = PaymentRedirectActivityTest.route("privonor://pay?invoice_id=402").getNextStartedActivity();
        assertEquals(LoverzActivity.class.getName(), relaunch.getComponent().getClassName());
        // A further redirect in the same process is not relaunched again.
        assertNull(PaymentRedirectActivityTest.route("privonor://pay?invoice_id=403").getNextStartedActivity());
    }
}
