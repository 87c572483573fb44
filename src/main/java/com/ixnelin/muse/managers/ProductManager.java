/*
 * Singleton manager that fetches a page of products through BaseManager, unwrapped from a products
 * node.
 */
package com.ixnelin.muse.managers;

import com.ixnelin.muse.models.Product;
import com.ixnelin.muse.util.NetworkUtil;

import java.util.HashMap;
import java.util.Map;

public class ProductManager extends BaseManager {
  public static final String LOG_TAG = "ProductManager";
  
  private static ProductManager sharedInstance;
  
  public static ProductManager instance() {
    if (sharedInstance == null) {
      sharedInstance = new ProductManager();
    }
    
    return sharedInstance;
  }

  public void fetchProducts(MuseManagerCallback<Product> callback, int skip, int max, int categoryId) {
    Map<String, String> params = new HashMap<String, String>();
    params.put("max", Integer.toString(max));
    params.put("skip", Integer.toString(skip));
    
    // A categoryId of zero or less leaves out category_id, so the request has no category filter;
    // for example, 0 adds nothing while 7 adds category_id=7.
    if (categoryId > 0) {
      params.put("category_id", Integer.toString(categoryId));
    }
    
    String urlString = NetworkUtil.applicationUrl("/products", params);
    String dataNodeName = "products";

    this.executeListRequest("GET", urlString, null, dataNodeName, Product.class, callback);
  }


}
