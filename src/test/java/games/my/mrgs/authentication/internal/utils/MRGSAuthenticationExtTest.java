/*
 * Calls the Kotlin suspend extensions getUser and getUserOrNull from Java by passing a
 * Continuation as the last argument. They run against two MRGSAuthentication lambdas that answer
 * at once, one with a user and one with an MRGSError.
 */
package games.my.mrgs.authentication.internal.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSUser;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

public class MRGSAuthenticationExtTest {
    private final MRGSUser user = new MRGSUser() {};
    private final MRGSAuthentication signedIn = callback -> callback.onSuccess(user);
    private final MRGSAuthentication failing = callback -> callback.onError(new MRGSError(7, "no session"));

    /** The callbacks answer at once, so the suspend calls return their result without suspending. */
    private static final Continuation<MRGSUser> NOT_SUSPENDED = new Continuation<>() {
        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        public void resumeWith(Object result) {
            // Throwing here fails the test if either call suspends instead of returning its result
            // directly.
            throw new AssertionError("suspended");
        }
    };

    @Test
    public void currentUserOrItsError() {
        assertSame(user, MRGSAuthenticationExtKt.getUser(signedIn, NOT_SUSPENDED));
        assertSame(user, MRGSAuthenticationExtKt.getUserOrNull(signedIn, NOT_SUSPENDED));

        // getUser throws an exception whose message is built from the error's code and text, here
        // 7 and "no session"; getUserOrNull returns null instead.
        Exception error = assertThrows(Exception.class, () -> MRGSAuthenticationExtKt.getUser(failing, NOT_SUSPENDED));
        assertEquals("code: 7, message: no session", error.getMessage());
        assertNull(MRGSAuthenticationExtKt.getUserOrNull(failing, NOT_SUSPENDED));
    }
}
