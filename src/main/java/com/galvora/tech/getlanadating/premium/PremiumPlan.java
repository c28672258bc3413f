/*
 * Sells a single in-app product and links to two location screens. A SharedPreferences flag keyed
 * by productId is checked first: if it is set, the buy button is hidden and billing never starts.
 * Otherwise the billing client connects and queryProducts fetches the product's details and cached
 * purchases, then either hides the button for an owner or wires it to launch the purchase flow.
 * Results arrive in onPurchasesUpdated, which passes each purchase to handlePurchase to
 * acknowledge it and set the flag, so later visits skip billing.
 */
package com.galvora.tech.getlanadating.premium;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.location.DistanceMapActivity;
import com.galvora.tech.getlanadating.location.LocationMapsActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the billing client's purchase listener in startBillingConnection.
 */
public class PremiumPlan extends AppCompatActivity implements PurchasesUpdatedListener {
    private Button buttonMap;
    private Button buttonHere;
    private Button buttonPremium;
    private ImageView buttonBack;

    private BillingClient billingClient;

    private SkuDetails selectedProduct;
    /**
     * Raw list of SKUs to query; productId is added only on the path that starts billing.
     */
    private List productIds = new ArrayList();
    /**
     * Used both as the store product id and as the boolean key in the myPref preferences.
     */
    private String productId = "inapp_ads_free";


    /**
     * Must run after the connection reports OK; if the client is not ready it only shows a toast,
     * and the button stays disabled.
     */
    private void queryProducts() {
        Toast.makeText(this,  "", Toast.LENGTH_SHORT).show();
        if (billingClient.isReady()) {
            Toast.makeText(this, "billingclient ready", Toast.LENGTH_SHORT).show();
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(productIds);
            params.setType("inapp");
            // Results arrive asynchronously; a non-OK code or an empty list leaves the button
            // disabled.
            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (!list.isEmpty()) {
                            for (SkuDetails productDetails : list) {
                                Toast.makeText(PremiumPlan.this, "" + productDetails.getSku(), Toast.LENGTH_SHORT).show();
                                // Only the configured product is offered; any other returned SKU
                                // just shows a toast.
                                if (productDetails.getSku().equals(productId)) {

                                    boolean isBought = false;
                                    // Reads the client's cached purchases synchronously; if the
                                    // product is owned the button is hidden, but the flag is not
                                    // written here, so the next visit queries billing again.
                                    Purchase.PurchasesResult purchasesList = billingClient.queryPurchases("inapp");
                                    List<Purchase> arr = purchasesList.getPurchasesList();
                                    for (Purchase purchase : arr) {
                                        if (purchase.getSkus().contains(productId)) {
                                            Toast.makeText(PremiumPlan.this, "YOU ARE PREMIUM BOY", Toast.LENGTH_SHORT).show();
                                            buttonPremium.setVisibility(View.INVISIBLE);
                                            isBought = true;
                                            break;
                                        }
                                    }
                                    if (!isBought) {
                                        selectedProduct = productDetails;
                                        // The label joins the store description and the localized
                                        // price; the click opens the purchase flow, whose outcome
                                        // comes back through onPurchasesUpdated.
                                        buttonPremium.setEnabled(true);
                                        buttonPremium.setText("BUY " + productDetails.getDescription() + " " + productDetails.getPrice());
                                        buttonPremium.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                                                builder.setSkuDetails(productDetails);
                                                BillingFlowParams flowParams = builder.build();
                                                billingClient.launchBillingFlow(PremiumPlan.this, flowParams);
                                            }
                                        });
                                    }
                                } else {
                                    Toast.makeText(PremiumPlan.this, "NO HAY OTRO PRODUCTO", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }
            });


        } else {
            Toast.makeText(this, "billingclient not ready", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a new client on each call; startConnection is asynchronous, and queryProducts runs
     * only from its OK callback.
     */
    private void startBillingConnection() {
        BillingClient.Builder builder = BillingClient.newBuilder(this);
        // The billing library requires pending-purchase support to be enabled before build.
        builder.enablePendingPurchases();
        builder.setListener(this);
        billingClient = builder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProducts();

                } else {
                    // Any setup failure is shown with its response code and debug text, and the
                    // button stays disabled.
                    Toast.makeText(PremiumPlan.this, "COMPRA NO DISPONIBLE (" + billingResult.getResponseCode() + "): " + billingResult.getDebugMessage(), Toast.LENGTH_LONG).show();
                }
            }

            // No reconnect is attempted, so the client stays disconnected until onCreate runs
            // again.
            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_plan);

        buttonPremium = findViewById(R.id.buttonPremium);
        // Stays disabled until queryProducts finds the product unowned.
        buttonPremium.setEnabled(false);

        buttonMap = findViewById(R.id.buttonMAP);
        buttonMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(PremiumPlan.this, LocationMapsActivity.class));
            }
        });
        buttonHere = findViewById(R.id.buttonHere);
        buttonHere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(PremiumPlan.this, DistanceMapActivity.class));
            }
        });
        buttonBack = findViewById(R.id.aad_back_iv);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(PremiumPlan.this, DistanceMapActivity.class));

            }
        });


        // myPref names the preference file and productId names the flag; true skips billing
        // entirely.
        boolean premiumBuyed = isPremium(this, "myPref", productId).booleanValue();
        if (premiumBuyed) {
            Toast.makeText(this, "you are a premium user", Toast.LENGTH_SHORT).show();
            buttonPremium.setVisibility(View.INVISIBLE);
        } else {
            // Added just before connecting, so queryProducts asks for exactly one SKU.
            productIds.add(productId);
            startBillingConnection();
        }
    }


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // An OK code with a null list falls through to the last branch and is logged like an
        // error.
        int responseCode = billingResult.getResponseCode();
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toast.makeText(this, "USER CANCELLED", Toast.LENGTH_SHORT).show();
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // An already-owned result only sets the local flag; the button on screen does not
            // change.
            setPremium(this, "myPref", productId, true);
        } else {
            Log.d("TAG", "ERROR: " + responseCode);
        }
    }


    /**
     * Mode 0 is MODE_PRIVATE; returns false when the flag was never written.
     */
    private Boolean isPremium(Context context, String key, String value) {
        SharedPreferences settings = context.getSharedPreferences(key, 0);
        return settings.getBoolean(value, false);
    }

    /**
     * commit writes synchronously, and its boolean result is ignored.
     */
    private void setPremium(Context context, String key, String value, boolean set) {
        SharedPreferences settings = context.getSharedPreferences(key, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(value, set);
        editor.commit();
    }

    private void handlePurchase(Purchase purchase) {
        // Pending and other states are skipped, so nothing is granted until an update reports the
        // purchase as purchased.
        if (purchase.getSkus().contains(productId) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Grant entitlement to the user.
            if (!purchase.isAcknowledged()) {// Acknowledge the purchase if it hasn't already been acknowledged.
                // Acknowledgement is sent once per purchase; its result only shows a toast, and a
                // failure is not retried here.
                AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                builder.setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams acknowledgePurchaseParams = builder.build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Toast.makeText(PremiumPlan.this, "Purchase Acknowledged", Toast.LENGTH_SHORT).show();

                        }
                    }
                });
            }
            // The flag is set right away, without waiting for the acknowledgement callback.
            setPremium(this, "myPref", productId, true);
            Toast.makeText(this, "Purchase done. you are now a premium member.", Toast.LENGTH_SHORT).show();
        }
    }
}
