/*
 * Keeps one current user in a static field and in shared preferences, and sends the app's account,
 * follow and save requests to the server. Sign-up, sign-in, password change and the update methods
 * all end in requestUser, which sets the anonymity and password flags, keeps local saved packages
 * when the same user returns, fills a missing auth token and persists the result. Follow,
 * unfollow, save and unsave change the local user's lists and post a bus event before the request
 * goes out. On failure they undo that change on the main thread and show a toast. These update
 * methods read the in-memory user directly, so it must be loaded first.
 */
package com.ixnelin.muse.managers;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.ixnelin.muse.application.MuseApplication;
import com.ixnelin.muse.events.CategoriesFollowedUpdateEvent;
import com.ixnelin.muse.events.SavedPackagesUpdateEvent;
import com.ixnelin.muse.events.SourcesFollowedUpdateEvent;
import com.ixnelin.muse.models.Category;
import com.ixnelin.muse.models.MusePackage;
import com.ixnelin.muse.models.Source;
import com.ixnelin.muse.models.User;
import com.ixnelin.muse.network.HttpResponse;
import com.ixnelin.muse.util.GoogleAnalyticsUtil;
import com.ixnelin.muse.util.MuseNetworkCode;
import com.ixnelin.muse.util.NetworkUtil;
import com.ixnelin.muse.util.SharedPreferencesUtil;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All methods share the static user and toast fields, so every caller sees the same state
 * whichever reference it holds.
 */
public class UserManager extends BaseManager {

	public static final String LOG_TAG = "MS:UserManager";

	/**
	 * Created lazily by instance() and reused afterwards.
	 */
	private static UserManager sharedInstance = null;
	/**
	 * Static, though reached through this; it is filled from shared preferences on first access by
	 * loggedInUser() or set by persistUser.
	 */
	private static User loggedInUser = null;

	/**
	 * One toast is shared across all rollback messages, so a newer failure cancels the one still
	 * showing instead of stacking them.
	 */
	private static Toast userManagerToast = null;

	/**
	 * The first call builds the object; later calls return that same object.
	 */
	public static UserManager instance() {
		if (UserManager.sharedInstance == null) {
			UserManager.sharedInstance = new UserManager();
		}
		return UserManager.sharedInstance;
	}

	/**
	 * Protected, so code outside this package and its subclasses goes through instance().
	 */
	protected UserManager() {
	}

	/* USER AUTH AND CREATION */

	public void requestUser(String urlString,
                            final String method,
                            RequestBody body,
                            final Boolean requestingAnonymousUser,
                            final Boolean hasPassword,
                            final MuseManagerObjectCallback<User> callback) {
        // Node name passed with User.class to executeObjectRequest, naming where the user object
        // is read from in the response.
        String dataNodeName = "user";

        this.executeObjectRequest(method, urlString, body, dataNodeName, User.class, new MuseManagerObjectCallback<User>() {
            @Override
            public void onSuccess(User user) {
                // Both flags come from the caller, not the response. For example,
                // requestAnonymousUser passes true/false, email sign-in passes false/true, and
                // Facebook or Google sign-in pass false/false.
                user.isAnonymousUser = requestingAnonymousUser;
                user.hasPassword = hasPassword;
                // hasLoggedInUser may load the stored user from preferences. Only when ids match
                // is the local saved-package list carried over, so optimistic saves are not
                // replaced by the response.
                if (UserManager.this.hasLoggedInUser() && user.id == UserManager.this.loggedInUser.id) {
                    // we are logging in the same user
                    // so lets not blow away the saved packages
                    user.packagesSaved = UserManager.this.loggedInUser.packagesSaved;
                }
                // A response without a token keeps the current user's token, so update responses
                // do not drop the session.
                if (user.authToken == null) {
                    user.authToken = UserManager.this.loggedInUser().authToken;
                }
                // Persisting happens before the callback, so callers reading loggedInUser() in
                // onSuccess already see the new user.
                UserManager.this.persistUser(user);

                // The callback is optional; the user is persisted either way.
                if (callback == null) {
                    return;
                }
                callback.onSuccess(user);
            }

            @Override
            public void onFailure(MuseNetworkCode museNetworkCode, int serverCode, HttpResponse response, Exception exception) {
                // A failed request leaves the stored and in-memory user unchanged.
                if (callback == null) {
                    return;
                }
                callback.onFailure(museNetworkCode, serverCode, response, exception);
            }
        });
	}

