package app.dialog;

import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import app.license.LicenseViewModel;
import logger.Logger;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.Map;

/**
 * kind chooses the behaviour. Kinds 0 and 1 pass the clicked button to the callback held in data.
 * Any other kind treats data as the LicenseViewModel and prepares a monthly subscription purchase
 * (billing 4: SkuDetails, proration mode 5 for an upgrade).
 */
public final class BillingDialogClickListener  implements DialogInterface.OnClickListener {

    public final int kind;
    public final Object data;

    public BillingDialogClickListener(int kind, Object data) {
        this.kind = kind;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {

        int kind = this.kind;
        switch (kind) {
            case 0: {
                AppDialogs.DialogAction dialogAction = (AppDialogs.DialogAction) this.data;
                Intrinsics.checkNotNullParameter(dialogAction, "$dialogCallBack");
                dialogAction.onResult(i);
                break;
            }
            case 1: {
                AppDialogs.DialogAction dialogAction = (AppDialogs.DialogAction) this.data;
                Intrinsics.checkNotNullParameter(dialogAction, "$dialogCallBack");
                dialogAction.onResult(i);
                break;
            }
            default: {
                LicenseViewModel billingViewModel =(LicenseViewModel) this.data;
                Intrinsics.checkNotNullParameter(billingViewModel, "$billingViewModel");
                Purchase purchase;
                List<Purchase> purchases = billingViewModel.getPurchases().getValue();
                // A null or empty purchase list means there is no existing purchase, so the new
                // subscription replaces nothing.
                if (purchases == null || purchases.isEmpty()) {
                    purchase = null;
                } else {
                    purchase = purchases.get(0);
                }
                // If the existing purchase's products contain "subscription_month", the flow stops
                // with only a warning, and no purchase params are posted.
                if (purchase != null && purchase.getSkus().contains("subscription_month")) {
                    Logger.warn("This product(subscription_month) had been already purchased");
                } else {
                    // If licenseStatuses has no product details for "subscription_month", the flow
                    // stops with a warning.
                    Map<String, SkuDetails> licenseStatuses = billingViewModel.getLicenseStatuses().getValue();
                    SkuDetails productDetails = licenseStatuses == null ? null : licenseStatuses.get("subscription_month");
                    if (productDetails == null) {
                        Logger.warn("Could not find ProductDetails of subscription_month to make purchase");
                    } else {
                        BillingFlowParams.Builder params = BillingFlowParams.newBuilder().setSkuDetails(productDetails);

                        // an existing purchase is replaced by the new subscription
                        if (purchase != null) {
                            // An empty old token throws, as the billing library requires one.
                            String oldToken = purchase.getPurchaseToken();
                            boolean hasOldToken = !TextUtils.isEmpty(oldToken);
                            if (!hasOldToken) {
                                throw new IllegalArgumentException("Old SKU purchase information(token/id) or original external transaction id must be provided.");
                            }
                            // Mode 5 replaces it at once and charges the full price.
                            params.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                    .setOldSkuPurchaseToken(oldToken)
                                    .setReplaceSkusProrationMode(5)
                                    .build());
                        }

                        MutableLiveData<BillingFlowParams> licenseEvent = billingViewModel.getLicenseEvent();

                        // No purchase is started here. The finished params are only handed to
                        // licenseEvent.
                        licenseEvent.postValue(params.build());
                    }
                }
                break;
            }
        }
    }
}
