/*
 * Answers every MRGSMyGames call while no working implementation has been set, returning fixed
 * defaults rather than doing any real work. Each method first logs its own call through
 * MRGSLog.function() and then logs the shared not-initialized message through
 * printInitializationProblem. The query methods return fixed values: false for the login and
 * cached-session checks, and a literal social id. Only isLoggedIn(callback), isSubscribed and the
 * two subscribe overloads that take a callback report back to their callers. The brand-hiding flag
 * is the one piece of state kept, so its setter and getter agree.
 */
package games.my.mrgs.authentication.mygames.internal

import android.app.Activity
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.authentication.MRGSAccessToken
import games.my.mrgs.authentication.MRGSAuthentication
import games.my.mrgs.authentication.MRGSAvatarCallback
import games.my.mrgs.authentication.MRGSLoginCallback
import games.my.mrgs.authentication.MRGSUser
import games.my.mrgs.authentication.internal.AuthErrors
import games.my.mrgs.authentication.mygames.MRGSMyGames
import games.my.mrgs.authentication.mygames.MRGSMyGamesHubPage
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer

/**
 * Stand-in used before MRGSMyGames is initialized: every call only logs the problem.
 */
internal class MyGamesFake : MRGSMyGames() {
    /**
     * This is the only value the class remembers; setHideBrandOccurrences writes it and
     * shouldHideBrandOccurrences reads it back, so a caller sees its own setting even before
     * initialization. It starts as false.
     */
    private var shouldHideBrandOccurrences = false

    override fun getSocialId(): String {
        MRGSLog.function()
        printInitializationProblem()
        // Returns a fixed id rather than failing, so callers asking for the social id still get a
        // non-null value.
        return "mygames"
    }

    override fun getAccessToken(callback: BiConsumer<MRGSAccessToken?, MRGSError?>) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun setIgnoreCachedSession(ignore: Boolean) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun shouldIgnoreCachedSession(): Boolean {
        MRGSLog.function()
        printInitializationProblem()
        return false
    }

    override fun isLoggedIn(): Boolean {
        MRGSLog.function()
        printInitializationProblem()
        return false
    }

    override fun isLoggedIn(callback: BiConsumer<Boolean?, MRGSError?>) {
        // Goes through the synchronous isLoggedIn, so this also logs and always reports false with
        // a null error, and the callback runs on the calling thread before this method returns.
        callback.accept(isLoggedIn(), null)
    }

    override fun getCurrentUser(callback: MRGSAuthentication.UserCallback) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun login(activity: Activity, callback: MRGSLoginCallback) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun login(activity: Activity, scopes: List<String?>?, callback: MRGSLoginCallback) {
        MRGSLog.function()
        printInitializationProblem()
    }

    @Deprecated("Deprecated in Java")
    override fun login(callback: MRGSLoginCallback) {
        MRGSLog.function()
        printInitializationProblem()
    }

    @Deprecated("Deprecated in Java")
    override fun login(
        scopes: List<String?>?,
        callback: MRGSLoginCallback
    ) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun logout() {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun setOnExternalLogoutListener(listener: MRGSAuthentication.OnExternalLogoutListener?) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun openHub() {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun openHub(page: MRGSMyGamesHubPage?) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun isSubscribed(callback: BiConsumer<Boolean?, MRGSError?>) {
        MRGSLog.function()
        // Unlike the other queries, this answers with both false and an API error, so a caller can
        // tell an uninitialized module from a real unsubscribed state. The callback runs before
        // the log line is written.
        callback.accept(false, AuthErrors.apiError("MRGSMyGames wasn't initialized."))
        printInitializationProblem()
    }

    override fun setOnSubscriptionListener(listener: MRGSMyGames.OnSubscriptionListener?) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun subscribe(activity: Activity) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun subscribe(activity: Activity, email: String?) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun subscribe(activity: Activity, callback: Consumer<MRGSError?>?) {
        MRGSLog.function()
        // The callback is optional here; when it is given, it receives the same not-initialized
        // API error that isSubscribed reports, and when it is null only the logging happens.
        callback?.accept(AuthErrors.apiError("MRGSMyGames wasn't initialized."))
        printInitializationProblem()
    }

    override fun subscribe(activity: Activity, email: String?, callback: Consumer<MRGSError?>?) {
        MRGSLog.function()
        // This is the same error path as the overload without an email; the email argument is not
        // used.
        callback?.accept(AuthErrors.apiError("MRGSMyGames wasn't initialized."))
        printInitializationProblem()
    }

    override fun setHideBrandOccurrences(shouldHide: Boolean) {
        MRGSLog.function()
        // The flag is stored before the log line so that a later shouldHideBrandOccurrences call
        // returns the value set here.
        shouldHideBrandOccurrences = shouldHide
        printInitializationProblem()
    }

    override fun shouldHideBrandOccurrences(): Boolean {
        MRGSLog.function()
        printInitializationProblem()
        return shouldHideBrandOccurrences
    }

    override fun getUserAvatar(info: MRGSUser, width: Int, height: Int, callback: MRGSAvatarCallback) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun getUserAvatar(info: MRGSUser, callback: MRGSAvatarCallback) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun setExcludedNetworks(socials: List<String?>?) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun setPrimaryNetwork(social: String?) {
        MRGSLog.function()
        printInitializationProblem()
    }

    private fun printInitializationProblem() {
        // This is the one message shared by every method, written at debug level.
        MRGSLog.d("MRGSMyGames wasn't initialized.")
    }
}
