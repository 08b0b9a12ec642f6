// Stands in for the Play Store's billing backend: holds the products named by the app's
// sku_monthly and sku_onetime strings, and never takes a payment.
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

class LocalBillingService extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;

    private Map<String, JSONObject> mProducts;

    /**
     * The store's product list: a monthly subscription with a week's free trial, and a one-time
     * upgrade. Their ids are the app's own SKU strings, looked up by name.
     */
    private synchronized Map<String, JSONObject> getProducts() throws JSONException {
        if (mProducts != null)
            return mProducts;

        mProducts = new LinkedHashMap<>();
        String monthly = getAppString("sku_monthly");
        if (monthly != null) {
            // Prices are fixed in US dollars here; the Play Store answers with the price and
            // currency set for the user's country.
            JSONObject product = newProduct(monthly, "subs", "$4.99", 4990000L);
            product.put("subscriptionPeriod", "P1M");
            product.put("freeTrialPeriod", "P1W");
            mProducts.put(monthly, product);
        }

        String onetime = getAppString("sku_onetime");
        if (onetime != null)
            mProducts.put(onetime, newProduct(onetime, "inapp", "$29.99", 29990000L));

        return mProducts;
    }

    private static JSONObject newProduct(String sku, String type, String price, long priceMicros) throws JSONException {
        JSONObject product = new JSONObject();
        product.put("productId", sku);
        product.put("type", type);
        product.put("price", price);
        product.put("price_amount_micros", priceMicros);
        product.put("price_currency_code", "USD");
        return product;
    }

    private static String getAppString(String name) {
        Application app = ActivityThread.currentApplication();
        Resources res = app.getResources();
        int id = res.getIdentifier(name, "string", app.getPackageName());
        return id != 0 ? res.getString(id) : null;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) {
            result.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return result;
        }

        ArrayList<String> details = new ArrayList<>();
        try {
            Map<String, JSONObject> products = getProducts();
            for (String sku : skus) {
                JSONObject product = products.get(sku);
                // Like the store, a query of one type leaves out the products of the other type
                // and the ids it does not know.
                if (product != null && product.getString("type").equals(type))
                    details.add(product.toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    /**
     * Answers with the intent that opens the store's purchase screen for a known SKU. The store
     * is not here, so no purchase ever completes from it.
     */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        try {
            if (!getProducts().containsKey(sku)) {
                result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
                return result;
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        Intent intent = new Intent("com.android.vending.billing.PURCHASE");
        intent.setPackage("com.android.vending");
        intent.putExtra("packageName", packageName);
        intent.putExtra("sku", sku);
        intent.putExtra("type", type);
        intent.putExtra("developerPayload", developerPayload);

        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(ActivityThread.currentApplication(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    /** Nothing is ever paid here, so there are no purchases to list. */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return result;
    }
}
