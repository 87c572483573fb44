/*
 * Tests My Stories, the Shop's category tabs, product details and the cart, all reached from
 * HomeActivity. It also holds static helpers that other tests call, such as menuItem and settle.
 * Manager callbacks write into a one-element array that await polls. A failure writes an empty
 * list, so the wait still ends. The cart is kept through SharedPreferencesUtil, so cart checks
 * read it back from there.
 */
package com.ixnelin.muse;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnelin.muse.activities.HomeActivity;
import com.ixnelin.muse.activities.PackageDetailsActivity;
import com.ixnelin.muse.activities.ProductDetailsActivity;
import com.ixnelin.muse.activities.ProductPurchaseActivity;
import com.ixnelin.muse.activities.ShoppingCartActivity;
import com.ixnelin.muse.adapters.MyMuseFeedAdapter;
import com.ixnelin.muse.adapters.ShopProductListAdapter;
import com.ixnelin.muse.application.MuseApplication;
import com.ixnelin.muse.managers.BaseManager;
import com.ixnelin.muse.managers.ProductManager;
import com.ixnelin.muse.managers.UserManager;
import com.ixnelin.muse.models.MusePackage;
import com.ixnelin.muse.models.Product;
import com.ixnelin.muse.network.HttpResponse;
import com.ixnelin.muse.util.MuseNetworkCode;
import com.ixnelin.muse.util.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My Stories, the Shop and the cart, reached from HomeActivity's drawer and options menu. */
public class ShopTest extends AppTest {

    @Before
    public void anonymousUser() throws Exception {
        waitFor(() -> UserManager.instance().loggedInUser() != null);
    }

    /** HomeActivity with the drawer item at this list position tapped. */
    static HomeActivity openDrawerItem(int position) throws Exception {
        // The click passes the row's view, position and id, and the wait then lets the drawer's
        // handling run on the looper.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        waitFor(() -> true);
        return home;
    }

