/*
 * Wraps the callback-based getCurrentUser in suspend functions, so coroutine code can wait for the
 * current user.
 */
package games.my.mrgs.authentication.internal.utils

import games.my.mrgs.MRGSError
import games.my.mrgs.authentication.MRGSAuthentication
import games.my.mrgs.authentication.MRGSUser
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Suspends until the callback fires. An MRGSError becomes a plain Exception whose message carries
 * the error's code and text. Under suspendCoroutine, a second callback would throw
 * IllegalStateException.
 */
suspend fun MRGSAuthentication.getUser(): MRGSUser =
    suspendCoroutine { continuation ->
        this.getCurrentUser(object : MRGSAuthentication.UserCallback {
            override fun onError(e: MRGSError) {
                continuation.resumeWithException(Exception("code: ${e.errorCode}, message: ${e.errorText}"))
            }

            override fun onSuccess(user: MRGSUser) {
                continuation.resume(user)
            }
        })
    }

/**
 * Waits the same way, but any error resumes with null and its details are discarded.
 */
suspend fun MRGSAuthentication.getUserOrNull(): MRGSUser? =
    suspendCoroutine { continuation ->
        this.getCurrentUser(object : MRGSAuthentication.UserCallback {
            override fun onError(error: MRGSError) {
                continuation.resume(null)
            }

            override fun onSuccess(user: MRGSUser) {
                continuation.resume(user)
            }
        })
    }
