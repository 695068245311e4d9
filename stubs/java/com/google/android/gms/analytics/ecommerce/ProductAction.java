// Stand-in for Google Analytics' ecommerce ProductAction (play-services-analytics-impl): not served here; holds the action's fields for a hit.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class ProductAction {

    public static final String ACTION_PURCHASE = "purchase";

    private final Map<String, String> fields = new HashMap<String, String>();

    public ProductAction(String action) {
        fields.put("&pa", action);
    }

    public ProductAction setTransactionId(String transactionId) { fields.put("&ti", transactionId); return this; }

    public ProductAction setTransactionAffiliation(String affiliation) { fields.put("&ta", affiliation); return this; }

    public ProductAction setTransactionRevenue(double revenue) { fields.put("&tr", String.valueOf(revenue)); return this; }

    public Map<String, String> build() {
        Map<String, String> params = new HashMap<String, String>();
        for (Map.Entry<String, String> e : fields.entrySet())
            if (e.getValue() != null)
                params.put(e.getKey(), e.getValue());
        return params;
    }
}