	public void requestAnonymousUser(final MuseManagerObjectCallback<User> callback) {
		String urlString = NetworkUtil.applicationUrl("/users/create_anonymous_user");
		String method = "POST";
		// The anonymous account is requested with an empty POST body and no form fields.
		RequestBody body = RequestBody.create(MediaType.parse(""), "");
        this.requestUser(urlString, method, body, true, false, callback);
	}

	public void signUpUserEmail(String email, String password, final MuseManagerObjectCallback<User> callback) {
		String urlString = NetworkUtil.applicationUrl("/users/sign_up");
		RequestBody body = new FormEncodingBuilder()
				.add("email", email)
				.add("password", password)
				.build();
		String method = "POST";
        // A new email account is marked non-anonymous and as having a password.
        this.requestUser(urlString, method, body, false, true, callback);
	}

	public void signInUserEmail(String email, String password, final MuseManagerObjectCallback<User> callback) {
		String urlString = NetworkUtil.applicationUrl("/users/sign_in");
		RequestBody body = new FormEncodingBuilder()
				.add("email", email)
				.add("password", password)
				.build();
		String method = "POST";
		this.requestUser(urlString, method, body, false, true, callback);
	}

	public void signInUserFacebook(String fbAuthToken, final MuseManagerObjectCallback<User> callback) {
		String urlString = NetworkUtil.applicationUrl("/oauth/facebook/callback");
		RequestBody body = new FormEncodingBuilder()
				.add("access_token", fbAuthToken)
				.build();
		String method = "POST";
		// Facebook users are marked as having no password; the server validates the access token.
		this.requestUser(urlString, method, body, false, false, callback);
	}

	public void signInUserGooglePlus(String gplusAuthToken, final MuseManagerObjectCallback<User> callback) {
		String urlString = NetworkUtil.applicationUrl("/oauth/google/callback");
		RequestBody body = new FormEncodingBuilder()
				.add("access_token", gplusAuthToken)
				.build();
		String method = "POST";
		// Same flags as Facebook: not anonymous, no password.
		this.requestUser(urlString, method, body, false, false, callback);
	}

	/**
	 * Uses requestUser, so the user returned by the server replaces the stored one and hasPassword
	 * stays true.
	 */
	public void changePassword(String currentPassword, String password, final MuseManagerObjectCallback<User> callback) {
		String urlString = NetworkUtil.applicationUrl("/users/password");
		RequestBody body = new FormEncodingBuilder()
				.add("current_password", currentPassword)
				.add("password", password)
				.build();
		String method = "POST";
		this.requestUser(urlString, method, body, false, true, callback);
	}

	/* UPDATE METHODS */

	private void updateFollowsOrShares(String urlString,
									   String method,
									   MuseManagerObjectCallback<User> callback) {
		// Follow, share and save endpoints take no form fields; the ids are in the URL.
		RequestBody body = NetworkUtil.emptyRequestBody();
		// Passing the current flags back keeps them unchanged when requestUser overwrites them.
		// The field is read directly, so a user must already be loaded into memory.
		this.requestUser(urlString, method, body, this.loggedInUser.isAnonymousUser, this.loggedInUser.hasPassword, callback);
	}

	/* CATEGORY METHODS */

