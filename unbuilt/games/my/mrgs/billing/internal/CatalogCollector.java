/*
 * Loads the Facebook cloud gaming catalog and turns each entry into a BillingProduct tagged with
 * the type supplied for its SKU. collect stores the callback and then starts the fetch; the
 * response either goes to reportError, which calls onFailed, or to finishLoading, which parses the
 * array and calls onSuccess. skuTypes is filled once from the constructor pairs and is only read
 * afterwards, while products collects the parsed results. Entries with no id or no known type are
 * logged and skipped, so success can carry fewer products than were requested, or none.
 */
package games.my.mrgs.billing.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.FacebookRequestError;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class CatalogCollector implements Collector<List<BillingProduct>> {

    @NonNull
    private final Map<String, String> skuTypes;
    @NonNull
    private final Context context;
    @NonNull
    private final List<BillingProduct> products;

    private ResultCallback<List<BillingProduct>> callback;

    public CatalogCollector(@NonNull final Context context,
                            @NonNull final Set<? extends MRGSPair<String, String>> skuDetails) {
        // Keyed by SKU; if two pairs share a SKU, the type from the pair iterated last wins.
        this.skuTypes = new TreeMap<>();
        this.context = context;
        this.products = new ArrayList<>(skuDetails.size());
        for (final MRGSPair<String, String> pair : skuDetails) {
            skuTypes.put(pair.first, pair.second);
        }
    }

    private void reportError(@NonNull final FacebookRequestError error) {
        MRGSLog.d("MRGSBillingCollector error loading skuDetails. Response message: " + error);
        final MRGSError mrgsError = MRGSBillingError.facebook(error.getErrorCode(),
                error.getErrorMessage());
        // The callback is set in collect before any request, so it is non-null here.
        callback.onFailed(mrgsError);
    }

    private void parseProducts(@NonNull final JSONArray json) {
        // Each entry has its own try, so one malformed entry is logged and skipped without
        // dropping the rest.
        for (int i = 0; i < json.length(); i++) {
            try {
                final JSONObject item = json.getJSONObject(i);
                final String id = item.optString("productID");
                if (MRGSStringUtils.isEmpty(id)) {
                    throw new IllegalStateException("Product id cannot be null or empty.");
                }
                // An id the catalog returns but the caller never asked for has no type here, so
                // that entry is skipped.
                final String type = skuTypes.get(id);
                if (MRGSStringUtils.isEmpty(type)) {
                    throw new IllegalStateException("Product type cannot be null or empty.");
                }
                final BillingProduct product = new BillingProduct(item, type);
                products.add(product);
            } catch (Throwable t) {
                MRGSLog.d("MRGSBillingCollector error parse skuDetails: " + t);
            }
        }
    }

    private void finishLoading(@Nullable final JSONArray json) {
        // A null array still ends in onSuccess, with whatever products holds.
        if (json != null) {
            parseProducts(json);
        }
        callback.onSuccess(products);
    }

    void fetchCatalog() {
        InAppPurchaseLibrary.getCatalog(context, response -> {
            // An error takes precedence; the JSON array is read only when no error is present.
            if (response.getError() != null) reportError(response.getError());
            else finishLoading(response.getJSONArray());
        });
    }

    @Override
    public void collect(@NonNull ResultCallback<List<BillingProduct>> callback) {
        this.callback = callback;
        fetchCatalog();
    }
}
