/*
 * Carries one Product to event bus subscribers; the field holds whatever the constructor receives,
 * null included.
 */
package com.ixnelin.muse.events;

import com.ixnelin.muse.models.Product;

public class OpenShoppingCartEvent {

    private Product product = null;

    public OpenShoppingCartEvent(Product product) {
        this.product = product;
    }

    public Product getProduct() {
        return product;
    }
}
