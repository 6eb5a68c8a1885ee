/*
 * Receives the owned purchases collected by RestoreTask and passes each one to
 * HuaweiBilling.proceedPurchase, whose outcome notifications count down restoredPurchases. An
 * empty result ends the restore at once.
 */
package games.my.mrgs.billing;

import com.huawei.hms.iap.entity.PurchaseResultInfo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;

import java.util.List;

class RestoreCallbackAdapter implements HuaweiBilling.RestoreTask.RestoreListener {
    final HuaweiBilling huaweiBilling;

    RestoreCallbackAdapter(HuaweiBilling huaweiBilling) {
        this.huaweiBilling = huaweiBilling;
    }

    @Override
    public void onRestoreSuccess(List<PurchaseResultInfo> purchases) {
        // All purchases are queued before any is processed, so the queue size equals the number of
        // outcomes advanceRestoreQueue will count down.
        huaweiBilling.restoredPurchases.addAll(purchases);
        if (huaweiBilling.restoredPurchases.isEmpty()) {
            MRGSLog.d("restoreTransaction list is empty");
            huaweiBilling.restoring = false;
            huaweiBilling.notifyRestoreCompleted();
        } else {
            for (PurchaseResultInfo info : huaweiBilling.restoredPurchases) {
                huaweiBilling.proceedPurchase(info);
            }
        }
    }

    @Override
    public void onRestoreError(MRGSError error) {
        // The flag is cleared so that a later restoreTransaction can start; the delegate receives
        // no completion call on this path.
        huaweiBilling.restoring = false;
        MRGSLog.d("restoreTransaction error, cause: " + error.getErrorText());
    }
}
