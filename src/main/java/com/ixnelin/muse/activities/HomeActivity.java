/*
 * Hosts the app's main screen: a navigation drawer whose rows either swap a fragment into the
 * container, start another activity, or act on the lock screen. Fragment choice goes through
 * fragmentForFragmentTag, which records the new fragment, its drawer tag and its analytics screen
 * name in shared fields, and the caller then commits the replacement. The recorded tag also
 * decides which extra toolbar action onCreateOptionsMenu adds. Launch intents, drawer clicks and
 * event-bus events all feed this same path, and bus events reach the activity only between onStart
 * and onStop, while it is registered.
 */
package com.ixnelin.muse.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.SettingsFragment;
import com.ixnelin.muse.adapters.DrawerItemCustomAdapter;
import com.ixnelin.muse.application.MuseApplication;
import com.ixnelin.muse.events.HomeActivityChangeFragmentEvent;
import com.ixnelin.muse.events.HomeActivityUpdateToolbarTitleEvent;
import com.ixnelin.muse.events.UserAcquiredEvent;
import com.ixnelin.muse.events.UserAcquisitionFailureEvent;
import com.ixnelin.muse.fragments.AccountFragment;
import com.ixnelin.muse.fragments.CategoryFeedFragment;
import com.ixnelin.muse.fragments.ChooseBackgroundFragment;
import com.ixnelin.muse.fragments.MyMuseFragment;
import com.ixnelin.muse.fragments.ShopHomeFragment;
import com.ixnelin.muse.fragments.SignInFragment;
import com.ixnelin.muse.managers.UserManager;
import com.ixnelin.muse.models.MusePackage;
import com.ixnelin.muse.models.Product;
import com.ixnelin.muse.models.User;
import com.ixnelin.muse.util.GoogleAnalyticsUtil;
import com.ixnelin.muse.util.LockscreenUtil;
import com.ixnelin.muse.util.SharedPreferencesUtil;
import com.ixnelin.muse.views.ObjectDrawerItem;

import de.greenrobot.event.Subscribe;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;

