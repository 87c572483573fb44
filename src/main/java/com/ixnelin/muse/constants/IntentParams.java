/*
 * Holds shared string keys for intents, so that the code putting extras and the code reading them
 * use the same names.
 */
package com.ixnelin.muse.constants;

public class IntentParams {

    public static final String ACTIVITY_FINISH_EVENT = "museFinishActivity";
    public static final String MUSE_SHOW_SHOPPING_CART = "showShoppingCart";
    public static final String MUSE_PRODUCT_ARG = "museProduct";
    public static final String MUSE_PACKAGE_ARG = "musePackage";
    public static final String MUSE_PRODUCT_IMMERSIVE_ARG = "museProductImmersive";
    public static final String MUSE_CHECKOUT = "doCheckout";



}
