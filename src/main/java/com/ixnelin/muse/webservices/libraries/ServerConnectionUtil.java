/*
 * Returns true when the trimmed result equals one of the six fixed failure messages produced by
 * the HTTP helpers; result must be non-null.
 */
package com.ixnelin.muse.webservices.libraries;

public class ServerConnectionUtil {

	public static boolean isErrorServerConnection(String result){

		if (result.toString().trim().equals("Server error")
				|| result.toString().trim().equals("Unauthorized access") 
				|| result.toString().trim().equals("Bad request")
				|| result.toString().trim().equals("Connection not found")
				|| result.toString().trim().equals("Internal server error")
				|| result.toString().trim().equals("Unable to connect")){
			
			return true;
		}else{
			return false;
		}
	}
}