	public void followCategory(final int categoryId, final String categoryTitle, final MuseManagerObjectCallback<User> callback) {
		String urlString = NetworkUtil.applicationUrl("/categories/" + categoryId + "/follow");
		String method = "POST";
		// Optimistic update: the id is added and an event is posted before the request, so the UI
		// changes at once.
		this.addFollowedCategory(categoryId, true);

        this.updateFollowsOrShares(urlString, method, new MuseManagerObjectCallback<User>() {
            @Override
            public void onSuccess(User user) {
                if (callback != null) {
                    callback.onSuccess(user);
                }
            }

            @Override
            public void onFailure(final MuseNetworkCode museNetworkCode, int serverCode, HttpResponse response, Exception exception) {
                // Rollback and toast are posted to the main looper because toasts and UI listeners
                // need the main thread. callback.onFailure below runs on the current thread and
                // may run before this rollback.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Undoes the optimistic add and posts an event so listeners show the
                        // follow as removed again.
                        UserManager.this.removeFollowedCategory(categoryId, true);
                        // Cancels any earlier failure toast so only the latest message stays on
                        // screen.
                        if (userManagerToast != null) userManagerToast.cancel();
                        userManagerToast = Toast.makeText(MuseApplication.globalAppContext(), "Could not follow category "
                                + categoryTitle
                                + ".\nReason: "
                                + museNetworkCode.programmerDefinition,
                                Toast.LENGTH_SHORT);
                        userManagerToast.show();
                    }
                });

                // The caller is told after the rollback has been queued, not after it has run.
                if (callback != null) {
                    callback.onFailure(museNetworkCode, serverCode, response, exception);
                }
            }
        });
	}

	public void unfollowCategory(final int categoryId, final String categoryTitle, final MuseManagerObjectCallback<User> callback) {
		String urlString = NetworkUtil.applicationUrl("/categories/" + categoryId + "/unfollow");
		String method = "DELETE";
		// Removed locally before the request; a failure re-adds it.
		this.removeFollowedCategory(categoryId, true);
		this.updateFollowsOrShares(urlString, method, new MuseManagerObjectCallback<User>() {
            @Override
            public void onSuccess(User user) {
                if (callback != null) {
                    callback.onSuccess(user);
                }
            }

            @Override
            public void onFailure(final MuseNetworkCode museNetworkCode, int serverCode, HttpResponse response, Exception exception) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Restores the follow that was removed optimistically.
                        UserManager.this.addFollowedCategory(categoryId, true);
                        if (userManagerToast != null) userManagerToast.cancel();
                        userManagerToast = Toast.makeText(MuseApplication.globalAppContext(), "Could not unfollow category "
                                + categoryTitle
                                + ".\nReason: "
                                + museNetworkCode.programmerDefinition,
                                Toast.LENGTH_SHORT);
                        userManagerToast.show();
                    }
                });

                if (callback != null) {
                    callback.onFailure(museNetworkCode, serverCode, response, exception);
                }
            }
        });
	}

	/**
	 * Returns the server's list without merging it into the user's categoriesFollowed ids.
	 */
	public void fetchFollowedCategories(final MuseManagerCallback<Category> callback) {
		String urlString = NetworkUtil.applicationUrl("/categories/followed");
		String method = "GET";
		String dataNodeName = "categories";
		// GET with a null body; results are read from the "categories" node.
		this.executeListRequest(method, urlString, null, dataNodeName, Category.class, callback);
	}

	/* SOURCE METHODS */

	public void followSource(final int sourceId, final String sourceName, final MuseManagerObjectCallback<User> callback) {
		String urlString = NetworkUtil.applicationUrl("/publishers/" + sourceId + "/follow");
		String method = "POST";
		// Same optimistic pattern as categories, using the sources list and its own event.
		this.addFollowedSource(sourceId, true);
		this.updateFollowsOrShares(urlString, method, new MuseManagerObjectCallback<User>() {
            @Override
            public void onSuccess(User user) {
                if (callback != null) {
                    callback.onSuccess(user);
                }
            }

            @Override
            public void onFailure(final MuseNetworkCode museNetworkCode, int serverCode, HttpResponse response, Exception exception) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Undoes the optimistic follow of the publisher.
                        UserManager.this.removeFollowedSource(sourceId, true);
                        if (userManagerToast != null) userManagerToast.cancel();
                        userManagerToast = Toast.makeText(MuseApplication.globalAppContext(), "Could not follow publisher "
                                + sourceName
                                + ".\nReason: "
                                + museNetworkCode.programmerDefinition,
                                Toast.LENGTH_SHORT);
                        userManagerToast.show();
                    }
                });

                if (callback != null) {
                    callback.onFailure(museNetworkCode, serverCode, response, exception);
                }
            }
        });
	}

	public void unfollowSource(final int sourceId, final String sourceName, final MuseManagerObjectCallback<User> callback) {
		String urlString = NetworkUtil.applicationUrl("/publishers/" + sourceId + "/unfollow");
		String method = "DELETE";
		// Removed before the request so the UI updates at once.
		this.removeFollowedSource(sourceId, true);
		this.updateFollowsOrShares(urlString, method, new MuseManagerObjectCallback<User>() {
            @Override
            public void onSuccess(User user) {
                if (callback != null) {
                    callback.onSuccess(user);
                }
            }

            @Override
            public void onFailure(final MuseNetworkCode museNetworkCode, int serverCode, HttpResponse response, Exception exception) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Restores the publisher removed optimistically.
                        UserManager.this.addFollowedSource(sourceId, true);
                        if (userManagerToast != null) userManagerToast.cancel();
                        userManagerToast = Toast.makeText(MuseApplication.globalAppContext(), "Could not unfollow publisher "
                                        + sourceName
                                        + ".\nReason: "
                                        + museNetworkCode.programmerDefinition,
                                Toast.LENGTH_SHORT);
                        userManagerToast.show();
                    }
                });

                if (callback != null) {
                    callback.onFailure(museNetworkCode, serverCode, response, exception);
                }
            }
        });
	}

	/**
	 * Fetches the full followed publishers; the local sourcesFollowed ids are not changed.
	 */
	public void fetchFollowedSources(final MuseManagerCallback<Source> callback) {
		String urlString = NetworkUtil.applicationUrl("/publishers/followed");
		String method = "GET";
		String dataNodeName = "sources";
		this.executeListRequest(method, urlString, null, dataNodeName, Source.class, callback);
	}

	/* PACKAGE METHODS */

	public void savePackage(final int packageId, final String packageName) {
		String urlString = NetworkUtil.applicationUrl("/packages/" + packageId + "/save");
		String method = "POST";
		// On success, requestUser copies the local packagesSaved list into the returned user
		// because the ids match, so this addition survives the swap.
		this.addSavedPackage(packageId, true);
		this.updateFollowsOrShares(urlString, method, new MuseManagerObjectCallback<User>() {
            @Override
            public void onSuccess(User user) {}

            @Override
            public void onFailure(final MuseNetworkCode museNetworkCode, int serverCode, HttpResponse response, Exception exception) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Undoes the optimistic save.
                        UserManager.this.removeSavedPackage(packageId, true);
                        if (userManagerToast != null) userManagerToast.cancel();
                        userManagerToast = Toast.makeText(MuseApplication.globalAppContext(), "Could not save package "
                                + packageName
                                + ".\nReason: "
                                + museNetworkCode.programmerDefinition,
                                Toast.LENGTH_SHORT);
                        userManagerToast.show();
                    }
                });
            }
        });
	}

	public void unsavePackage(final int packageId, final String packageName) {
		String urlString = NetworkUtil.applicationUrl("/packages/" + packageId + "/unsave");
		String method = "DELETE";
		// Removed first; the failure handler below puts it back.
		this.removeSavedPackage(packageId, true);
		this.updateFollowsOrShares(urlString, method, new MuseManagerObjectCallback<User>() {
            @Override
            public void onSuccess(User user) {}

            @Override
            public void onFailure(final MuseNetworkCode museNetworkCode, int serverCode, HttpResponse response, Exception exception) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Restores the package removed optimistically.
                        UserManager.this.addSavedPackage(packageId, true);
                        if (userManagerToast != null) userManagerToast.cancel();
                        userManagerToast = Toast.makeText(MuseApplication.globalAppContext(), "Could not unsave package "
                                + packageName
                                + ".\nReason: "
                                + museNetworkCode.programmerDefinition,
                                Toast.LENGTH_SHORT);
                        userManagerToast.show();
                    }
                });
            }
        });
	}

	public void fetchSavedPackages(MuseManagerCallback<MusePackage> callback) {
		// Default page: up to 500 packages, starting at offset 0.
		this.fetchSavedPackages(callback, 500, 0);
	}

	public void fetchSavedPackages(final MuseManagerCallback<MusePackage> callback, int max, int skip) {
		Map<String, String> params = new HashMap<String, String>();
		// max and skip go into the URL as query parameters, for example max=500&skip=0.
		params.put("max", Integer.toString(max));
		params.put("skip", Integer.toString(skip));
		String urlString = NetworkUtil.applicationUrl("/packages/saved", params);
		String method = "GET";
		String dataNodeName = "packages";
		this.executeListRequest(method, urlString, null, dataNodeName, MusePackage.class, new MuseManagerCallback<MusePackage>() {
            @Override
            public void onSuccess(List<MusePackage> results) {
                // Each fetched id is merged without its own event, so listeners get one event for
                // the whole page instead of one per package.
                for (MusePackage musePackage: results) {
                    UserManager.this.addSavedPackage(musePackage.id, false);
                }
                MuseApplication.globalEventBus().post(new SavedPackagesUpdateEvent());
                // The fetched packages are passed on unchanged after the local list is updated.
                callback.onSuccess(results);
            }

            @Override
            public void onFailure(MuseNetworkCode museNetworkCode, int serverCode, HttpResponse response, Exception exception) {
                callback.onFailure(museNetworkCode, serverCode, response, exception);
            }
        });
	}

	/**
	 * The contains check keeps ids unique; calling this twice with 7 leaves one 7 in the list but
	 * posts two events when shouldPostEvent is true.
	 */
	private void addSavedPackage(int packageId, boolean shouldPostEvent) {
		if (!this.loggedInUser.packagesSaved.contains(new Integer(packageId))) {
			this.loggedInUser.packagesSaved.add(Integer.valueOf(packageId));
		}
		if (shouldPostEvent) {
			// Posted only for single changes; batch merges pass false and post once themselves.
			Log.d(LOG_TAG, "posting savd package update event");
			MuseApplication.globalEventBus().post(new SavedPackagesUpdateEvent());
		}
	}

	private void removeSavedPackage(int packageId, boolean shouldPostEvent) {
		if (this.loggedInUser.packagesSaved.contains(new Integer(packageId))) {
			// The id is boxed so remove matches by value; on a List, remove(int) would instead
			// remove by position.
			this.loggedInUser.packagesSaved.remove(new Integer(packageId));
		}
		if (shouldPostEvent) {
			// The event is posted even when the id was absent, so listeners still refresh.
			MuseApplication.globalEventBus().post(new SavedPackagesUpdateEvent());
		}
	}

	private void addFollowedCategory(int categoryId, boolean shouldPostEvent) {
		// Duplicates are skipped, so the followed list acts like a set of category ids.
		if (!this.loggedInUser.categoriesFollowed.contains(new Integer(categoryId))) {
			this.loggedInUser.categoriesFollowed.add(new Integer(categoryId));
		}
		if (shouldPostEvent) {
			MuseApplication.globalEventBus().post(new CategoriesFollowedUpdateEvent());
		}
	}

	private void removeFollowedCategory(int categoryId, boolean shouldPostEvent) {
		// Boxed for the same reason as removeSavedPackage: removal by value, not by index.
		if (this.loggedInUser.categoriesFollowed.contains(new Integer(categoryId))) {
			this.loggedInUser.categoriesFollowed.remove(new Integer(categoryId));
		}
		if (shouldPostEvent) {
			MuseApplication.globalEventBus().post(new CategoriesFollowedUpdateEvent());
		}
	}

	private void addFollowedSource(int sourceId, boolean shouldPostEvent) {
		// Same duplicate check as categories, on the source id list.
		if (!this.loggedInUser.sourcesFollowed.contains(new Integer(sourceId))) {
			this.loggedInUser.sourcesFollowed.add(new Integer(sourceId));
		}
		if (shouldPostEvent) {
			MuseApplication.globalEventBus().post(new SourcesFollowedUpdateEvent());
		}
	}

	private void removeFollowedSource(int sourceId, boolean shouldPostEvent) {
		// Boxed so removal matches the source id, not a position.
		if (this.loggedInUser.sourcesFollowed.contains(new Integer(sourceId))) {
			this.loggedInUser.sourcesFollowed.remove(new Integer(sourceId));
		}
		if (shouldPostEvent) {
			MuseApplication.globalEventBus().post(new SourcesFollowedUpdateEvent());
		}
	}

	private void setLoggedInUser(User user) {
		// Assigns the static field shared by all methods.
		this.loggedInUser = user;
		if (this.loggedInUser != null) {
			// Tracking runs only for a real user; clearing the user skips it.
			GoogleAnalyticsUtil.trackUser();
		}
	}

	/* PERSIST METHODS */

	public void persistUser(User user) {
		// Saved to preferences first so the same user can be reloaded by loggedInUser() after the
		// static field is reset.
		SharedPreferencesUtil.saveUser(MuseApplication.globalAppContext(), user);
		this.setLoggedInUser(user);
	}

	/**
	 * Clears both copies; later loggedInUser() calls read the cleared preferences and return
	 * whatever that read returns.
	 */
	public void removeStoredUser() {
		SharedPreferencesUtil.clearSavedUser(MuseApplication.globalAppContext());
		this.setLoggedInUser(null);
	}

	/* GETTERS */

	public User loggedInUser() {
		// Lazy load: when nothing is in memory the stored user is read. If none is stored the
		// field stays null, so each later call reads preferences again.
		if (this.loggedInUser == null) {
			this.setLoggedInUser(SharedPreferencesUtil.getSavedUser(MuseApplication.globalAppContext()));
		}
		return this.loggedInUser;
	}

	public Boolean hasLoggedInUser() {
		// Goes through loggedInUser(), so this check can load the stored user as a side effect.
		return (this.loggedInUser() != null);
	}

}
