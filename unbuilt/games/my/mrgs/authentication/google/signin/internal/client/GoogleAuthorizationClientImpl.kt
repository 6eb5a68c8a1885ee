/*
 * Signs a user in with Google through the Identity authorization client, asking only for the
 * "profile" scope, and keeps the resulting access token in currentToken. Login, both isLoggedIn
 * variants and getAccessToken each start the same authorize task on an activity, and any token it
 * yields is cached through setCurrentToken. When no token is ready, login launches the returned
 * pending intent through AuthorizationClientActivity. Once a token is set, getCurrentUser fetches
 * /userinfo on the IO dispatcher under a mutex, and login passes the user and token to MRGSSocial.
 * Login, user and avatar results reach the caller on the main thread, and logout only clears the
 * cached token and user.
 */
package games.my.mrgs.authentication.google.signin.internal.client

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSSocial
import games.my.mrgs.MRGService
import games.my.mrgs.authentication.MRGSAccessToken
import games.my.mrgs.authentication.MRGSAchievements
import games.my.mrgs.authentication.MRGSAuthentication
import games.my.mrgs.authentication.MRGSAuthenticationError
import games.my.mrgs.authentication.MRGSAvatarCallback
import games.my.mrgs.authentication.MRGSLeaderBoards
import games.my.mrgs.authentication.MRGSLoginCallback
import games.my.mrgs.authentication.MRGSUser
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignIn
import games.my.mrgs.authentication.internal.AuthErrors
import games.my.mrgs.authentication.internal.AuthToken
import games.my.mrgs.authentication.internal.AuthUser
import games.my.mrgs.authentication.internal.AuthUtils
import games.my.mrgs.authentication.internal.Credentials
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.RestClient
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.OnResultCallback
import games.my.mrgs.utils.optional.BiConsumer
import java.io.IOException
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class GoogleAuthorizationClientImpl : MRGSGoogleSignIn() {
    // hold access token if user has already logged in
    internal var currentToken: MRGSAccessToken? = null

    /**
     * Serializes getUser, so only one /userinfo request runs at a time and writes to currentUser
     * never interleave.
     */
    private val mutex = Mutex()
    // hold user info from /userinfo if user has already logged in
    private var currentUser: MRGSUser? = null

    /**
     * Reuses the drawable's own bitmap when it has one; otherwise renders into a new ARGB_8888
     * bitmap of the intrinsic size (a 96x64 drawable gives 96x64), falling back to 120x120 when
     * either dimension is not positive, as with drawables that report -1.
     */
    internal fun drawableToBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable && drawable.bitmap != null) return drawable.bitmap

        val bitmap = if (drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) {
            Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        } else {
            Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888)
        }

        val canvas = Canvas(bitmap)
        // The drawable paints into its bounds, so without this a drawable with empty bounds would
        // leave the bitmap blank.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * Builds one request for the profile scope only. The task resolves with an access token when
     * access is already granted, or with a pending intent when the user still has to consent.
     */
    private fun getAuthorizationResultTask(activity: Activity): Task<AuthorizationResult> {
        val requestedScopes = listOf(Scope("profile"))
        val authorizationRequest = AuthorizationRequest.builder()
                .setRequestedScopes(requestedScopes)
                .build()
        return Identity.getAuthorizationClient(activity)
                .authorize(authorizationRequest)
    }

    /**
     * Must run off the main thread, because execute below blocks; getCurrentUser launches it on
     * Dispatchers.IO.
     */
    internal suspend fun getUser(callback: MRGSAuthentication.UserCallback) {
        try {
            mutex.withLock {
                val client = RestClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(5, TimeUnit.SECONDS)
                        .build()

                // The token travels as a query parameter; a null currentToken formats as the text
                // "null", so Google rejects the request and the catch reports an error.
                val url = String.format("https://www.googleapis.com/oauth2/v1/userinfo?alt=json&access_token=%s",
                        currentToken?.accessToken)

                val request = HttpRequest.Builder().url(url).get().build()

                // Synchronous call; the read timeout of 5 s bounds how long the body read may
                // stall.
                val response = client.newCall(request).execute()
                if (!response.isSuccessful) {
                    throw IOException("Can't get user profile,response.code:${response.code()} - ${response.message()}")
                } else {
                    val result = response.body()
                    if (result.isNullOrEmpty()) {
                        throw IOException("User data profile is empty")
                    }
                    val jsonObject = JSONObject(result)
                    // optString yields "" for missing fields, so a profile without names or
                    // picture still builds a user instead of throwing.
                    val user = AuthUser.builder(jsonObject.optString("id"), socialId)
                            .withFirstName(jsonObject.optString("given_name"))
                            .withLastName(jsonObject.optString("family_name"))
                            .withAvatarUrl(jsonObject.optString("picture"))
                            .build()

                    /** save current user data from /userinfo for next calls **/
                    currentUser = user
                    // Runs while the lock is still held, so the callback finishes before the next
                    // queued getUser starts its request.
                    withContext(Dispatchers.Main) {
                        callback.onSuccess(user)
                    }
                }
            }
        } catch (e: Exception) {
            // Non-2xx status, empty body, malformed JSON and network errors all end here and
            // become one API error delivered on the main thread.
            MRGSLog.d("GoogleAuthorizationClient Can't get user profile: $e")
            withContext(Dispatchers.Main) {
                callback.onError(AuthErrors.apiError("Can't get user profile: $e"))
            }
        }
    }

    /**
     * Shared by both login paths, the immediate token and the consent-activity token. It caches
     * the token, then enriches the credentials with the profile before reporting.
     */
    internal fun handleResultWithToken(accessTokenId: String, callback: MRGSLoginCallback) {
        setCurrentToken(accessTokenId)
        val credentials = Credentials(socialId)
        credentials.accessToken = currentToken
        // getCurrentUser runs another authorize check before fetching the profile, so this makes a
        // second authorize round trip.
        getCurrentUser(object: MRGSAuthentication.UserCallback {
            override fun onSuccess(user: MRGSUser) {
                credentials.setUser(user)
                credentials.userId = user.userId
                sendUserInfoToMRGS(credentials.accessToken, user)
                MRGSThreadUtil.runOnUiThread {
                    callback.onSuccess(credentials)
                }
            }

            // A failed profile fetch still counts as a successful login: the caller gets
            // credentials carrying only the token, with no user or userId set.
            override fun onError(error: MRGSError) {
                MRGSLog.d("GoogleAuthorizationClient can't get user: $error")
                MRGSThreadUtil.runOnUiThread {
                    callback.onSuccess(credentials)
                }
            }
        })
        // Runs right after the asynchronous user request is started, so MRGSSocial learns of the
        // login before the user info is sent.
        MRGSSocial.onLogin(socialId)
    }

    /**
     * Synchronous check. A cached non-empty token returns true at once; otherwise it waits at most
     * 350 ms for a fresh authorize result. A timeout, a missing activity, or a call on the main
     * thread (where Tasks.await throws) all yield false.
     */
    private fun isLoggedInBlock(): Boolean {
        if (!currentToken?.accessToken.isNullOrEmpty()) {
            return true
        }

        MRGService.getInstance().currentActivity?.let {
            val authorizationResultTask = getAuthorizationResultTask(it)
            try {
                val authorizationResult = Tasks.await(authorizationResultTask, 350, TimeUnit.MILLISECONDS)
                authorizationResult?.accessToken?.let {
                    setCurrentToken(it)
                    return true
                }
            } catch (e: Exception) {
                MRGSLog.d("GoogleAuthorizationClient get exception when await result: $e")
            }
        }
        return false
    }

    /**
     * Checks for an app context and a non-empty avatar URL on the calling thread, and reports
     * either failure at once. It then downloads and decodes the image on the IO dispatcher.
     */
    private fun loadUserAvatar(user: MRGSUser, callback: MRGSAvatarCallback) {
        val context = MRGService.getAppContext() ?: run {
            callback.onError(AuthErrors.apiError("AppContext not set"))
            return
        }
        val avatarUrl = user.avatarUrl
        if(avatarUrl.isEmpty()) {
            callback.onError(AuthErrors.apiError("avatar uri is null or empty"))
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // use closes the stream even when decoding throws; createFromStream returns null
                // for data it cannot decode, which the elvis branch reports.
                val drawable = URL(avatarUrl).openStream().use { Drawable.createFromStream(it, null) }
                drawable?.let {
                    val bitmap = drawableToBitmap(it)
                    withContext(Dispatchers.Main) {
                        callback.onSuccess(bitmap)
                    }
                } ?: withContext(Dispatchers.Main) {
                    callback.onError(AuthErrors.apiError("Couldn't retrieve avatar, drawable is null"))
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    callback.onError(AuthErrors.apiError("Couldn't retrieve avatar: $e"))
                }
            }
        }
    }

    /**
     * Merges the user bundle and the token bundle into one; with putAll, token keys overwrite user
     * keys of the same name.
     */
    internal fun sendUserInfoToMRGS(accessToken: MRGSAccessToken, user: MRGSUser) {
        val userInfo = AuthUtils.toBundle(socialId, user)
        userInfo.putAll(AuthUtils.toBundle(accessToken))
        MRGSSocial.setUserInfo(userInfo)
    }

    /**
     * Every token is tagged with socialId and carries only the access token string.
     */
    internal fun setCurrentToken(token: String) {
        currentToken = AuthToken.builder(socialId).withAccessToken(token).build()
    }

    // region MRGSAuthentication
    @Deprecated(message = "It will be removed soon.")
    override fun getAchievements(): MRGSAchievements? {
        MRGSLog.function()
        MRGSLog.d("GoogleAuthorizationClient#getAchievements not supported.")
        return null
    }

    /**
     * Always starts a new authorize request rather than returning the cached token. When consent
     * is still needed, no token comes back and the result is NOT_LOGGED_IN without showing any UI;
     * with no current activity it is NOT_AVAILABLE.
     */
    override fun getAccessToken(callback: BiConsumer<MRGSAccessToken?, MRGSError?>) {
        MRGSLog.function()
        MRGService.getInstance().currentActivity?.let {
            val authorizationResultTask = getAuthorizationResultTask(it)
            authorizationResultTask
                    .addOnSuccessListener { authorizationResult ->
                        authorizationResult.accessToken?.let { accessToken ->
                            setCurrentToken(accessToken)
                            callback.accept(currentToken, null)
                        } ?: callback.accept(null, MRGSError(MRGSAuthenticationError.NOT_LOGGED_IN.code,
                                MRGSAuthenticationError.NOT_LOGGED_IN.description))
                    }
                    .addOnFailureListener {
                        callback.accept(null, MRGSError(MRGSAuthenticationError.NOT_LOGGED_IN.code,
                                MRGSAuthenticationError.NOT_LOGGED_IN.description))
                    }
        } ?: run {
            callback.accept(null, MRGSError(MRGSAuthenticationError.NOT_AVAILABLE.code, "Current activity is null."))
        }
    }

    override fun getCurrentUser(callback: MRGSAuthentication.UserCallback) {
        MRGSLog.function()

        // Every branch of isLoggedIn passes a non-null Boolean, which keeps the !! from throwing;
        // the error argument is dropped, so any failure reports notLoggedIn.
        isLoggedIn { loggedIn: Boolean?, _: MRGSError? ->
            if (!loggedIn!!) {
                callback.onError(AuthErrors.notLoggedIn())
            } else {
                // A fresh scope tied to no lifecycle; the IO dispatcher is needed because getUser
                // blocks on the HTTP call.
                CoroutineScope(Dispatchers.IO).launch() {
                    getUser(callback)
                }
            }
        }

    }

    @Deprecated(message = "It will be removed soon.")
    override fun getLeaderBoards(): MRGSLeaderBoards? {
        MRGSLog.function()
        MRGSLog.d("GoogleAuthorizationClient#getLeaderBoards not supported.")
        return null
    }

    override fun getUserAvatar(info: MRGSUser, width: Int, height: Int, callback: MRGSAvatarCallback) {
        MRGSLog.function()
        // Posting to the UI thread means even the early failures in loadUserAvatar, which skip the
        // coroutine, reach the callback on that thread.
        MRGSThreadUtil.runOnUiThread {
            loadUserAvatar(info, callback)
        }
    }

    override fun getUserAvatar(info: MRGSUser, callback: MRGSAvatarCallback) {
        MRGSLog.function()
        // Delegates with zero width and height.
        getUserAvatar(info, 0, 0, callback)
    }

    /**
     * Also refreshes currentToken as a side effect whenever the authorize result already holds a
     * token; a result needing consent reports false with no error.
     */
    override fun isLoggedIn(callback: BiConsumer<Boolean?, MRGSError?>) {
        MRGSLog.function()
        MRGService.getInstance().currentActivity?.let {
            getAuthorizationResultTask(it)
                    .addOnSuccessListener { authorizationResult ->
                        authorizationResult?.accessToken?.let { accessToken ->
                            setCurrentToken(accessToken)
                            callback.accept(true, null)
                        } ?: callback.accept(false, null)
                    }
                    .addOnFailureListener { exception: Exception ->
                        callback.accept(false, AuthErrors.apiError("GoogleAuthorizationClient $exception"))
                    }
        } ?: run {
            callback.accept(false, AuthErrors.apiError("GoogleAuthorizationClient current activity is null."))
        }
    }

    /**
     * Blocking variant; see isLoggedInBlock for the 350 ms limit and the main-thread case.
     */
    override fun isLoggedIn(): Boolean {
        return isLoggedInBlock()
    }

    /**
     * Three outcomes from the authorize task: a ready token goes straight to
     * handleResultWithToken, a pending intent opens the consent screen, and neither or a failed
     * task reports an error.
     */
    override fun login(activity: Activity, callback: MRGSLoginCallback) {
        MRGSLog.function()
        getAuthorizationResultTask(activity)
                .addOnSuccessListener { authorizationResult ->
                    authorizationResult.accessToken?.let { accessToken ->
                        MRGSLog.d("GoogleAuthorizationClient has exist accessToken.")
                        handleResultWithToken(accessToken, callback)
                    } ?: run {
                        authorizationResult.pendingIntent?.let {
                            MRGSLog.d("GoogleAuthorizationClient start authorize activity with pendingIntent.")
                            // The consent screen returns the raw token string, which then takes
                            // the same path as a ready token.
                            AuthorizationClientActivity.startActivity(activity, it, object : OnResultCallback<String, MRGSError> {
                                override fun onSuccess(accessTokenId: String) {
                                    handleResultWithToken(accessTokenId, callback)
                                }

                                override fun onFailure(error: MRGSError) {
                                    MRGSThreadUtil.runOnUiThread {
                                        callback.onError(error)
                                    }
                                }
                            })
                        } ?: run {
                            MRGSThreadUtil.runOnUiThread {
                                callback.onError(AuthErrors.apiError("GoogleAuthorizationClient can't get any result"))
                            }
                        }
                    }
                }
                .addOnFailureListener { exception ->
                    MRGSLog.d("GoogleAuthorizationClient Has OnFailure: $exception")
                    MRGSThreadUtil.runOnUiThread {
                        callback.onError(AuthErrors.apiError("$exception"))
                    }
                }
    }

    override fun login(activity: Activity, scopes: List<String>, callback: MRGSLoginCallback) {
        login(activity, callback)
    }

    /**
     * Falls back to the app's current activity and reports an error on the UI thread when there is
     * none.
     */
    override fun login(callback: MRGSLoginCallback) {
        // start activity result for getting access token, account list select form
        MRGService.getInstance().currentActivity?.let {
            login(it, callback)
        } ?: run {
            MRGSLog.d("GoogleAuthorizationClient can't logged in, activity is null!")
            MRGSThreadUtil.runOnUiThread {
                callback.onError(AuthErrors.apiError("GoogleAuthorizationClient can't logged in, activity is null!"))
            }
        }
    }

    override fun login(scopes: List<String>, callback: MRGSLoginCallback) {
        login(callback)
    }

    /**
     * Clears only the local cache and makes no call to Google, so a later login or isLoggedIn may
     * get a token again without any prompt.
     */
    override fun logout() {
        MRGSLog.function()
        currentToken = null
        currentUser = null
    }

    override fun setOnExternalLogoutListener(listener: MRGSAuthentication.OnExternalLogoutListener?) {
        MRGSLog.function()
        MRGSLog.d("GoogleAuthorizationClient#setOnExternalLogoutListener not supported.")
    }

    /**
     * This id tags every token, user, credentials object and MRGSSocial call made by this client.
     */
    override fun getSocialId(): String {
        return "google_authorize_client"
    } // endregion MRGSAuthentication
}
