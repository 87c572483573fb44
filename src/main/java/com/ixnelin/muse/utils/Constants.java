/*
 * Holds app-wide constant values: a debug switch, an intent extra key and a broadcast action,
 * connection timeout and error message strings, server and web URLs, JSON response keys, page
 * sizes and a memory threshold. Most server values are relative path suffixes. Some end in "=" or
 * "/", so a value can be appended to complete a query parameter or path segment. Only shown code
 * gives the units of the numeric values.
 */
package com.ixnelin.muse.utils;

public class Constants {

    /**
     * Compile-time false, so any code guarded by this flag is left out of the build.
     */
    public static final boolean IS_DEBUG_MODE = false;

    public static final String IS_ROOT_VIEW = "is_root_view";

    // Intent actions
    public static final String INTENT_ACTIVITY_FINISH_ACTION = "android.intent.action.ACTIVITY_FINISH_ACTION";

    // Http Connection Timeout
    public static final int kTIMEOUTFORCONNECTION = 30 * 1000;

    //! Type of Error
    public static final String SERVER_ERROR = "Server error";
    /**
     * These messages are plain text values, not codes, so any comparison against them must match
     * the exact wording.
     */
    public static final String BAD_REQUEST = "Bad request";
    public static final String UNAUTHORIZED_ACCESS = "Unauthorized access";
    public static final String INTERNAL_SERVER_ERROR = "Internal server error";
    public static final String UNABLE_TO_CONNECT = "Unable to connect";
    public static final String CONNECTION_NOT_FOUND = "Connection not found";

    // Server URLs
    public static final String URL_BASE = "http://app.backend.example/api/v1/";

    /**
     * Suffixes have no leading slash, which fits URL_BASE ending in one.
     */
    public static final String URL_SUFFIX_SIGNIN = "access_token";
    public static final String URL_SUFFIX_FB_SIGNIN = "users/fb";
    public static final String URL_SUFFIX_GOOGLE_SIGNIN = "users/google";
    public static final String URL_SUFFIX_SIGNUP_AND_LOGIN = "user_signup";
    /**
     * These two are complete web addresses rather than suffixes.
     */
    public static final String URL_PRIVACY_POLICY = "http://www.company.example/privacy/";
    public static final String URL_TERMS_OF_SERVICE = "http://www.company.example/terms/";

    public static final String URL_SUFFIX_FETCH_SIGNUP_VALIDATION = "users/validity";
    /**
     * Ends in "index=", so an index value must be appended to make the query complete.
     */
    public static final String URL_SUFFIX_FETCH_SIGNUP_PACKAGES = "slideshow?index=";
    /**
     * Ends in "res=", and the query is incomplete until a value is appended.
     */
    public static final String URL_SUFFIX_ANONYMOUS_LOGIN = "android_token?res=";
    public static final String URL_SUFFIX_FETCH_RECOMMENDED_PACKAGES = "recommend";
    public static final String URL_SUFFIX_FETCH_POPULAR_PACKAGES = "popular";
    public static final String URL_SUFFIX_FB_SOURCE_CATEGORY_UPLOAD = "fb/sources";

    public static final String URL_SUFFIX_UPDATE_PROFILE = "users/profile";
    /**
     * The trailing slash means an identifier is expected to follow.
     */
    public static final String URL_SUFFIX_UPLOAD_PROFILE_PIC = "users/profilepic/";
    public static final String URL_SUFFIX_CHANGE_PASSWORD = "users/password";
    public static final String URL_SUFFIX_UPDATE_VIEWED_PACKAGE = "viewed_packages";
    public static final String URL_SUFFIX_UPDATE_ENGAGED_PACKAGE = "engaged_packages";
    public static final String URL_SUFFIX_UPDATE_SHARED_PACKAGE = "shared_packages";
    public static final String URL_SUFFIX_UPDATE_FLIPPED_PACKAGE = "flip";
    public static final String URL_SUFFIX_UPDATE_EXIT_PACKAGE = "exit_packages";
    public static final String URL_SUFFIX_UPDATE_SKIPPED_PACKAGE = "skipped_packages";
    public static final String URL_SUFFIX_UPDATE_IMAGE_CDN_URL = "image";

    public static final String URL_SUFFIX_FETCH_MY_PROFILE_ALL_PACKAGES = "saved_packages?index=";
    public static final String URL_SUFFIX_MY_PROFILE_SAVE_PACKAGE = "saved_packages";
    public static final String URL_SUFFIX_MY_PROFILE_DELETE_PACKAGE = "delete_packages";
    /**
     * Ends in "id=", so a source id must be appended.
     */
    public static final String URL_SUFFIX_FETCH_SOURCE_DETAILS_MY_PROFILE = "source/profile_details?id=";

    public static final String URL_SUFFIX_SIGNUP_SETTINGS = "users/linkprofile";
    public static final String URL_SUFFIX_LOGIN_SETTINGS = "users/login";
    public static final String URL_SUFFIX_FETCH_USERNAME_VALIDATION = "users/username/";
    public static final String URL_SUFFIX_FETCH_EMAIL_VALIDATION = "users/email/";

    /**
     * A generic query suffix that pagination can add to paths that lack their own index parameter.
     */
    public static final String URL_SUFFIX_INDEX = "?index=";

    //+ Source related URLS
    public static final String URL_SUFFIX_FETCH_SOURCES_SEARCH = "sources/";
    /**
     * Includes its own "?index=" query, so URL_SUFFIX_INDEX should not be added to it as well.
     */
    public static final String URL_SUFFIX_FETCH_SOURCES_CATEGORIES = "categories?index=";
    public static final String URL_SUFFIX_FETCH_SOURCES_ALL = "websources";
    public static final String URL_SUFFIX_FETCH_SOURCE_DETAILS = "source/profile?id=";
    public static final String URL_SUFFIX_FETCH_SOURCE_PACKAGES_BY_SOURCE = "packages/sources/";
    //- Source related URLS

    //+API Responses
    public static final String JSON_KEY_ERROR = "error";
    /**
     * Paired with JSON_KEY_ERROR as the two top-level keys read from API responses.
     */
    public static final String JSON_KEY_RESPONSE = "response";
    //-API Responses

    // Page limits
    public static final long PACKAGE_LIST_COUNT_WIFI = 60;
    /**
     * Smaller than the Wi-Fi count of 60.
     */
    public static final long PACKAGE_LIST_COUNT_3G = 36;

    // Thresholds
    public static final long FREE_MEMORY_LIMIT = 10;
}
