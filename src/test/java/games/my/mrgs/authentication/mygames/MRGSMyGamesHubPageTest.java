/*
 * Checks the parameter maps that MRGSMyGamesHubPage values carry. Each fixed page sets only
 * content, and each factory adds one key: product_id, or code for promo codes. customPage keeps
 * its own copy of the map it is given.
 */
package games.my.mrgs.authentication.mygames;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class MRGSMyGamesHubPageTest {
    /** params is internal in Kotlin; Java sees it under the module's name. */
    private static Map<String, Object> params(MRGSMyGamesHubPage page) {
        return page.getParams$lovers();
    }

    @Test
    public void pagesCarryTheirParams() {
        assertEquals(Map.of("content", "home"), params(MRGSMyGamesHubPage.getPAGE_HOME()));
        assertEquals(Map.of("content", "items"), params(MRGSMyGamesHubPage.getPAGE_SHOP()));
        assertEquals(Map.of("content", "promocode"), params(MRGSMyGamesHubPage.getPAGE_PROMO_CODE()));
        assertEquals(Map.of("content", "top_up"), params(MRGSMyGamesHubPage.getPAGE_TOP_UP()));
        // Factories keep the content value of the matching fixed page and add product_id, except
        // promoCodePage, which adds code.
        assertEquals(Map.of("content", "gifts", "product_id", "p1"), params(MRGSMyGamesHubPage.giftsPage("p1")));
        assertEquals(Map.of("content", "news", "product_id", "slug"), params(MRGSMyGamesHubPage.newsPage("slug")));
        assertEquals(Map.of("content", "promocode", "code", "C0DE"), params(MRGSMyGamesHubPage.promoCodePage("C0DE")));
        assertEquals(Map.of("content", "items", "product_id", "p2"), params(MRGSMyGamesHubPage.shopPage("p2")));
        assertEquals(Map.of("content", "top_up", "product_id", "p3"), params(MRGSMyGamesHubPage.topUpPage("p3")));
    }

    @Test
    public void customPageKeepsACopyOfItsParams() {
        Map<String, Object> source = new HashMap<>(Map.of("screen", "x"));
        MRGSMyGamesHubPage page = MRGSMyGamesHubPage.customPage(source);
        // Changing the caller's map after customPage still leaves the page's params at "x".
        source.put("screen", "y");
        assertEquals(Map.of("screen", "x"), params(page));
    }
}
