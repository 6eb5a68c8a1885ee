/*
 * Describes a hub page as a map of parameters, exposed internally through params. The constructor
 * is private, so instances come only from the companion. Fixed pages set only the content key.
 * Factories add one more key, product_id or code.
 */
package games.my.mrgs.authentication.mygames

class MRGSMyGamesHubPage private constructor(internal val params: Map<String, Any>) {

    companion object {
        @JvmStatic
        val PAGE_HOME = MRGSMyGamesHubPage(mapOf("content" to "home"))
        @JvmStatic
        val PAGE_ABOUT = MRGSMyGamesHubPage(mapOf("content" to "about"))
        @JvmStatic
        val PAGE_ADVENT = MRGSMyGamesHubPage(mapOf("content" to "advent"))
        @JvmStatic
        val PAGE_EVENTS = MRGSMyGamesHubPage(mapOf("content" to "events"))
        @JvmStatic
        val PAGE_GIFTS = MRGSMyGamesHubPage(mapOf("content" to "gifts"))
        @JvmStatic
        val PAGE_NEWS = MRGSMyGamesHubPage(mapOf("content" to "news"))
        @JvmStatic
        val PAGE_PROMO_CODE = MRGSMyGamesHubPage(mapOf("content" to "promocode"))
        @JvmStatic
        val PAGE_SHOP = MRGSMyGamesHubPage(mapOf("content" to "items"))
        @JvmStatic
        val PAGE_TOP_UP = MRGSMyGamesHubPage(mapOf("content" to "top_up"))

        @JvmStatic
        fun customPage(params: Map<String, Any>) = MRGSMyGamesHubPage(params.toMap())

        @JvmStatic
        fun giftsPage(productId: String) =
            MRGSMyGamesHubPage(mapOf("content" to "gifts", "product_id" to productId))

        @JvmStatic
        fun newsPage(newsSlug: String) =
            MRGSMyGamesHubPage(mapOf("content" to "news", "product_id" to newsSlug))

        @JvmStatic
        fun promoCodePage(code: String) =
            MRGSMyGamesHubPage(mapOf("content" to "promocode", "code" to code))

        @JvmStatic
        fun shopPage(productId: String) =
            MRGSMyGamesHubPage(mapOf("content" to "items", "product_id" to productId))

        @JvmStatic
        fun topUpPage(productId: String) =
            MRGSMyGamesHubPage(mapOf("content" to "top_up", "product_id" to productId))
    }
}
