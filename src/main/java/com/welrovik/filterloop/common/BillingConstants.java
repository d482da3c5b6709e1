/*
 * Product ids that the billing code passes to the store; each must equal the id configured there.
 * The deprecated entries name earlier subscription products.
 */
package com.welrovik.filterloop.common;

public interface BillingConstants {
    String WEEKLY_V2 = "filterloop.weekly.2.sub";
    String ANNUALLY_V2 = "filterloop.annually.2.sub";
    String UNLOCK_CONTENT = "filterloop.unlock.pro.content";
    String FL_PRO_SKU_OFFER_1 = "pro_product_id_offer";
    String FL_PRO_SKU_OFFER_2 = "pro.product.id.offer";
    String FL_FREE_SKU_OFFER = "fl_free_product_id_offer";
    String FL_REMOVE_ADS = "filterloop.remove.ads";

    @Deprecated
    String WEEKLY_1 = "filterloop.weekly.sub";
    @Deprecated
    String WEEKLY_2 = "filterloop.weekly.sub.start";
    @Deprecated
    String ANNUALLY = "filterloop.annually.sub";

}
