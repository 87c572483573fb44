/*
 * Exercises the browse screens: the category list on HomeActivity, CategoryHomeActivity,
 * SourceDetailsActivity, PackageDetailsActivity and the lock screen's source popup. The tests
 * check the intents these screens start, and the follow, save and share round trips with the
 * server. Each activity is built by the test from an intent captured with getNextStartedActivity,
 * because Robolectric only records the starts. Lists are waited on until their adapter holds the
 * expected count, then laid out so that rows exist to click. Follow and save answers are detected
 * by UserManager storing a different User object.
 */
package com.ixnelin.muse;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnelin.muse.activities.CategoryHomeActivity;
import com.ixnelin.muse.activities.HomeActivity;
import com.ixnelin.muse.activities.PackageDetailsActivity;
import com.ixnelin.muse.activities.SourceDetailsActivity;
import com.ixnelin.muse.adapters.SourcesListAdapter;
import com.ixnelin.muse.managers.BaseManager;
import com.ixnelin.muse.managers.SourceManager;
import com.ixnelin.muse.managers.UserManager;
import com.ixnelin.muse.models.MusePackage;
import com.ixnelin.muse.models.Source;
import com.ixnelin.muse.models.User;
import com.ixnelin.muse.network.HttpResponse;
import com.ixnelin.muse.util.MuseNetworkCode;
import com.ixnelin.muse.views.PopupSourceDetailsView;
import com.ixnelin.muse.views.ProductDetailsView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BrowseTest extends AppTest {

    /**
     * Every test needs the anonymous user that app start acquires; the follow and save answers
     * replace it.
     */
    @Before
    public void anonymousUser() throws Exception {
        waitFor(() -> UserManager.instance().loggedInUser() != null);
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs the activity through create, start, resume and visible, so its views exist on
        // return.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits until the list shows count rows, laid out as the screen draws them. */
    private static RecyclerView rows(View page, int id, int count) throws Exception {
        // The list is looked up inside the given page, because the same id is reused on more than
        // one page.
        RecyclerView list = (RecyclerView) page.findViewById(id);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        // A RecyclerView makes child views only on layout, so without this measure and layout pass
        // getChildAt would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** Waits for the server's answer to replace the user in memory, then returns it. */
    private static User answerAfter(User before) throws Exception {
        // Uses != on the reference, so the wait ends only when a different User instance is
        // stored, not when the old one's fields change.
        waitFor(() -> UserManager.instance().loggedInUser() != before);
        return UserManager.instance().loggedInUser();
    }

    private static Intent categoryIntent(int id, String name) {
        Intent intent = new Intent();
        intent.putExtra(CategoryHomeActivity.CATEGORY_ID_PARAM, id);
        // Plain "title" key, the same one HomeActivity puts when it opens a category.
        intent.putExtra("title", name);
        return intent;
    }

    /** Category 1's first source, opened from its name in the category's list. */
    private SourceDetailsActivity openGalleryDaily() throws Exception {
        CategoryHomeActivity category = start(CategoryHomeActivity.class, categoryIntent(1, "Art"));
        // Category 1 is Art, whose list holds two sources.
        RecyclerView sources = rows(category.findViewById(R.id.container), R.id.source_list_view, 2);
        // The click goes to the title view inside the row, not to the row itself.
        sources.getChildAt(0).findViewById(R.id.source_title).performClick();
        Intent intent = shadowOf(category).getNextStartedActivity();
        assertEquals(SourceDetailsActivity.class.getName(), intent.getComponent().getClassName());
        return start(SourceDetailsActivity.class, intent);
    }

    @Test
    public void browseShowsCategoriesAndOpensOne() throws Exception {
        HomeActivity home = start(HomeActivity.class, new Intent());
        RecyclerView categories = rows(home.findViewById(R.id.container), R.id.category_list_view, 3);
        assertEquals("Art", ((TextView) categories.getChildAt(0).findViewById(R.id.category_name_text_view)).getText().toString());

        // Row 1's image opens category 2, so both the id and the title extras are checked.
        categories.getChildAt(1).findViewById(R.id.category_image_view).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(CategoryHomeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra(CategoryHomeActivity.CATEGORY_ID_PARAM, -1));
        assertEquals("Travel", intent.getStringExtra("title"));

        // Before a user is acquired, the follow button does nothing.
        UserManager.instance().removeStoredUser();
        categories.getChildAt(0).findViewById(R.id.category_follow_button).performClick();
        assertEquals(null, UserManager.instance().loggedInUser());
    }

    @Test
    public void followThenUnfollowCategoryFromItsMenu() throws Exception {
        CategoryHomeActivity activity = start(CategoryHomeActivity.class, categoryIntent(2, "Travel"));
        // Its source is shown first, so no answer is left over for the next test.
        rows(activity.findViewById(R.id.container), R.id.source_list_view, 1);
        // The follow menu action is drawn as an ActionMenuItemView, which a click toggles.
        ActionMenuItemView button = (ActionMenuItemView) activity.findViewById(R.id.action_follow);

        User before = UserManager.instance().loggedInUser();
        button.performClick();
        User followed = answerAfter(before);
        // A follow adds the category's id to the user's list and checks the menu item.
        assertTrue(followed.categoriesFollowed.contains(2));
        assertTrue(button.getItemData().isChecked());

        button.performClick();
        // answerAfter(followed) waits for a second replacement, this time with the id removed.
        assertFalse(answerAfter(followed).categoriesFollowed.contains(2));
        assertFalse(button.getItemData().isChecked());
    }

    @Test
    public void categoryScreenShowsOnePageAfterRotation() throws Exception {
        ActivityController<CategoryHomeActivity> controller = Robolectric.buildActivity(CategoryHomeActivity.class, categoryIntent(2, "Travel")).setup();
        rows(controller.get().findViewById(R.id.container), R.id.source_list_view, 1);
        // recreate rebuilds the activity as a rotation would; after it, main_view must hold
        // exactly one page and not a second copy.
        controller.recreate();
        rows(controller.get().findViewById(R.id.container), R.id.source_list_view, 1);
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.main_view)).getChildCount());
    }

    @Test
    public void failedFollowIsTakenBackWithToast() throws Exception {
        // Category 99 is used so that following it fails.
        CategoryHomeActivity activity = start(CategoryHomeActivity.class, categoryIntent(99, "Gone"));
        // Advances the main looper 100 ms so the screen's posted work runs before the menu item is
        // looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ActionMenuItemView button = (ActionMenuItemView) activity.findViewById(R.id.action_follow);

        button.performClick();
        // The item is checked as soon as it is clicked, before the server answers.
        assertTrue(button.getItemData().isChecked());
        // The failed answer unchecks it, leaves the user's list without 99 and shows a toast
        // naming the category.
        waitFor(() -> !button.getItemData().isChecked());
        assertFalse(UserManager.instance().loggedInUser().categoriesFollowed.contains(99));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not follow category Gone"));
    }

    @Test
    public void categoryListsItsSourcesPagingOnScrollAndItsPackages() throws Exception {
        CategoryHomeActivity activity = start(CategoryHomeActivity.class, categoryIntent(3, "Food"));
        View sourcesPage = activity.findViewById(R.id.container);
        // The first page holds 12; reaching its end asks for the 13th.
        RecyclerView sources = (RecyclerView) sourcesPage.findViewById(R.id.source_list_view);
        // The first page holds 12 rows; scrolling 5000 px reaches its end, which asks for the next
        // page.
        waitFor(() -> sources.getAdapter().getItemCount() >= 12);
        sources.scrollBy(0, 5000);
        rows(sourcesPage, R.id.source_list_view, 13);
        // Index 12 is the 13th source, which arrived with the second page.
        assertEquals("Food Stall 12", ((SourcesListAdapter) sources.getAdapter()).getSources().get(12).name);

        // The source's cell opens the packages whose thumbnails it shows.
        sources.scrollToPosition(0);
        // The second thumbnail of the first source opens package 1007, passed as a serialized
        // extra.
        rows(sourcesPage, R.id.source_list_view, 13).getChildAt(0).findViewById(R.id.package_image_two).performClick();
        MusePackage shown = (MusePackage) shadowOf(activity).getNextStartedActivity().getSerializableExtra("musePackage");
        assertEquals(1007, shown.id);

        // The tabs are the first child of the container's parent.
        TabLayout tabs = (TabLayout) ((ViewGroup) sourcesPage.getParent()).getChildAt(0);
        tabs.getTabAt(1).select();
        // Child 1 of the container is the packages page; its list reuses source_list_view, so
        // searching within this page avoids finding the sources list.
        View packagesPage = ((ViewGroup) sourcesPage).getChildAt(1);
        // Selecting the tab switches pages asynchronously, so the wait runs until the page is
        // shown.
        waitFor(() -> packagesPage.isShown());
        RecyclerView packages = rows(packagesPage, R.id.source_list_view, 2);
        assertEquals("Grey Stone Bread", ((TextView) packages.getChildAt(0).findViewById(R.id.category_name_text_view)).getText().toString());
    }

    @Test
    public void sourcePageShowsItsPackagesAndFollowsThenUnfollows() throws Exception {
        SourceDetailsActivity activity = openGalleryDaily();
        rows(activity.findViewById(R.id.container), R.id.recyclerView, 2);
        assertEquals("Gallery Daily", ((TextView) activity.findViewById(R.id.source_name_text)).getText().toString());
        assertEquals("Gallery Daily", activity.getSupportActionBar().getTitle());
        TextView views = (TextView) activity.findViewById(R.id.views_value_text);
        // The view count arrives after the page is drawn, so it is waited on until it reads 1200.
        waitFor(() -> views.getText().toString().equals("1200"));

        TextView follow = (TextView) activity.findViewById(R.id.follow_text);
        User before = UserManager.instance().loggedInUser();
        follow.performClick();
        User followed = answerAfter(before);
        assertTrue(followed.sourcesFollowed.contains(501));
        // The follow label becomes Following after source 501 is added, and Follow after it is
        // removed.
        assertEquals("Following", follow.getText().toString());

        follow.performClick();
        assertFalse(answerAfter(followed).sourcesFollowed.contains(501));
        assertEquals("Follow", follow.getText().toString());
    }

    @Test
    public void packagePageSavesShowsSourceAndProductsAndShares() throws Exception {
        SourceDetailsActivity source = openGalleryDaily();
        // Row 1 of the source's packages is Red Study, which opens PackageDetailsActivity.
        rows(source.findViewById(R.id.container), R.id.recyclerView, 2).getChildAt(1).performClick();
        Intent intent = shadowOf(source).getNextStartedActivity();
        assertEquals(PackageDetailsActivity.class.getName(), intent.getComponent().getClassName());
        PackageDetailsActivity activity = start(PackageDetailsActivity.class, intent);
        assertEquals("Red Study", ((TextView) activity.findViewById(R.id.package_title_text)).getText().toString());
        ImageView image = (ImageView) activity.findViewById(R.id.background_image_view);
        // The background image loads asynchronously; a BitmapDrawable appears only once it has
        // loaded.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);

        ImageView heart = (ImageView) activity.findViewById(R.id.like_icon_image);
        User before = UserManager.instance().loggedInUser();
        heart.performClick();
        answerAfter(before);
        // savedOnServer asks the server again, so this checks the stored list and not only the
        // local state.
        assertTrue(savedOnServer().contains(1001));
        // A saved package tints the heart red; unsaving tints it white.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP), heart.getColorFilter());
        // before is read again after the first answer, so the second wait is for the next
        // replacement.
        before = UserManager.instance().loggedInUser();
        heart.performClick();
        answerAfter(before);
        assertFalse(savedOnServer().contains(1001));
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP), heart.getColorFilter());

        activity.findViewById(R.id.title_container).performClick();
        // Two seconds of looper time let the product grid appear after the title is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        GridView products = (GridView) activity.findViewById(R.id.product_gridview);
        assertEquals(1, products.getAdapter().getCount());
        // getView builds the product's cell; clicking it adds a ProductDetailsView on top, as the
        // last child of main_container.
        products.getAdapter().getView(0, null, products).performClick();
        ViewGroup main = (ViewGroup) activity.findViewById(R.id.main_container);
        assertTrue(main.getChildAt(main.getChildCount() - 1) instanceof ProductDetailsView);

        activity.findViewById(R.id.source_avatar_name).performClick();
        // peekNextStartedActivity does not consume the intent, so getNextStartedActivity on the
        // next line still returns it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent sourceIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SourceDetailsActivity.class.getName(), sourceIntent.getComponent().getClassName());
        assertEquals(501, ((Source) sourceIntent.getSerializableExtra("source")).id);

        activity.findViewById(R.id.share_view).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Sharing starts a chooser whose EXTRA_INTENT holds the send intent with the package's
        // link.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/s/1001"));
    }

    @Test
    public void lockScreenSourcePopupListsPackagesAndOpensWebsite() throws Exception {
        Answer<Source> source = new Answer<>();
        // The source is fetched through the manager, and await blocks until the answer arrives.
        SourceManager.instance().fetchSource("502", source);
        // As LockScreenView opens it, in the lock screen's window, which no activity owns.
        PopupSourceDetailsView popup = new PopupSourceDetailsView(RuntimeEnvironment.getApplication(), source.await());
        GridView packages = (GridView) popup.findViewById(R.id.pkg_grid_view);
        waitFor(() -> packages.getAdapter().getCount() == 2);

        popup.findViewById(R.id.website_text).performClick();
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The website text starts a view intent for the source's site from the application, since
        // no activity owns the popup.
        assertEquals("https://street-photo.example", web.getDataString());
    }

    /**
     * Returns the ids of the saved packages; a failure also sets done, so the wait ends with an
     * empty list, which reads as nothing saved.
     */
    private static List<Integer> savedOnServer() throws Exception {
        List<Integer> ids = new ArrayList<>();
        AtomicBoolean done = new AtomicBoolean();
        UserManager.instance().fetchSavedPackages(new BaseManager.MuseManagerCallback<MusePackage>() {
            @Override
            public void onSuccess(List<MusePackage> results) {
                results.forEach(p -> ids.add(p.id));
                done.set(true);
            }

            @Override
            public void onFailure(MuseNetworkCode code, int serverCode, HttpResponse response, Exception e) {
                done.set(true);
            }
        });
        waitFor(done::get);
        return ids;
    }
}
