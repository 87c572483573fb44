package com.ixnelin.muse.util;

import com.ixnelin.muse.R;
import com.ixnelin.muse.application.MuseApplication;
import com.ixnelin.muse.network.HttpResponse;
import com.squareup.okhttp.RequestBody;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * URL and request helpers for the API managers. Every URL starts with the base_url string
 * resource, and paths are given with their leading slash, e.g. "/categories".
 */
public class NetworkUtil {

   public static String applicationUrl(String path) {
      return MuseApplication.globalAppContext().getString(R.string.base_url) + path;
   }

   /**
    * Keys and values are URL-encoded. An empty map adds no query string; {"skip":"0","max":"12"}
    * gives path?skip=0&max=12, in the map's order.
    */
   public static String applicationUrl(String path, Map<String, String> params) {
      StringBuilder url = new StringBuilder(applicationUrl(path));
      String separator = "?";

      for (Map.Entry<String, String> param : params.entrySet()) {
         url.append(separator)
            .append(encode(param.getKey()))
            .append('=')
            .append(encode(param.getValue()));
         separator = "&";
      }

      return url.toString();
   }

   private static String encode(String value) {
      try {
         return URLEncoder.encode(value, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         // UTF-8 is always supported.
         throw new IllegalStateException(e);
      }
   }

   /**
    * OkHttp needs a body for POST, so requests with no fields send this empty one.
    */
   public static RequestBody emptyRequestBody() {
      return RequestBody.create(null, new byte[0]);
   }

   /**
    * Sent with the token as X-MUSE-Auth-Signature: the lowercase hex SHA-256 of the token.
    */
   public static String GenerateAuthSignature(String authToken) {
      try {
         MessageDigest digest = MessageDigest.getInstance("SHA-256");
         byte[] hash = digest.digest(authToken.getBytes("UTF-8"));

         StringBuilder hex = new StringBuilder();
         for (byte b : hash) {
            hex.append(String.format("%02x", b));
         }
         return hex.toString();
      } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
         // SHA-256 and UTF-8 are always available.
         throw new IllegalStateException(e);
      }
   }

   /**
    * The "message" the server put in the envelope's error map, or an empty string when there is
    * none.
    */
   public static String extractErrorMessageFromResponse(HttpResponse.Response response) {
      Object message = null;

      if (response != null && response.error != null) {
         message = response.error.get("message");
      }

      return message != null ? message.toString() : "";
   }
}