public class HomeActivity extends AppCompatActivity
    implements NavigationDrawerFragment.NavigationDrawerCallbacks {
  public static String LOG_TAG = "Muse:HomeActivity";
  /** Fragment managing the behaviors, interactions and presentation of the navigation drawer. */
  private NavigationDrawerFragment mNavigationDrawerFragment;
  private Context context;

  private WebView webview;

  int[] ICONS = { R.drawable.ic_home,  R.drawable.ic_favorite,
      R.drawable.ic_settings_black, R.drawable.ic_favorite, R.drawable.ic_favorite};

  private DrawerLayout drawerLayout;
  private ListView drawerList;
  private ArrayList<ObjectDrawerItem> drawerItems;
  private DrawerItemCustomAdapter adapter;
  private Toolbar toolbar;
  /**
   * Non-cancelable spinner shown on create when no user is logged in. onUserAcquiredEvent
   * dismisses it and onUserAcquisitionFailureEvent rewrites its message.
   */
  private ProgressDialog firstUseDialog;

  ActionBarDrawerToggle mDrawerToggle;
  /** Used to store the last screen title. For use in {@link #restoreActionBar()}. */
  private CharSequence mTitle;

  /**
   * The current content fragment, its drawer tag and its analytics screen name are kept together
   * by setVisibleFragment. They decide the extra menu action, whether reselecting a tag does
   * anything, and which screen is re-tracked on return.
   */
  private Fragment visibleFragment;
  private String visibleFragmentScreenName;
  private int visibleFragmentTag;

  /**
   * Ids for the menu items added in code. onOptionsItemSelected compares them with the int item id
   * through unboxing.
   */
  private static final Integer MENU_ITEM_ID_SEARCH = 100;
  private static final Integer MENU_ITEM_ID_SHOPPING_CART = 101;
    Intent intent;
  /**
   * Set by onPause and consumed by onStart, so the screen is tracked again only when returning to
   * the activity and not on the very first start.
   */
  private boolean paused = false;

  private Timer timer = null;

  /**
   * Request code that onActivityResult matches for a picked image.
   */
  private final int SELECT_PHOTO = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_home);

    context = this;

    // Built on every create, even when it is never shown, because the event handlers below refer
    // to it directly.
    firstUseDialog = new ProgressDialog(context);
    firstUseDialog.setOwnerActivity((Activity) context);
    firstUseDialog.setMessage("Initializing for first time use...");
    firstUseDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    firstUseDialog.setCancelable(false);

    if (UserManager.instance().loggedInUser() == null) {
      // No user yet; show the first-use dialog until one is acquired
      firstUseDialog.show();
    }


    // Must run before setInitialFragment, which closes the drawer through the drawerLayout and
    // drawerList fields assigned here.
    initNavigationBar();

    LockscreenUtil.startLockScreenService(this);
    Intent intent = getIntent();
    // Chooses the first fragment from the launch intent, then from saved state, and finally falls
    // back to the category feed.
    setInitialFragment(intent, savedInstanceState);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // No saved state is passed here. An intent without an initialFragment extra therefore keeps
    // the fragment that is already shown, because visibleFragment is already set.
    setInitialFragment(intent, null);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  /**
   * Resolves which fragment to show and commits it to the container. An "initialFragment" int
   * extra is tried first. Otherwise a "musePackage" extra starts PackageDetailsActivity on top,
   * with the package, its product, the cart flag and the package title, and leaves the fragment
   * choice to the fallback below.
   */
  private void setInitialFragment(Intent intent, Bundle savedInstanceState){
    Bundle extras;
    if (intent!=null && (extras = intent.getExtras())!=null){
      if (intent.hasExtra("initialFragment")) {
        int fragmentTag = extras.getInt("initialFragment");
        this.fragmentForFragmentTag(fragmentTag);
      } else if (intent.hasExtra("musePackage")) {
        MusePackage musePackage = (MusePackage) extras.getSerializable("musePackage");
        Product product = (Product) extras.getSerializable("museProduct");
        Intent pkgIntent = new Intent(this.context, PackageDetailsActivity.class);
        pkgIntent.putExtra("musePackage", musePackage);
        pkgIntent.putExtra("museProduct", product);
        pkgIntent.putExtra("showShoppingCart", true);
        pkgIntent.putExtra("title", musePackage.title);
        startActivity(pkgIntent);
      }
    }
    // Reached with nothing chosen only on a first create, or when the requested tag matched no
    // branch. After that, visibleFragment only ever receives non-null fragments, so this fallback
    // never replaces one that is already set.
    if (visibleFragment == null) {
      if (savedInstanceState != null && savedInstanceState.containsKey("initialFragment")) {
        int fragmentTag = savedInstanceState.getInt("initialFragment");
        this.fragmentForFragmentTag(fragmentTag);
      } else{
        this.setVisibleFragment(new CategoryFeedFragment(),
            DrawerItemCustomAdapter.TAG_ITEM_FRAGMENT_BROWSE, "Category Feed Screen");
      }

    }
    // Commits whatever visibleFragment now holds. On a new intent that chose nothing, this is the
    // fragment already shown.
    FragmentManager fragmentManager = getSupportFragmentManager();
    fragmentManager.beginTransaction()
        .replace(R.id.container, visibleFragment).commit();
    // Closes the drawer so content chosen by an intent is not left behind an open drawer.
    drawerLayout.closeDrawer(drawerList);
  }
  /**
   * Builds the drawer rows, their click handling and the toolbar toggle. selectItem indexes
   * drawerItems by click position, so the order of the add calls here is the order that clicks
   * resolve against.
   */
  private void initNavigationBar(){
    drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    drawerList = (ListView) findViewById(R.id.left_drawer);

    drawerItems = new ArrayList<ObjectDrawerItem>();
    drawerItems.add(new ObjectDrawerItem(R.drawable.ic_home, "Muse", DrawerItemCustomAdapter.TAG_ITEM_FRAGMENT_MUSE));
    drawerItems.add(new ObjectDrawerItem(R.drawable.ic_favorite, "My Stories", DrawerItemCustomAdapter.TAG_ITEM_FRAGMENT_MYSTORIES));
    drawerItems.add(new ObjectDrawerItem(R.drawable.icon_explore_black, "Browse", DrawerItemCustomAdapter.TAG_ITEM_FRAGMENT_BROWSE));
    drawerItems.add(new ObjectDrawerItem(R.drawable.ic_local_offer, "Shop", DrawerItemCustomAdapter.TAG_ITEM_FRAGMENT_SHOP));
    drawerItems.add(new ObjectDrawerItem(R.drawable.icon_photo_black, "Set Cover Wallpaper", DrawerItemCustomAdapter.TAG_ITEM_FRAGMENT_PRIVACY_COVER_WALLPAPER));
    drawerItems.add(new ObjectDrawerItem(R.drawable.ic_account_circle_black, "Account", DrawerItemCustomAdapter.TAG_ITEM_FRAGMENT_ACCOUNT));
    drawerItems.add(new ObjectDrawerItem(R.drawable.ic_settings_black, "Settings", DrawerItemCustomAdapter.TAG_ITEM_FRAGMENT_SETTINGS));
    drawerItems.add(new ObjectDrawerItem(R.drawable.icon_star_black, "Rate Muse", DrawerItemCustomAdapter.TAG_ITEM_RATE_MUSE));
    drawerItems.add(new ObjectDrawerItem(R.drawable.icon_group_black, "Invite Friends", DrawerItemCustomAdapter.TAG_ITEM_INVITE_FRIENDS));
    drawerItems.add(new ObjectDrawerItem(R.drawable.icon_help_black, "Help and Feedback", DrawerItemCustomAdapter.TAG_ITEM_HELP_AND_FEEDBACK));

    // Convert your list here
    ObjectDrawerItem[] drawerItemsArray = drawerItems
        .toArray(new ObjectDrawerItem[drawerItems.size()]);
    adapter = new DrawerItemCustomAdapter(
        this, // this Activity as the context
        drawerItemsArray);  // your converted array

    drawerList.setAdapter(adapter);
    drawerList.setOnItemClickListener(new HomeActivity.DrawerItemClickListener());

    toolbar = (Toolbar) findViewById(R.id.tool_bar);
    setSupportActionBar(toolbar);

    // Ties the toolbar's navigation button to the drawer. On open it also hides the soft keyboard,
    // but only when text input is active and a view has focus, because hiding it needs that view's
    // window token.
    mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
        R.string.openDrawer, R.string.closeDrawer) {

      /** Called when a drawer has settled in a completely open state. */
      public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        View focusedView = HomeActivity.this.getCurrentFocus();
        if (imm.isAcceptingText() && focusedView != null) {
          imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }

      }

      /** Called when a drawer has settled in a completely closed state. */
      public void onDrawerClosed(View view) {
        super.onDrawerClosed(view);
      }
    };

    // Set the drawer toggle as the DrawerListener
    drawerLayout.setDrawerListener(mDrawerToggle);

    // Brings the toggle's indicator in line with the drawer's current open or closed state.
    mDrawerToggle.syncState();
  }



  /**
   * Callback from the drawer fragment. It ignores position and always shows a new category feed.
   * It does not touch the visible-fragment fields, so the menu and screen tracking keep the
   * previous tag.
   */
  @Override
  public void onNavigationDrawerItemSelected(int position) {
    // update the main content by replacing fragments

    FragmentManager fragmentManager = getSupportFragmentManager();
    fragmentManager.beginTransaction()
        .replace(R.id.container,
            CategoryFeedFragment.instantiate(context, "category_feed")).commit();
  }

  /**
   * Resets the support action bar to standard navigation and shows mTitle as its title.
   */
  public void restoreActionBar() {
    android.support.v7.app.ActionBar actionBar = getSupportActionBar();
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    actionBar.setDisplayShowTitleEnabled(true);
    actionBar.setTitle(mTitle);
  }


  /**
   * Inflates the base menu, then adds one always-visible action based on the visible tag: search
   * for Browse, the shopping cart for Shop, and nothing otherwise. selectItem calls
   * invalidateOptionsMenu after a swap so that this runs again with the new tag.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_main, menu);
    if (visibleFragmentTag == DrawerItemCustomAdapter.TAG_ITEM_FRAGMENT_BROWSE) {
      menu.add(Menu.NONE, MENU_ITEM_ID_SEARCH, Menu.NONE,
          "Search").setIcon(R.mipmap.ic_search_white_24dp)
          .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    } else if (visibleFragmentTag == DrawerItemCustomAdapter.TAG_ITEM_FRAGMENT_SHOP) {
      menu.add(Menu.NONE, MENU_ITEM_ID_SHOPPING_CART, Menu.NONE,
          "Shopping Cart").setIcon(ContextCompat.getDrawable(context, R.drawable.ic_shopping_cart_white))
          .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here. The action bar will
    // automatically handle clicks on the Home/Up button, so long
    // as you specify a parent activity in AndroidManifest.xml.
    int id = item.getItemId();
    // The ids added in onCreateOptionsMenu open their activities and consume the click.
    if (id == MENU_ITEM_ID_SEARCH) {
      Intent intent = new Intent(context, SearchActivity.class);
      startActivity(intent);
      return true;
    } else if (id == MENU_ITEM_ID_SHOPPING_CART) {
      Intent intent = new Intent(context, ShoppingCartActivity.class);
      startActivity(intent);
      return true;
    }


    //noinspection SimplifiableIfStatement
    if (id == R.id.action_settings) {
      // The settings item is consumed here without any action.
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  /**
   * Maps a drawer tag to a new fragment. When one is made, it records the fragment through
   * setVisibleFragment, which also tracks the screen, and the caller must still commit the
   * transaction. Reselecting the visible tag returns null, except for Account, where the sign-in
   * and account screens swap when the login state no longer matches what is shown. Example: the
   * sign-in screen is visible and a non-anonymous user has since logged in, so reselecting Account
   * returns a new AccountFragment. A tag matching no branch also returns null.
   */
  private Fragment fragmentForFragmentTag(int fragmentTag){
    Fragment newFragment = null;
    if (fragmentTag == visibleFragmentTag){
      if (fragmentTag == DrawerItemCustomAdapter.TAG_ITEM_FRAGMENT_ACCOUNT){
        User displayUser = UserManager.instance().loggedInUser();
        if (displayUser == null || displayUser.isAnonymousUser){
          if (!(visibleFragment instanceof SignInFragment)){
            newFragment = new SignInFragment();
            visibleFragmentScreenName = "Sign In Screen";
          }
        } else{
          if(!(visibleFragment instanceof AccountFragment)){
            newFragment = new AccountFragment();
            visibleFragmentScreenName = "Account Screen";
          }
        }
      }
    } else if (fragmentTag == DrawerItemCustomAdapter.TAG_ITEM_FRAGMENT_BROWSE) {
      newFragment = new CategoryFeedFragment();
      visibleFragmentScreenName = "Category Feed Screen";
    } else if (fragmentTag == DrawerItemCustomAdapter.TAG_ITEM_FRAGMENT_SETTINGS) {
      newFragment = new SettingsFragment();
      visibleFragmentScreenName = "Settings Screen";
    } else if (fragmentTag == DrawerItemCustomAdapter.TAG_ITEM_FRAGMENT_MYSTORIES) {
      newFragment = new MyMuseFragment();
      visibleFragmentScreenName = "My Muse Screen";
    } else if (fragmentTag == DrawerItemCustomAdapter.TAG_ITEM_FRAGMENT_SHOP){
      newFragment = new ShopHomeFragment();
      visibleFragmentScreenName = "Shop";
    } else if (fragmentTag == DrawerItemCustomAdapter.TAG_ITEM_FRAGMENT_PRIVACY_COVER_WALLPAPER) {
      newFragment = new ChooseBackgroundFragment();
      visibleFragmentScreenName = "Choose Wallpaper";
    } else if (fragmentTag == DrawerItemCustomAdapter.TAG_ITEM_FRAGMENT_ACCOUNT) {
      // A missing or anonymous user gets the sign-in screen instead of the account screen.
      User displayUser = UserManager.instance().loggedInUser();
      if (displayUser == null || displayUser.isAnonymousUser){
        newFragment = new SignInFragment();
        visibleFragmentScreenName = "Sign In Screen";
      } else {
        newFragment = new AccountFragment();
        visibleFragmentScreenName = "Account Screen";
      }
    }

    // Every screen-name assignment above comes with a new fragment. A null result therefore leaves
    // the fragment, tag and name exactly as they were.
    if (newFragment != null){
      visibleFragment = newFragment;
      visibleFragmentTag = fragmentTag;
      this.setVisibleFragment(visibleFragment, visibleFragmentTag, visibleFragmentScreenName);
    }

    return newFragment;
  }

  /**
   * Forwards each drawer row click with the raw list position.
   */
  private class DrawerItemClickListener implements ListView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      selectItem(position, view);
    }
  }

  /**
   * Shifts the list position down by one before indexing drawerItems, so position 0 and positions
   * past the last item do nothing. For example, position 3 selects drawerItems[2], Browse. The
   * branches are tested in order, and the last three use <= against tag constants, so the first
   * bound a tag fits decides the action. This depends on the relative order of those constants.
   */
  private void selectItem(int position, View view){
    int requestedPosition = position-1;
    if (requestedPosition >= 0 && requestedPosition<drawerItems.size()) {
      ObjectDrawerItem drawerItem = drawerItems.get(requestedPosition);
      // Muse row: sends a local broadcast for the lock screen, saves the lock-screen flag as on,
      // and disables the system keyguard.
      if (drawerItem.tag == DrawerItemCustomAdapter.TAG_ITEM_FRAGMENT_MUSE) {
        Intent intent = new Intent("goToLockScreenEvent");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        SharedPreferencesUtil.saveLockScreenStatus(true, this);
        LockscreenUtil.getInstance(this).disableSystemKeyguard();
        drawerLayout.closeDrawer(drawerList);
        drawerList.clearChoices();
      } else if (drawerItem.tag == DrawerItemCustomAdapter.TAG_ITEM_LOCK_TOGGLE) {
        // Flips the saved lock-screen flag and rebinds the rows so the adapter can draw the new
        // state.
        boolean showLock = SharedPreferencesUtil.shouldShowLockScreen(this);
        SharedPreferencesUtil.saveLockScreenStatus(!showLock, this);
        adapter.notifyDataSetChanged();
        drawerList.clearChoices();
      } else if (drawerItem.tag == DrawerItemCustomAdapter.TAG_ITEM_RATE_MUSE) {
        try {
          // The market: URI opens the app's store listing.
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixnelin.muse"));
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
          // Market (Google play) app seems not installed; nothing to open
        }
      } else if (drawerItem.tag <= DrawerItemCustomAdapter.TAG_ITEM_FRAGMENT_MAX_VALUE){
        // Tags up to the fragment maximum go through fragmentForFragmentTag. A null result, such
        // as reselecting the shown screen, skips the commit and the menu rebuild but still closes
        // the drawer.
        Fragment newFragment = this.fragmentForFragmentTag(drawerItem.tag);
        if (newFragment != null){
          FragmentManager fragmentManager = getSupportFragmentManager();
          fragmentManager.beginTransaction()
              .replace(R.id.container,
                  newFragment).commit();

          // Highlights the row by its unshifted position, then rebuilds the menu so the Browse or
          // Shop action matches the new tag.
          drawerList.setSelection(position);
          invalidateOptionsMenu();
        }
        drawerLayout.closeDrawer(drawerList);
      } else if (drawerItem.tag <= DrawerItemCustomAdapter.TAG_ITEM_INVITE_FRIENDS) {
        // Sends the invite subject and body as plain text to an app that handles ACTION_SEND.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.invite_body));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.invite_subject));
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
      } else if (drawerItem.tag <= DrawerItemCustomAdapter.TAG_ITEM_HELP_AND_FEEDBACK) {
        // Opens the help URL, taken from resources, with a view intent.
        String helpUrl = getResources().getString(R.string.help_url);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl));
        startActivity(browserIntent);
      }





    }
  }

  /**
   * Updates the three visible-fragment fields together and reports the screen name to analytics.
   * Both the fallback in setInitialFragment and fragmentForFragmentTag go through here.
   */
  private void setVisibleFragment(Fragment visibleFragment, int visibleFragmentTag,
                                  String visibleFragmentScreenName) {

    this.visibleFragment = visibleFragment;
    this.visibleFragmentTag = visibleFragmentTag;
    this.visibleFragmentScreenName = visibleFragmentScreenName;
    GoogleAnalyticsUtil.trackScreen(visibleFragmentScreenName);
  }
  /**
   * Sign-in results are passed on only while a SignInFragment is the visible fragment. Otherwise
   * they are dropped here. A successful photo pick is opened through the content resolver and
   * decoded. The finally block closes the stream even if decoding throws, and I/O failures,
   * including a missing file, are only printed.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode,
                                  Intent imageReturnedIntent) {
    super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

    switch(requestCode) {
      case SignInFragment.RC_SIGN_IN:
        if(visibleFragment instanceof SignInFragment) {
          SignInFragment signInFragment = (SignInFragment)this.visibleFragment;
          signInFragment.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        }
        break;

      case SELECT_PHOTO:
        if(resultCode == RESULT_OK) {
          try {
            Uri imageUri = imageReturnedIntent.getData();
            InputStream imageStream = getContentResolver().openInputStream(imageUri);
            try {
              BitmapFactory.decodeStream(imageStream);
            } finally {
              if (imageStream != null) {
                imageStream.close();
              }
            }
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
    }
  }

  /**
   * Bus request to show a fragment by tag. It commits only when fragmentForFragmentTag makes a new
   * fragment, so a request for the tag already shown is ignored, apart from the Account swap.
   */
  @Subscribe
  public void onHomeActivityChangeFragmentEvent(HomeActivityChangeFragmentEvent event) {
    Fragment newFragment = this.fragmentForFragmentTag(event.getFragmentTag());
    if (event.getFragmentTag() == DrawerItemCustomAdapter.TAG_ITEM_FRAGMENT_BROWSE){

    }
    if (newFragment != null){

      FragmentManager fragmentManager = getSupportFragmentManager();
      fragmentManager.beginTransaction()
          .replace(R.id.container,
              newFragment).commit();
    }
  }

  /**
   * The bus may deliver on the posting thread, so the change is moved onto the UI thread. Both the
   * toolbar and the activity title get the new text.
   */
  @Subscribe
  public void onHomeActivityUpdateToolbarTitleEvent(final HomeActivityUpdateToolbarTitleEvent event) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        toolbar.setTitle(event.getNewTitle());
        setTitle(event.getNewTitle());
      }
    });
  }

  /**
   * Posts the dismissal to the main looper one second later, which works from whatever thread
   * delivers the event. If the dialog is not showing, nothing is scheduled.
   */
  @Subscribe
  public void onUserAcquiredEvent(UserAcquiredEvent event) {
    if (firstUseDialog != null && firstUseDialog.isShowing()) {
      Handler handler = new Handler(Looper.getMainLooper());
      Runnable r = new Runnable() {
        @Override
        public void run() {
          firstUseDialog.dismiss();
        }
      };
      handler.postDelayed(r, 1000);
    }

  }

  /**
   * Keeps the dialog up and replaces its message with the failure reason, on the UI thread.
   */
  @Subscribe
  public void onUserAcquisitionFailureEvent(final UserAcquisitionFailureEvent event) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        firstUseDialog.setMessage("Retrying initialization...\nReason: " + event.getReason());
      }
    });
  }

  @Override
  protected void onStart() {
    MuseApplication.globalEventBus().register(this);
    if (paused) {
      paused = false;
      GoogleAnalyticsUtil.trackScreen(visibleFragmentScreenName);
    }
    super.onStart();
  }

  @Override
  public void onResume(){
    super.onResume();

  }

  @Override
  public void onPause(){
    super.onPause();
    paused = true;
  }

  @Override
  public void onStop() {
    // Unregisters before super so that no bus events reach the activity once it stops.
    MuseApplication.globalEventBus().unregister(this);
    super.onStop();
  }

}
