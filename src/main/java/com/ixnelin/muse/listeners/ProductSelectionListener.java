/*
 * Callback that receives the Product that was selected.
 */
package com.ixnelin.muse.listeners;

import com.ixnelin.muse.models.Product;

public interface ProductSelectionListener {
  public void selectedProduct(Product product);
}
