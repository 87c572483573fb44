/*
 * Callback asked to show the shopping cart.
 */
package com.ixnelin.muse.listeners;

public interface ShoppingCartLaunchListener {
  public void showShoppingCart();
}
