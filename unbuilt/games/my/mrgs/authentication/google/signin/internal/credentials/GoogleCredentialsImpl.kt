/*
 * Signs a user in with Google through the Android Credential Manager and yields only an ID token
 * plus the profile fields the Google ID token credential carries. login builds an option limited
 * to already authorized accounts, and loginInternal runs the request on an IO coroutine; on
 * NoCredentialException it retries once with a Sign in with Google option. handleSignIn turns the
 * returned credential into an AuthToken, whose expiry is read from the JWT payload, and a user,
 * reports both to MRGSSocial and delivers Credentials on the main thread. No session is kept, so
 * the token, current-user and avatar queries report errors and isLoggedIn returns false.
 */
package games.my.mrgs.authentication.google.signin.internal.credentials

import android.app.Activity
import android.content.Context
import android.util.Base64

import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialOption
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException

import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException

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
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignInParams
import games.my.mrgs.authentication.internal.AuthErrors
import games.my.mrgs.authentication.internal.AuthToken
import games.my.mrgs.authentication.internal.AuthUser
import games.my.mrgs.authentication.internal.AuthUtils
import games.my.mrgs.authentication.internal.Credentials
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.optional.BiConsumer

import java.nio.charset.StandardCharsets

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * MRGSGoogleSignIn implementation with Credential Manager. Can't get User or AccessToken,
 * only idToken.
 */
class GoogleCredentialsImpl(context: Context, private val params: MRGSGoogleSignInParams) : MRGSGoogleSignIn() {
    /**
     * One manager serves both getCredential in loginInternal and clearCredentialState in logout.
     */
    private var credentialManager: CredentialManager = CredentialManager.create(context)

    /**
     * Base64url-decodes the payload, which is the second JWT section, and reads its exp claim; any
     * failure, such as a malformed token, bad JSON or a missing claim, is logged and yields 0.
     */
    private fun getExpirationTime(idToken: String): Long {
        try {
            // splitToken throws unless it finds exactly three sections, and the catch below
            // handles that.
            val jwtSections = splitToken(idToken)
            // JWT sections are base64url encoded without padding
            val jwtObject = JSONObject(
                String(
                    Base64.decode(jwtSections[1], Base64.URL_SAFE or Base64.NO_PADDING),
                    StandardCharsets.UTF_8
                )
            )
            return jwtObject.getLong("exp")
        } catch (e: Exception) {
            MRGSLog.d("GoogleCredentials get expiration time error: $e")
        }
        return 0
    }

    /**
     * The avatar URL stays null when the credential has no profile picture URI.
     */
    private fun getUserFromGoogleCredential(googleIdTokenCredential: GoogleIdTokenCredential): MRGSUser {
        return AuthUser.builder(googleIdTokenCredential.id, socialId)
            .withFirstName(googleIdTokenCredential.givenName)
            .withLastName(googleIdTokenCredential.familyName)
            .withAvatarUrl(googleIdTokenCredential.profilePictureUri?.toString())
            .build()
    }

