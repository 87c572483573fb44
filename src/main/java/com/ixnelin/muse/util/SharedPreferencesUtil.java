package com.ixnelin.muse.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ixnelin.muse.models.MusePackage;
import com.ixnelin.muse.models.Product;
import com.ixnelin.muse.models.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Static access to the app settings in the "MusePrefs" preferences file. Flags and strings are
 * stored as they are; lists and the user are stored as Gson JSON. A read of something never saved
 * gives the default named below, or null for strings, lists and the user.
 */
public class SharedPreferencesUtil {

   private static final String PREFS_NAME = "MusePrefs";

   // The lock screen key and its default of true are shared with helpers/SharedPreferenceHelper.
   private static final String SHOULD_SHOW_LOCK_SCREEN = "shouldShowLockScreen";
   private static final String DID_COMPLETE_INTRO = "didCompleteIntro";
   private static final String PIN_ENTRY_ENABLED = "pinEntryEnabled";
   private static final String PIN = "pin";
   private static final String REFRESH_MODE_ENABLED = "refreshModeEnabled";
   private static final String NOTIFICATIONS_ENABLED = "notificationsEnabled";
   private static final String CLEAR_AFTER_UNLOCK = "clearAfterUnlock";
   private static final String BACKGROUND_TYPE = "backgroundType";
   private static final String BACKGROUND_LOCATION = "backgroundLocation";
   private static final String PREVIOUS_BACKGROUNDS = "previousBackgrounds";
   private static final String SHOPPING_CART = "shoppingCart";
   private static final String PACKAGE_LIST = "packageList";
   private static final String SAVED_USER = "savedUser";

   /**
    * PinEntryView starts from the same PIN, so both agree while none has been set.
    */
   private static final String DEFAULT_PIN = "0000";

   // Dates use the server's format, as in BaseManager.
   private static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

   private static SharedPreferences prefs(Context context) {
      return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
   }

   private static void putBoolean(Context context, String key, boolean value) {
      // commit() writes synchronously, so the value is on disk before the method returns.
      prefs(context).edit().putBoolean(key, value).commit();
   }

   private static void putString(Context context, String key, String value) {
      prefs(context).edit().putString(key, value).commit();
   }

   private static void putJson(Context context, String key, Object value) {
      putString(context, key, gson.toJson(value));
   }

   /**
    * Gives null when nothing is stored under the key.
    */
   private static <T> T readJson(Context context, String key, TypeToken<T> type) {
      String json = prefs(context).getString(key, null);
      if (json == null) {
         return null;
      }
      return gson.fromJson(json, type.getType());
   }

   /* INTRO */

   public static boolean didCompleteIntro(Context context) {
      return prefs(context).getBoolean(DID_COMPLETE_INTRO, false);
   }

   public static void setCompletedIntro(Context context) {
      putBoolean(context, DID_COMPLETE_INTRO, true);
   }

   /* LOCK SCREEN SETTINGS */

   public static boolean shouldShowLockScreen(Context context) {
      // Defaults to true, so the lock screen shows until false has been saved.
      return prefs(context).getBoolean(SHOULD_SHOW_LOCK_SCREEN, true);
   }

   public static void saveLockScreenStatus(boolean shouldShowLockScreen, Context context) {
      putBoolean(context, SHOULD_SHOW_LOCK_SCREEN, shouldShowLockScreen);
   }

   public static boolean pinEntryEnabled(Context context) {
      return prefs(context).getBoolean(PIN_ENTRY_ENABLED, false);
   }

   public static void setPinEntryEnabled(Context context, boolean enabled) {
      putBoolean(context, PIN_ENTRY_ENABLED, enabled);
   }

   public static String getPin(Context context) {
      return prefs(context).getString(PIN, DEFAULT_PIN);
   }

   public static void setPin(Context context, String pin) {
      putString(context, PIN, pin);
   }

   public static boolean refreshModeEnabled(Context context) {
      return prefs(context).getBoolean(REFRESH_MODE_ENABLED, false);
   }

   public static void setRefreshModeEnabled(Context context, boolean enabled) {
      putBoolean(context, REFRESH_MODE_ENABLED, enabled);
   }

   public static boolean notificationsEnabled(Context context) {
      // Off until the user turns it on, because reading notifications needs access the user
      // grants in the device settings.
      return prefs(context).getBoolean(NOTIFICATIONS_ENABLED, false);
   }

   public static void setNotificationsEnabled(Context context, boolean enabled) {
      putBoolean(context, NOTIFICATIONS_ENABLED, enabled);
   }

   public static boolean shouldClearAfterUnlock(Context context) {
      return prefs(context).getBoolean(CLEAR_AFTER_UNLOCK, false);
   }

   public static void setClearAfterUnlock(Context context, boolean clear) {
      putBoolean(context, CLEAR_AFTER_UNLOCK, clear);
   }

   /* BACKGROUND */

   /**
    * "resource" or "filePath", as BackgroundImageAdapter saves it; null when none is chosen.
    */
   public static String getBackgroundType(Context context) {
      return prefs(context).getString(BACKGROUND_TYPE, null);
   }

   public static void saveBackgroundType(Context context, String type) {
      putString(context, BACKGROUND_TYPE, type);
   }

   /**
    * A resource id in decimal for the "resource" type, or the original image path for
    * "filePath".
    */
   public static String getBackgroundLocation(Context context) {
      return prefs(context).getString(BACKGROUND_LOCATION, null);
   }

   public static void saveBackgroundLocation(Context context, String location) {
      putString(context, BACKGROUND_LOCATION, location);
   }

   public static ArrayList<String> getPreviousBackground(Context context) {
      return readJson(context, PREVIOUS_BACKGROUNDS, new TypeToken<ArrayList<String>>() {});
   }

   public static void savePreviousBackground(Context context, ArrayList<String> backgrounds) {
      putJson(context, PREVIOUS_BACKGROUNDS, backgrounds);
   }

   /* SHOPPING CART */

   public static List<Product> readShoppingCart(Context context) {
      return readJson(context, SHOPPING_CART, new TypeToken<ArrayList<Product>>() {});
   }

   public static void saveShoppingCart(Context context, List<Product> products) {
      putJson(context, SHOPPING_CART, products);
   }

   /* LOCK SCREEN PACKAGES */

   public static List<MusePackage> readListToStore(Context context) {
      return readJson(context, PACKAGE_LIST, new TypeToken<ArrayList<MusePackage>>() {});
   }

   public static void saveListToStore(Context context, List<MusePackage> packages) {
      putJson(context, PACKAGE_LIST, packages);
   }

   public static void clearPackageList(Context context) {
      prefs(context).edit().remove(PACKAGE_LIST).commit();
   }

   /* USER */

   public static User getSavedUser(Context context) {
      return readJson(context, SAVED_USER, new TypeToken<User>() {});
   }

   public static void saveUser(Context context, User user) {
      putJson(context, SAVED_USER, user);
   }

   public static void clearSavedUser(Context context) {
      prefs(context).edit().remove(SAVED_USER).commit();
   }
}
