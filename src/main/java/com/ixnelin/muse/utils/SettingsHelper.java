package com.ixnelin.muse.utils;

import com.ixnelin.muse.fragments.SettingsFragment;
import com.ixnelin.muse.webservices.libraries.NetworkAsyncTask;

/**
 * Helper class for Settings section
 */
public class SettingsHelper {
	
	/* reference of fragment */
	private SettingsFragment fragment = null;
	
	/* instance of network task for Update Profile */
	public NetworkAsyncTask<Void, Void, String> updateProfileNetworkTask = null;

	/* gender */
	public String gender = null;
	
	/* dob */
	public String dob = null;
	
	/* Date of birth collector */
	public int day = 0;
	/**
	 * Date-of-birth parts start at zero, and gender and dob start null, until the fragment assigns
	 * them.
	 */
	public int month = 0;
	public int year = 0;
	
	/* Constants */
	public final int DOB_LENGTH = 7;
	
	
	/**
	 * Constructor
	 * 
	 * @param fragment
	 */
	public SettingsHelper(SettingsFragment fragment) {
		this.fragment = fragment;
	}
}
