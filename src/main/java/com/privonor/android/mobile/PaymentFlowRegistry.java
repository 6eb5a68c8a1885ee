package com.privonor.android.mobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The payment flows that this process has started and not yet ended. The code that opens a payment
 * registers it with the token that its redirects carry (__xrn), or untagged with a null token, and
 * ends it the same way when the payment is over.
 */
public final class PaymentFlowRegistry {
    /** One entry per active flow; null stands for an untagged one. */
    private static final List<String> activeFlows = Collections.synchronizedList(new ArrayList<>());

    /** Set by the first flow started: a new process (after the old one was killed) has none. */
    private static volatile boolean sdkStartedInProcess = false;

    private PaymentFlowRegistry() {}

    public static void startPaymentFlow(String token) {
        sdkStartedInProcess = true;
        activeFlows.add(token);
    }

    public static void endPaymentFlow(String token) {
        activeFlows.remove(token);
    }

    public static boolean containsTaggedActivePayment(String token) {
        return activeFlows.contains(token);
    }

    public static boolean hasNonTaggedActivePayments() {
        return activeFlows.contains(null);
    }

    public static boolean isPaymentFlowActive() {
        return !activeFlows.isEmpty();
    }

    /** False in a process in which the SDK has not run. */
    public static boolean isProcessAlive() {
        return sdkStartedInProcess;
    }
}