    /** The item with this id of HomeActivity's options menu, which its toolbar shows. */
    static MenuItem menuItem(HomeActivity home, int id) throws Exception {
        // The toolbar's menu is filled asynchronously, so the test polls for the item before
        // returning it.
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.tool_bar);
        waitFor(() -> toolbar.getMenu().findItem(id) != null);
        return toolbar.getMenu().findItem(id);
    }

    /** Idles half a second, for a page request that may still be on its way, then idles the looper. */
    static void settle() throws Exception {
        // This is a real sleep rather than idling the looper, so that a request in flight has time
        // to reply.
        Thread.sleep(500);
        waitFor(() -> true);
    }

    static <T> List<T> await(final List<T>[] box) throws Exception {
        // The box stays null until one of the callbacks fills it.
        waitFor(() -> box[0] != null);
        return box[0];
    }

    /**
     * On failure the box gets an empty list, so a waiting await returns and the caller sees zero
     * items.
     */
    static <T> BaseManager.MuseManagerCallback<T> into(final List<T>[] box) {
        return new BaseManager.MuseManagerCallback<T>() {
            public void onSuccess(List<T> results) { box[0] = results; }
            public void onFailure(MuseNetworkCode c, int s, HttpResponse r, Exception e) { box[0] = new ArrayList<T>(); }
        };
    }

    /**
     * Fetches one category's products directly from ProductManager. The result is the expected
     * list that the screens are compared with.
     */
    static List<Product> products(int categoryId) throws Exception {
        @SuppressWarnings("unchecked") List<Product>[] box = new List[1];
        ProductManager.instance().fetchProducts(into(box), 0, 100, categoryId);
        return await(box);
    }

    @Test
    public void myStoriesPagesTheSavedPackagesAndOpensOne() throws Exception {
        // Saves eight packages, with ids 1001 to 1008.
        for (int id = 1001; id <= 1008; id++) {
            UserManager.instance().savePackage(id, "p" + id);
        }
        // The saves complete asynchronously. Each poll issues a fresh fetch with its own box until
        // the server lists all eight.
        waitFor(() -> {
            @SuppressWarnings("unchecked") List<MusePackage>[] box = new List[1];
            UserManager.instance().fetchSavedPackages(into(box));
            return await(box).size() == 8;
        });

        HomeActivity home = openDrawerItem(2);
        RecyclerView list = (RecyclerView) home.findViewById(R.id.category_list_view);
        waitFor(() -> list.getChildCount() > 0);
        settle();
        // The next page starts after the eight shown, so none comes twice.
        List<MusePackage> shown = ((MyMuseFeedAdapter) list.getAdapter()).getPackages();
        // Exactly eight shown for eight saved means any later page added nothing. The set size
        // also catches repeats, as far as MusePackage's equality tells entries apart.
        assertEquals(8, new HashSet<>(shown).size());
        assertEquals(8, shown.size());

        list.getChildAt(0).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(PackageDetailsActivity.class.getName(), started.getComponent().getClassName());
        // The intent carries the package that the first row shows.
        assertEquals(shown.get(0).id, ((MusePackage) started.getSerializableExtra("musePackage")).id);
    }

    @Test
    public void shopShowsATabPerCategoryWithItsProductsAndOpensOne() throws Exception {
        HomeActivity home = openDrawerItem(4);
        TabLayout tabs = (TabLayout) home.findViewById(R.id.sliding_tabs);
        // The Shop has four tabs, and the third one reads TRAVEL.
        assertEquals(4, tabs.getTabCount());
        assertEquals("TRAVEL", tabs.getTabAt(2).getText().toString());

        Fragment shop = home.getSupportFragmentManager().findFragmentById(R.id.container);
        // page returns null until the pager has made the page, so the wait covers that as well as
        // the rows.
        waitFor(() -> page(shop, 0) != null && page(shop, 0).getChildCount() > 0);
        settle();
        // The next page starts after the products shown, so none comes twice.
        assertEquals(products(0).size(), page(shop, 0).getAdapter().getItemCount());

        tabs.getTabAt(2).select();
        waitFor(() -> page(shop, 2) != null && page(shop, 2).getChildCount() > 0);
        // The ids are compared as sets, so the order of the list does not matter.
        Set<Integer> ids = new HashSet<>();
        for (Product product : ((ShopProductListAdapter) page(shop, 2).getAdapter()).getProductList()) {
            ids.add(product.id);
        }
        Set<Integer> expected = new HashSet<>();
        for (Product product : products(2)) {
            expected.add(product.id);
        }
        assertEquals(expected, ids);

        page(shop, 2).getChildAt(0).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(expected.contains(((Product) started.getSerializableExtra("museProduct")).id));
    }

    /** The product list of the Shop's page at this position, once the pager has made it. */
    static RecyclerView page(Fragment shop, int position) {
        // FragmentPagerAdapter tags its fragments "android:switcher:" followed by the pager id and
        // the position. The result is null while the fragment or its view does not exist yet.
        Fragment page = shop.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
        return page == null || page.getView() == null ? null : (RecyclerView) page.getView().findViewById(R.id.source_list_view);
    }

    @Test
    public void productDetailsAddToCartThenOpenTheCart() throws Exception {
        Product product = products(0).get(0);
        Intent intent = new Intent(MuseApplication.globalAppContext(), ProductDetailsActivity.class);
        intent.putExtra("museProduct", product);
        ProductDetailsActivity details = Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup().get();
        assertEquals(product.title, ((TextView) details.findViewById(R.id.name)).getText().toString());

        details.findViewById(R.id.add_to_cart).performClick();
        waitFor(() -> true);
        // Adding to the cart stores the product in preferences, and the cart button then shows the
        // count 1.
        assertEquals(product.id, SharedPreferencesUtil.readShoppingCart(details).get(0).id);
        assertEquals("1", ((Button) details.findViewById(R.id.shopping_cart_button)).getText().toString());

        details.findViewById(R.id.shopping_cart_button).performClick();
        assertEquals(ShoppingCartActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFullCartTakesNoMoreItems() throws Exception {
        Product product = products(0).get(0);
        // Fifteen copies of one product is what this test treats as a full cart. The extra add
        // must leave it at 15.
        SharedPreferencesUtil.saveShoppingCart(MuseApplication.globalAppContext(), Collections.nCopies(15, product));
        Intent intent = new Intent(MuseApplication.globalAppContext(), ProductDetailsActivity.class);
        intent.putExtra("museProduct", product);
        ProductDetailsActivity details = Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup().get();

        details.findViewById(R.id.add_to_cart).performClick();
        waitFor(() -> true);
        assertEquals(15, SharedPreferencesUtil.readShoppingCart(details).size());
    }

    @Test
    public void cartListsRemovesAndItsCheckoutTakesNoPayment() throws Exception {
        // The cart starts with the category's first two products.
        SharedPreferencesUtil.saveShoppingCart(MuseApplication.globalAppContext(), products(0).subList(0, 2));
        HomeActivity home = openDrawerItem(4);
        // Options item 101 is the one that opens the cart here.
        home.onOptionsItemSelected(menuItem(home, 101));
        Intent intent = shadowOf(home).getNextStartedActivity();
        ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class, intent).setup().get();
        ListView list = (ListView) cart.findViewById(R.id.product_list_view);
        waitFor(() -> list.getChildCount() == 2);

        // Removing a row updates both the adapter and the stored cart.
        list.getChildAt(0).findViewById(R.id.remove_button).performClick();
        waitFor(() -> true);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, SharedPreferencesUtil.readShoppingCart(cart).size());

        cart.findViewById(R.id.checkout_button).performClick();
        ShadowActivity.IntentForResult checkout = shadowOf(cart).getNextStartedActivityForResult();
        assertEquals(ProductPurchaseActivity.class.getName(), checkout.intent.getComponent().getClassName());
        ProductPurchaseActivity purchase = Robolectric.buildActivity(ProductPurchaseActivity.class, checkout.intent).setup().get();
        // Backing out of checkout cancels the purchase screen and leaves the one remaining cart
        // item in place.
        purchase.onBackPressed();
        assertTrue(purchase.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(purchase).getResultCode());
        assertEquals(1, SharedPreferencesUtil.readShoppingCart(cart).size());
    }
}
