/*
 * Bridges the callback-based TransferManager.requestAsync into a suspend function. The caller
 * suspends until a callback fires, then gets the HttpResponse as the return value or has the
 * IOException thrown where it awaited.
 */
package games.my.mrgs.internal.utils

import games.my.mrgs.internal.TransferManager
import games.my.mrgs.internal.api.Call
import games.my.mrgs.internal.api.Callback
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.HttpResponse
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

suspend fun makeHttpRequest(request: HttpRequest): HttpResponse = suspendCoroutine {
    TransferManager.requestAsync(request, object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            it.resumeWithException(e)
        }

        override fun onResponse(call: Call, response: HttpResponse) {
            it.resume(response)
        }
    })
}
