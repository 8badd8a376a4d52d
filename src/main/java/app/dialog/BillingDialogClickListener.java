package app.dialog;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import app.analytics.Analytics;
import app.license.LicenseViewModel;
import app.logging.Logger;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * kind chooses the behaviour. Kinds 0 and 1 pass the clicked button to the callback held in data.
 * Any other kind treats data as the LicenseViewModel and prepares a monthly subscription purchase.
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
                Intrinsics.e(dialogAction, "$dialogCallBack");
                dialogAction.onResult(i);
                break;
            }
            case 1: {
                AppDialogs.DialogAction dialogAction = (AppDialogs.DialogAction) this.data;
                Intrinsics.e(dialogAction, "$dialogCallBack");
                dialogAction.onResult(i);
                break;
            }
            default: {
                LicenseViewModel billingViewModel =(LicenseViewModel) this.data;
                Intrinsics.e(billingViewModel, "$billingViewModel");
                Purchase purchase;
                List<Purchase> purchases = billingViewModel.purchases.d();
                // A null or empty purchase list means there is no existing purchase, so the new
                // subscription replaces nothing.
                if (purchases == null || purchases.isEmpty()) {
                    purchase = null;
                } else {
                    purchase = qa.i_2.X(purchases);
                }
                // If the existing purchase's a() contains "subscription_month", the flow stops
                // with only a warning, and no purchase params are posted.
                if (purchase != null && purchase.a().contains("subscription_month")) {
                    Logger.warn("This product(subscription_month) had been already purchased");
                } else {
                    // If licenseStatuses has no product details for "subscription_month", the flow
                    // stops with a warning.
                    Map<String, ProductDetails> licenseStatuses = billingViewModel.licenseStatuses.d();
                    ProductDetails productDetails = licenseStatuses == null ? null : licenseStatuses.get("subscription_month");
                    if (productDetails == null) {
                        Logger.warn("Could not find ProductDetails of subscription_month to make purchase");
                    } else {
                        ArrayList subscriptionOfferDetails = productDetails.g;
                        ProductDetails.SubscriptionOfferDetails productDetailsOfferToken;
                        // An offer is required. With a null offer list, or no offer taken from it,
                        // the flow stops with a warning instead of throwing.
                        if (subscriptionOfferDetails == null) {
                            productDetailsOfferToken = null;
                        } else {
                            productDetailsOfferToken = (ProductDetails.SubscriptionOfferDetails) qa.i_2.X(subscriptionOfferDetails);
                        }
                        if (productDetailsOfferToken == null) {
                            Logger.warn("Could not find token of subscription_month to make purchase");
                        } else {
                            BillingFlowParams.SubscriptionUpdateParams.Builder params = new BillingFlowParams.SubscriptionUpdateParams.Builder();
                            params.b = true;

                            BillingFlowParams.ProductDetailsParams.Builder productDetailsParams = new BillingFlowParams.ProductDetailsParams.Builder();
                            productDetailsParams.a = productDetails;
                            // The value set here is always overwritten on the next line by the
                            // offer's token, so the offer token is what gets used.
                            if (productDetails.a() != null) {
                                productDetailsParams.b = productDetails.a().a;
                            }
                            String offerToken = productDetailsParams.b = productDetailsOfferToken.a;
                            // These throws are unchecked and nothing in this handler catches them.
                            // A null offer token therefore throws here instead of logging a
                            // warning.
                            if (productDetailsParams.a == null) {
                                throw new NullPointerException("ProductDetails is required for constructing ProductDetailsParams.");
                            }
                            if (offerToken == null) {
                                throw new NullPointerException("offerToken is required for constructing ProductDetailsParams.");
                            }

                            // The params list is copied into a mutable ArrayList, and the checks
                            // below work on that copy.
                            List productDetailsParamsList = Analytics.createParamsList(new BillingFlowParams.ProductDetailsParams(productDetailsParams));
                            ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsA = new ArrayList<>(productDetailsParamsList);

                            // an existing purchase is replaced by the new subscription
                            if (purchase != null) {
                                // The old transaction id is always null here, so the "not both"
                                // exception can never fire. An empty old token always hits the
                                // "must be provided" exception. Only a non-empty token builds the
                                // update params.
                                String oldToken = purchase.b();
                                String oldPurchaseTransactionId = null;
                                boolean hasOldToken = !TextUtils.isEmpty(oldToken);

                                boolean hasOldPurchaseTransactionId = !TextUtils.isEmpty(oldPurchaseTransactionId);
                                if (hasOldToken && hasOldPurchaseTransactionId) {
                                    throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
                                }
                                if (!hasOldToken && !hasOldPurchaseTransactionId) {
                                    throw new IllegalArgumentException("Old SKU purchase information(token/id) or original external transaction id must be provided.");
                                }

                                BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams = new BillingFlowParams.SubscriptionUpdateParams();
                                subscriptionUpdateParams.a = oldToken;
                                subscriptionUpdateParams.b = 5;

                                // A fresh builder replaces the first one, so the b flag set on the
                                // earlier builder is not set on this one.
                                params = new BillingFlowParams.SubscriptionUpdateParams.Builder();
                                params.a = subscriptionUpdateParams.a;
                                params.c = subscriptionUpdateParams.b;
                            }

                            androidx.lifecycle.r_2<BillingFlowParams> licenseEvent = billingViewModel.licenseEvent;

                            // This check cannot fail for the list built above. The exception is
                            // kept so the rule stays explicit if the list changes.
                            boolean isValid = !productDetailsParamsA.isEmpty();
                            if (!isValid) {
                                throw new IllegalArgumentException("Details of the products must be provided.");
                            }
                            BillingFlowParams.ProductDetailsParams detailsParams = productDetailsParamsA.get(0);
                            // Every entry must be non-null. Each entry after the first must share
                            // the first entry's type unless its type is "play_pass_subs".
                            for (int i5 = 0; i5 < productDetailsParamsA.size(); i5++) {
                                BillingFlowParams.ProductDetailsParams detailsParamsC = productDetailsParamsA.get(i5);
                                if (detailsParamsC == null) {
                                    throw new IllegalArgumentException("ProductDetailsParams cannot be null.");
                                }
                                if (i5 != 0 && !detailsParamsC.a.d.equals(detailsParams.a.d) && !detailsParamsC.a.d.equals("play_pass_subs")) {
                                    throw new IllegalArgumentException("All products should have same ProductType.");
                                }
                            }
                            // Every package name must equal the first entry's, unless either side
                            // has the type "play_pass_subs".
                            String packageBuffer = detailsParams.a.b.optString("packageName");
                            for (BillingFlowParams.ProductDetailsParams productDetailsParamsB : productDetailsParamsA) {
                                if (!detailsParams.a.d.equals("play_pass_subs") && !productDetailsParamsB.a.d.equals("play_pass_subs") && !packageBuffer.equals(productDetailsParamsB.a.b.optString("packageName"))) {
                                    throw new IllegalArgumentException("All products must have the same package name.");
                                }
                            }

                            BillingFlowParams purchaseParams = new BillingFlowParams(0);
                            // a is true only when the first product has a non-empty packageName,
                            // because isValid is always true at this point.
                            purchaseParams.a = isValid && !productDetailsParamsA
                                    .get(0).a.b.optString("packageName").isEmpty();
                            purchaseParams.b = null;
                            purchaseParams.c = null;
                            purchaseParams.d = params.a();
                            purchaseParams.f = new ArrayList<>();
                            purchaseParams.g = false;
                            purchaseParams.e = o5.s_2.w(productDetailsParamsA);

                            // No purchase is started here. The finished params are only handed to
                            // licenseEvent.
                            licenseEvent.k(purchaseParams);
                        }
                    }
                }
                break;
            }
        }
    }
}
