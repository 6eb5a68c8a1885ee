/*
 * Forwards every MRGSMyGames call to whatever implementation is held in base, which is a
 * MyGamesFake until setBase installs another. Callers keep one wrapper reference while the working
 * implementation is swapped in later, so setBase is the step that moves all later calls from
 * logged defaults to real behaviour. Extra methods that exist only on MyGamesImpl (access token,
 * app start, localisation, host) check the current base type. When base is anything else, they
 * return null, return an empty string or do nothing. Settings made before setBase go to the old
 * base and are not copied to the new one.
 */
package games.my.mrgs.authentication.mygames.internal

import android.app.Activity
import games.my.mrgs.MRGSError
import games.my.mrgs.authentication.MRGSAccessToken
import games.my.mrgs.authentication.MRGSAuthentication
import games.my.mrgs.authentication.MRGSAvatarCallback
import games.my.mrgs.authentication.MRGSLoginCallback
import games.my.mrgs.authentication.MRGSUser
import games.my.mrgs.authentication.mygames.MRGSMyGames
import games.my.mrgs.authentication.mygames.MRGSMyGamesHubPage
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer

/**
 * Delegates every call to the current implementation, which starts as [MyGamesFake].
 */
class MyGamesWrapper : MRGSMyGames() {
    /**
     * Replaced only through setBase; every override reads it at call time, so a swap takes effect
     * from the next call.
     */
    private var base: MRGSMyGames = MyGamesFake()

    override fun getSocialId(): String = base.socialId

    /**
     * This synchronous lookup is not an override; it returns null until a MyGamesImpl is
     * installed. The explicit cast is needed because base is a mutable property, which Kotlin does
     * not smart-cast after the is check.
     */
    fun getAccessToken(): MRGSAccessToken? {
        return if (base is MyGamesImpl) {
            (base as MyGamesImpl).getAccessToken()
        } else {
            null
        }
    }

    override fun getAccessToken(callback: BiConsumer<MRGSAccessToken?, MRGSError?>) {
        base.getAccessToken(callback)
    }

    override fun setIgnoreCachedSession(ignore: Boolean) = base.setIgnoreCachedSession(ignore)

    override fun shouldIgnoreCachedSession(): Boolean = base.shouldIgnoreCachedSession()

    override fun isLoggedIn(): Boolean = base.isLoggedIn

    override fun isLoggedIn(callback: BiConsumer<Boolean?, MRGSError?>) {
        base.isLoggedIn(callback)
    }

    override fun getCurrentUser(callback: MRGSAuthentication.UserCallback) {
        base.getCurrentUser(callback)
    }

    override fun login(activity: Activity, callback: MRGSLoginCallback) = base.login(activity, callback)

    override fun login(activity: Activity, scopes: List<String?>?, callback: MRGSLoginCallback) = base.login(activity, scopes, callback)

    @Deprecated("Deprecated in Java")
    override fun login(callback: MRGSLoginCallback) = base.login(callback)

    @Deprecated("Deprecated in Java")
    override fun login(scopes: List<String?>?, callback: MRGSLoginCallback) = base.login(scopes, callback)

    override fun logout() = base.logout()

    override fun setOnExternalLogoutListener(listener: MRGSAuthentication.OnExternalLogoutListener?) {
        base.setOnExternalLogoutListener(listener)
    }

    override fun openHub() = base.openHub()

    override fun openHub(page: MRGSMyGamesHubPage?) = base.openHub(page)

    override fun isSubscribed(callback: BiConsumer<Boolean?, MRGSError?>) {
        base.isSubscribed(callback)
    }

    override fun setOnSubscriptionListener(listener: MRGSMyGames.OnSubscriptionListener?) {
        base.setOnSubscriptionListener(listener)
    }

    override fun subscribe(activity: Activity) {
        base.subscribe(activity)
    }

    override fun subscribe(activity: Activity, email: String?) {
        base.subscribe(activity, email)
    }

    override fun subscribe(activity: Activity, callback: Consumer<MRGSError?>?) {
        base.subscribe(activity, callback)
    }

    override fun subscribe(activity: Activity, email: String?, callback: Consumer<MRGSError?>?) {
        base.subscribe(activity, email, callback)
    }

    override fun setHideBrandOccurrences(shouldHide: Boolean) {
        base.setHideBrandOccurrences(shouldHide)
    }

    override fun shouldHideBrandOccurrences(): Boolean {
        return base.shouldHideBrandOccurrences()
    }

    override fun getUserAvatar(info: MRGSUser, width: Int, height: Int, callback: MRGSAvatarCallback) {
        base.getUserAvatar(info, width, height, callback)
    }

    override fun getUserAvatar(info: MRGSUser, callback: MRGSAvatarCallback) {
        base.getUserAvatar(info, callback)
    }

    override fun setExcludedNetworks(socials: List<String?>?) {
        base.setExcludedNetworks(socials)
    }

    override fun setPrimaryNetwork(social: String?) {
        base.setPrimaryNetwork(social)
    }

    /**
     * Swaps the target for all later calls; anything set on the previous base, such as the
     * brand-hiding flag, stays with that object and is not carried over.
     */
    fun setBase(base: MRGSMyGames) {
        this.base = base
    }

    /**
     * This is a no-op while base is the fake, so the app-start work only happens if setBase has
     * already installed a MyGamesImpl.
     */
    fun onAppStart() {
        if (base is MyGamesImpl) {
            (base as MyGamesImpl).onAppStart()
        }
    }

    /**
     * The value is dropped, not stored, when base is not a MyGamesImpl, so a call made before
     * setBase has no later effect.
     */
    fun setLocalisationEnabled(isEnabled: Boolean) {
        if (base is MyGamesImpl) {
            (base as MyGamesImpl).setLocalisationEnabled(isEnabled)
        }
    }

    /**
     * Returns "" rather than null when base is not a MyGamesImpl, so callers get a non-null String
     * in both cases.
     */
    fun getHost(): String {
        return if (base is MyGamesImpl) {
            (base as MyGamesImpl).getHost()
        } else ""
    }
}
