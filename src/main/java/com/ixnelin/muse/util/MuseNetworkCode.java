/*
 * Outcome codes for network calls, each with a number, a programmer-facing text and a user-facing
 * text; zero is success, the one positive code is a server error and the negative codes are local
 * or response failures.
 */
package com.ixnelin.muse.util;

public enum MuseNetworkCode {
   SUCCESS(0, "Success", ""),
   SERVER_ERROR(1, "Server Error", ""),

   NO_NETWORK_AVAILABLE(-1, "No network available", ""),
   UNEXPECTED_RESPONSE(-2, "Unexpected response received", ""),
   NETWORK_TIMEOUT(-3, "Network timed out", ""),
   LOCAL_NETWORK_GENERAL_ERROR(-5, "Problems connecting with network", ""),
   INVALID_REQUEST_NO_USER(-6, "Invalid request, no user available for request", ""),;

   public int numVal;
   public String userApprovedDefinition;
   public String programmerDefinition;

   /**
    * Arguments come as number, programmer text, then user text, the reverse of the order in which
    * the two text fields are declared.
    */
   MuseNetworkCode(int numVal, String programmerDefinition, String userApprovedDefinition) {
      this.numVal = numVal;
      this.programmerDefinition = programmerDefinition;
      this.userApprovedDefinition = userApprovedDefinition;
   }
}
