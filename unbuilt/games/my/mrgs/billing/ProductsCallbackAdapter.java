/*
 * Receives the result of one products request from ProductsTask. Loaded products are stored in
 * HuaweiBilling before the response is built, and each requested SKU that came back without
 * details is listed as invalid. Errors are passed on unchanged as an error response.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;
import games.my.mrgs.billing.internal.HuaweiProductInfo;
import games.my.mrgs.utils.MRGSPair;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

class ProductsCallbackAdapter implements HuaweiBilling.ProductsTask.ProductsListener {
    final HuaweiBilling huaweiBilling;
    final MRGSBillingEntities.MRGSBankProductsRequest request;

    ProductsCallbackAdapter(HuaweiBilling huaweiBilling, MRGSBillingEntities.MRGSBankProductsRequest request) {
        this.huaweiBilling = huaweiBilling;
        this.request = request;
    }

    @Override
    public void onProductsLoaded(List<HuaweiProductInfo> products) {
        for (HuaweiProductInfo item : products) {
            huaweiBilling.storeProductInfo(item);
        }
        final LinkedList<String> invalidSkus = new LinkedList<>();

        final HashSet<String> validSkus = new HashSet<>();
        for (HuaweiProductInfo it : products) {
            validSkus.add(it.getSku());
        }
        // If a, b and c are requested and only a and c come back, the invalid list is [b]. A SKU
        // requested with an unknown type string also ends up here, since it was never fetched.
        for (MRGSPair<String, String> purchase : request.getItems()) {
            if (!validSkus.contains(purchase.first)) {
                invalidSkus.add(purchase.first);
            }
        }

        final BankProductsResponse response = BankProductsResponse.newInstance(products, invalidSkus);
        huaweiBilling.notifyProductsLoaded(response);
    }

    @Override
    public void onProductsError(MRGSError error) {
        huaweiBilling.notifyProductsError(BankProductsResponse.newInstance(error));
    }
}
