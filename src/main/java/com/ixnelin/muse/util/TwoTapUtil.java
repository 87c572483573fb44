package com.ixnelin.muse.util;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads the messages the checkout web page posts. The page's postMessagesJSON() gives them as a
 * JSON array, or one message alone, where each message is an object or a JSON string of one, e.g.
 * [{"action":"close_pressed"}].
 */
public class TwoTapUtil {
   public static final String LOG_TAG = "TwoTapUtil";

   private static final String ACTION_KEY = "action";

   /**
    * The "action" of the latest message that has one, e.g. "close_pressed"; null when no message
    * has one or the text is not JSON.
    */
   public static String getTwoTapAction(String messagesJson) {
      if (messagesJson == null) {
         return null;
      }

      try {
         Object value = new JSONTokener(messagesJson).nextValue();

         if (value instanceof JSONArray) {
            JSONArray messages = (JSONArray) value;
            for (int i = messages.length() - 1; i >= 0; i--) {
               String action = actionOf(messages.get(i));
               if (action != null) {
                  return action;
               }
            }
            return null;
         }

         return actionOf(value);
      } catch (JSONException e) {
         Log.d(LOG_TAG, "not a message list: " + messagesJson);
         return null;
      }
   }

   private static String actionOf(Object message) throws JSONException {
      if (message instanceof String) {
         String text = ((String) message).trim();
         if (!text.startsWith("{")) {
            return null;
         }
         message = new JSONObject(text);
      }

      if (message instanceof JSONObject) {
         return ((JSONObject) message).optString(ACTION_KEY, null);
      }

      return null;
   }
}