    private suspend fun handleSignIn(
        response: GetCredentialResponse,
        callback: MRGSLoginCallback
    ) {
        // Only a CustomCredential whose type is the Google ID token type leads to a login; every
        // other credential is passed to the callback as an API error.
        when (val credential = response.credential) {
            is CustomCredential -> {
                // Other custom credential types are reported as errors.
                if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                    try {
                        val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
                        // The ID token is stored in the access-token slot, since Credential
                        // Manager returns no OAuth access token here.
                        val token = AuthToken.builder(socialId)
                            .withAccessToken(googleIdTokenCredential.idToken)
                            .withExpirationDate(getExpirationTime(googleIdTokenCredential.idToken))
                            .build()
                        val user = getUserFromGoogleCredential(googleIdTokenCredential)
                        // User info reaches MRGSSocial, and onLogin follows, before the caller's
                        // callback runs.
                        sendUserInfoToMRGS(token, user)
                        val credentials = Credentials(socialId)
                        credentials.accessToken = token
                        credentials.user = user
                        credentials.userId = user.userId
                        MRGSSocial.onLogin(socialId)

                        // This code runs on the IO dispatcher, so it switches to Main before
                        // calling back.
                        withContext(Dispatchers.Main) {
                            callback.onSuccess(credentials)
                        }

                    } catch (e: GoogleIdTokenParsingException) {
                        MRGSLog.d("GoogleCredentials received an invalid google id token response $e")

                        withContext(Dispatchers.Main) {
                            callback.onError(AuthErrors.apiError("GoogleCredentials received an invalid google id token response $e"))
                        }
                    }
                } else {
                    MRGSLog.d("GoogleCredentials Unexpected credential type: ${response.credential.type}")

                    withContext(Dispatchers.Main) {
                        callback.onError(AuthErrors.apiError("Unexpected credential type: ${response.credential.type}"))
                    }
                }
            }

            else -> {
                MRGSLog.d("GoogleCredentials unexpected type of credential")

                withContext(Dispatchers.Main) {
                    callback.onError(AuthErrors.apiError("Unexpected type of credential class: ${response.credential}"))
                }
            }
        }
    }

    private fun loginInternal(
        activity: Activity,
        credentialOption: CredentialOption,
        callback: MRGSLoginCallback
    ) {
        val getCredentialRequest: GetCredentialRequest = GetCredentialRequest.Builder()
            .addCredentialOption(credentialOption)
            .build()

        // Each call gets its own IO scope, so the suspending getCredential never blocks the
        // caller's thread.
        val coroutineScope = CoroutineScope(Dispatchers.IO)

        coroutineScope.launch {

            try {
                // The activity is passed so that Credential Manager can show its account picker
                // UI.
                val result = credentialManager.getCredential(activity, getCredentialRequest)
                handleSignIn(result, callback)
            } catch (e: NoCredentialException) {
                // The fallback option is tried once; when it also finds no credential, that is the error.
                if (credentialOption is GetSignInWithGoogleOption) {
                    MRGSLog.d("GoogleCredentials login credential exception: $e")
                    withContext(Dispatchers.Main) {
                        callback.onError(AuthErrors.apiError(e.message))
                    }
                    return@launch
                }
                MRGSLog.d("GoogleCredentials try login with google options")
                // For example, the first request is filtered to authorized accounts, finds none
                // and throws NoCredentialException. The code then retries with a Sign in with
                // Google option built from the same client ID. If that retry also throws
                // NoCredentialException, the check above reports the error.
                val googleIdOption = GetSignInWithGoogleOption.Builder(params.clientId).build()
                // The recursive call launches a new coroutine, and this one ends after starting
                // it.
                loginInternal(activity, googleIdOption, callback)
            } catch (e: GetCredentialException) {
                MRGSLog.d("GoogleCredentials login credential exception: $e")

                withContext(Dispatchers.Main) {
                    callback.onError(AuthErrors.apiError(e.message))
                }
            }
        }
    }

    private fun sendUserInfoToMRGS(accessToken: MRGSAccessToken, user: MRGSUser) {
        // User fields and token fields are merged into one bundle, so MRGSSocial receives them in
        // a single call.
        val userInfo = AuthUtils.toBundle(socialId, user)
        userInfo.putAll(AuthUtils.toBundle(accessToken))
        MRGSSocial.setUserInfo(userInfo)
    }

    // Splits a JWT into its header, payload and signature parts.
    @Throws(Exception::class)
    private fun splitToken(idToken: String): Array<String> {
        // Splits on literal dots and drops trailing empty pieces. "a.b.c" gives three parts. For
        // "a.b.", the empty signature is dropped, giving two parts, and the endsWith check below
        // restores it as "". "a.b" has no trailing dot, so it stays at two parts and throws.
        var parts = idToken.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (parts.size == 2 && idToken.endsWith(".")) {
            parts = arrayOf(parts[0], parts[1], "")
        }
        if (parts.size != 3) {
            throw Exception(
                String.format(
                    "GoogleCredentials The token was expected to have 3 parts, but got %s.",
                    parts.size
                )
            )
        }
        return parts
    }

    /**
     * This ID tags the token, the user, the Credentials and the MRGSSocial login notice.
     */
    override fun getSocialId(): String = "google_credentials"

    /**
     * No token is kept, so this always reports NOT_LOGGED_IN with a null token.
     */
    override fun getAccessToken(callback: BiConsumer<MRGSAccessToken, MRGSError>) {
        MRGSLog.function()
        callback.accept(null, MRGSError(MRGSAuthenticationError.NOT_LOGGED_IN.code, MRGSAuthenticationError.NOT_LOGGED_IN.description))
    }

    @Deprecated("It will be removed soon.")
    override fun getAchievements(): MRGSAchievements? {
        MRGSLog.function()
        MRGSLog.d("GoogleCredentials#getAchievements not supported.")
        return null
    }

    override fun getCurrentUser(callback: MRGSAuthentication.UserCallback) {
        MRGSLog.function()
        // No user is kept after login, so this always fails.
        callback.onError(AuthErrors.apiError("GoogleCredentials current user is always null!"))
    }

    @Deprecated("It will be removed soon.")
    override fun getLeaderBoards(): MRGSLeaderBoards? {
        MRGSLog.function()
        MRGSLog.d("GoogleCredentials#getLeaderBoards not supported.")
        return null
    }

    override fun getUserAvatar(info: MRGSUser, width: Int, height: Int, callback: MRGSAvatarCallback) {
        MRGSLog.function()
        callback.onError(AuthErrors.apiError("GoogleCredentials current user is always null! Can't get user avatar."))
    }

    override fun getUserAvatar(info: MRGSUser, callback: MRGSAvatarCallback) {
        MRGSLog.function()
        // Passes 0 by 0 to the sized overload, which fails no matter what size it gets.
        getUserAvatar(info, 0, 0, callback)
    }

    override fun isLoggedIn(callback: BiConsumer<Boolean, MRGSError>) {
        MRGSLog.function()
        // Always reports false with no error.
        callback.accept(isLoggedIn(), null)
    }

    override fun isLoggedIn(): Boolean {
        MRGSLog.function()
        return false
    }

    override fun login(activity: Activity, callback: MRGSLoginCallback) {
        MRGSLog.function()
        // The first attempt offers only accounts that already authorized this client and signs in
        // without a prompt when exactly one matches. Otherwise NoCredentialException triggers the
        // fallback in loginInternal.
        val googleIdOption = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(true)
            .setServerClientId(params.clientId)
            .setAutoSelectEnabled(true)
            .build()
        loginInternal(activity, googleIdOption, callback)
    }

    override fun login(activity: Activity, scopes: List<String>?, callback: MRGSLoginCallback) {
        MRGSLog.function()
        // Scopes are ignored, since only an ID token is requested.
        login(activity, callback)
    }

    override fun login(callback: MRGSLoginCallback) {
        MRGSLog.function()
        // Uses MRGService's current activity; the return skips the error path when one exists.
        MRGService.getInstance().currentActivity?.let {
            login(it, callback)
            return
        }

        MRGSLog.d("GoogleCredentials can't logged in, activity is null!")
        // The error is posted to the UI thread, the same thread the other login callbacks run on.
        MRGSThreadUtil.runOnUiThread {
            callback.onError(AuthErrors.apiError("GoogleCredentials can't logged in, activity is null!"))
        }
    }

    override fun login(scopes: List<String>?, callback: MRGSLoginCallback) {
        MRGSLog.function()
        login(callback)
    }

    override fun logout() {
        MRGSLog.function()
        // Clearing runs in the background; a failure is only logged, and no caller is told.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                credentialManager.clearCredentialState(ClearCredentialStateRequest())
                MRGSLog.d("GoogleCredentials logout success.")
            } catch (ex: Exception) {
                MRGSLog.d("GoogleCredentials can't logged out: $ex")
            }
        }
    }

    override fun setOnExternalLogoutListener(listener: MRGSAuthentication.OnExternalLogoutListener?) {
        MRGSLog.function()
        // The listener is ignored.
        MRGSLog.d("GoogleCredentials#setOnExternalLogoutListener not supported.")
    }
}
