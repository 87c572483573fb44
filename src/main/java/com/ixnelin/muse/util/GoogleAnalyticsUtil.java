/*
 * Sends screen views, settings toggles and search-term events to the application's shared
 * Analytics tracker. It also attaches or clears the logged-in user's id on that tracker, so hits
 * sent afterwards carry that id or none.
 */
package com.ixnelin.muse.util;

import com.ixnelin.muse.application.MuseApplication;
import com.ixnelin.muse.managers.UserManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsUtil {


   public static void trackScreen(String screenName) {
      MuseApplication.globalTracker().setScreenName(screenName);
      MuseApplication.globalTracker().send(new HitBuilders.ScreenViewBuilder().build());
   }

   public static void trackUser() {
      if (UserManager.instance().hasLoggedInUser()) {
         // Concatenating an empty string turns the numeric id into the string value stored under
         // &uid.
         String userId = UserManager.instance().loggedInUser().id + "";
         MuseApplication.globalTracker().set("&uid", userId);
      } else {
         stopTrackingUser();
      }
   }

   public static void stopTrackingUser() {
      // Setting &uid to null removes the user id from hits sent after this.
      MuseApplication.globalTracker().set("&uid",null);
   }

   public static void sendSettingsSwitchEvent(boolean switchValue, String switchTitle) {
      // The switch title becomes the event category and this word the action, e.g. turning a
      // switch on sends action Enable.
      String action = switchValue ? "Enable" : "Disabled";

      Tracker appTracker = MuseApplication.globalTracker();
      appTracker.send(new HitBuilders.EventBuilder()
         .setCategory(switchTitle)
         .setAction(action)
         .build());
   }

   /**
    * Data collection
    */

   public static void collectSearchQueryEvent(String searchTerm) {
      collectDataEvent("Search Query", searchTerm);
   }

   private static void collectDataEvent(String action, String label) {
      Tracker appTracker = MuseApplication.globalTracker();
      appTracker.send(new HitBuilders.EventBuilder()
         .setCategory("Data Collection")
         .setAction(action)
         .setLabel(label)
         .build());
   }
}
