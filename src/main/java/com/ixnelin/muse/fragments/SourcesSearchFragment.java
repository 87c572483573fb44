/*
 * Shows the paged results of a source search in a list, loading each page through a network task
 * and reading the results from the shared SourcesHolder singleton. onCreate reads the search key
 * from the arguments. onActivityCreated finds or adds a retained holder fragment in the activity's
 * FragmentManager and restores scroll, selection and message state from it; onDestroy writes that
 * state back. onResume rebuilds the list from held data and starts the first fetch only if none
 * has completed. Both fetchSources (first page, progress dialog) and loadMoreSources (next page on
 * scroll end, footer bar) go through loadSources, whose listeners either fill the list or show a
 * tappable retry message; item taps pass the choice on through SourceHolder.
 */
package com.ixnelin.muse.fragments;

import android.accounts.NetworkErrorException;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnelin.muse.R;
import com.ixnelin.muse.activities.SourceProfileActivity;
import com.ixnelin.muse.adapters.SourcesListViewAdapter;
import com.ixnelin.muse.holders.SourceHolder;
import com.ixnelin.muse.holders.SourcesHolder;
import com.ixnelin.muse.holders.fragments.SourceAllFragmentRetainedFragment;
import com.ixnelin.muse.models.SourceModel;
import com.ixnelin.muse.utils.CompatibilityUtil;
import com.ixnelin.muse.utils.SessionExpiredHelper;
import com.ixnelin.muse.utils.ViewUtil;
import com.ixnelin.muse.webservices.FetchSourcesSearchedWebserviceTask;
import com.ixnelin.muse.webservices.libraries.NetworkAsyncTask;

import java.util.List;

public class SourcesSearchFragment extends Fragment {

    /**
     * Tag under which the holder fragment is registered with the activity's FragmentManager, so a
     * recreated instance of this fragment finds the same holder.
     */
    private static String TAG_SOURCES_ALL_FRAGMENT = "sources_all_fragment";
    private static final String TAG_SEARCH_KEY = "tag_search_key";

    /**
     * Set in checkAndAddRetainedFragment; onDestroy writes to it without a null check, so
     * onActivityCreated must have run first.
     */
    private SourceAllFragmentRetainedFragment dataFragment;

    private ViewUtil viewUtil = null;
    private View footerView = null;

    /**
     * Last text given to showMessage, kept together with isReloadTextShown so the same message can
     * be shown again after recreation.
     */
    String reloadErrorMessage;

    private SourcesListViewAdapter sourcesAdapter = null;
    /**
     * Zero-based page number sent with each request. Page 0 uses the progress dialog and later
     * pages use the footer bar; it is copied into SourcesHolder after each successful load.
     */
    private int sourceIndex = 0;
    /**
     * Together with loadingMore this blocks the scroll listener from starting another request
     * while one is running; loadingMore also tells closeAllConnectionsIfOpen to roll back
     * sourceIndex.
     */
    private boolean loadingInitial = true;
    private boolean loadingMore = true;
    /**
     * -1 means no saved scroll position; a saved value is applied only in portrait.
     */
    private int listViewScrolledPosition = -1;
    private int selectedListViewItemPosition = 0;
    boolean isReloadTextShown = false;
    /**
     * Once true, onResume does not fetch again; the retry tap sets it back to false.
     */
    boolean initialWebserviceCallCompleted = false;

    private NetworkAsyncTask<Void, Void, String> fetchSourcesSearchNetworkTask;

    ListView sourcesListView;

    private String searchKey;

    /**
     * The key goes into the arguments bundle so the framework can restore it when it recreates the
     * fragment; onCreate reads it back.
     */
    public static SourcesSearchFragment newInstance(Context context, String searchKey) {
        SourcesSearchFragment f = new SourcesSearchFragment();

        // Supply search key as an argument.
        Bundle args = new Bundle();
        args.putString(TAG_SEARCH_KEY, searchKey);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readExtras();
    }

    /**
     * Without arguments searchKey stays null, and fetchSources then leaves the action bar title
     * unchanged.
     */
    private void readExtras() {
        if (getArguments() != null) {
            searchKey = getArguments().getString(TAG_SEARCH_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_sources_layout,
                container,
                false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // State has to be restored here, before onResume calls initViews and decides whether to
        // fetch.
        checkAndAddRetainedFragment();
    }

    /**
     * On a first run no holder is found, so a new one is added and the fields keep their defaults
     * (scroll -1, no completed call), and onResume therefore fetches. After recreation the holder
     * is found and its values are copied in. sourceIndex comes from SourcesHolder, so the next
     * scroll-end request continues after the last page loaded.
     */
    private void checkAndAddRetainedFragment() {
        FragmentManager fm = getActivity().getFragmentManager();
        dataFragment = (SourceAllFragmentRetainedFragment) fm.findFragmentByTag(TAG_SOURCES_ALL_FRAGMENT);

        // If Fragment is not available, then create and attach the fragment.
        if(dataFragment == null) {
            dataFragment = new SourceAllFragmentRetainedFragment();
            // The reference is kept in dataFragment straight away, so it can be used before the
            // transaction has run.
            fm.beginTransaction().add(dataFragment, TAG_SOURCES_ALL_FRAGMENT).commit();
        } else { // Otherwise read the values from the retained fragment.
            listViewScrolledPosition = dataFragment.getListViewScrolledPosition();
            selectedListViewItemPosition = dataFragment.getSelectedListViewItemPosition();
            isReloadTextShown = dataFragment.isReloadTextShown();
            reloadErrorMessage = dataFragment.getReloadErrorMessage();
            initialWebserviceCallCompleted = dataFragment.isInitialWebserviceCallCompleted();
            sourceIndex = SourcesHolder.getInstance().getSourceIndex();
        }
    }

    @Override
    public void onResume() {
        // Both flags are cleared before initViews so that the scroll listener attached by
        // setSourceList can ask for further pages.
        loadingInitial = false;
        loadingMore = false;
        initViews();

        // Fetch sources searched for first time only if resumed for the first time.
        if (!initialWebserviceCallCompleted) {
            fetchSources(searchKey);
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        // Aborts an unfinished request; if it was a next-page request, sourceIndex is rolled back
        // so the same page is requested again later.
        closeAllConnectionsIfOpen();
        loadingInitial = false;
        loadingMore = false;

        super.onPause();

        // The message layout's visibility is recorded so that initViews can show the same message
        // again on resume.
        LinearLayout reloadLayout = (LinearLayout) getView().findViewById(R.id.source_search_message_layout);

        if (reloadLayout.getVisibility() == View.VISIBLE)
            isReloadTextShown = true;
        else
            isReloadTextShown = false;
    }

    @Override
    public void onDestroy() {
        closeAllConnectionsIfOpen();

        loadingInitial = false;
        loadingMore = false;

        if (fetchSourcesSearchNetworkTask != null && !fetchSourcesSearchNetworkTask.isComplete())
            fetchSourcesSearchNetworkTask.abort();

        super.onDestroy();

        // Save the state of the fragment in retained fragment to restore when app is recreated.
        if (sourcesListView != null)
            dataFragment.setListViewScrolledPosition(sourcesListView.getFirstVisiblePosition());

        dataFragment.setSelectedListViewItemPosition(selectedListViewItemPosition);
        dataFragment.setReloadTextShown(isReloadTextShown);
        dataFragment.setReloadErrorMessage(reloadErrorMessage);
        dataFragment.setInitialWebserviceCallCompleted(initialWebserviceCallCompleted);
    }

    /**
     * Example: page 2 is in flight with loadingMore true, so the task is aborted, nulled, and
     * sourceIndex drops to 1; the next scroll to the end asks for page 2 again. A completed task
     * stays in the field. The loading flags are not reset here; callers do that.
     */
    private void closeAllConnectionsIfOpen() {
        if (fetchSourcesSearchNetworkTask != null) {
            if (!fetchSourcesSearchNetworkTask.isComplete()) {
                fetchSourcesSearchNetworkTask.abort();
                fetchSourcesSearchNetworkTask = null;
                if (loadingMore)
                    sourceIndex--;
            }
        }
    }

    private void initViews() {
        // Clears any rows left in the adapter before the list is rebuilt.
        hideSourceList();
        initializeListeners();

        // The list is rebuilt from data held in SourcesHolder, so a recreated view needs no new
        // request; the title uses the held key, not the argument.
        List<SourceModel> sources = SourcesHolder.getInstance().getSearchedSources();

        if (sources != null && sources.size() > 0) {
            String searchKey = SourcesHolder.getInstance().getSearchKey();
            if (searchKey != null) {
                TextView actionbarTitleTV = (TextView) getActivity().getActionBar().getCustomView().findViewById(R.id.action_bar_title_textview);
                actionbarTitleTV.setText(getString(R.string.label_search) + ": " + searchKey);
            }

            setSourceList(searchKey, sources);
        }

        // Restores the message that onPause or onDestroy recorded as visible.
        if (isReloadTextShown) {
            showMessage(reloadErrorMessage);
        }
    }

    private void initializeListeners() {
        LinearLayout reloadLayout = (LinearLayout) getView().findViewById(R.id.source_search_message_layout);

        reloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A retry is possible only after a search key has been stored in
                    // SourcesHolder; any exception thrown while retrying is caught and ignored.
                    String searchKey = SourcesHolder.getInstance().getSearchKey();
                    if (searchKey != null) {
                        closeAllConnectionsIfOpen();
                        // Cleared so the state reads as pending until one of the task listeners
                        // sets it true again.
                        initialWebserviceCallCompleted = false;
                        fetchSources(searchKey);
                    }
                } catch (Exception e) { }
            }
        });
    }

    private void hideMessage() {
        LinearLayout reloadLayout = (LinearLayout) getView().findViewById(R.id.source_search_message_layout);
        reloadLayout.setVisibility(View.GONE);
    }

    /**
     * Stores the text for saving and clears the list rows so the message takes their place. The
     * string concatenation turns a null message into the text "null".
     */
    private void showMessage(String message) {
        reloadErrorMessage = message;

        if (isSourceListShown())
            hideSourceList();

        TextView messageTV = (TextView) getView().findViewById(R.id.source_search_message_textview);
        messageTV.setText("" + message);

        LinearLayout reloadLayout = (LinearLayout) getView().findViewById(R.id.source_search_message_layout);
        reloadLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves the ListView in place and empties it by giving the adapter null and refreshing;
     * before any adapter exists there is nothing to clear.
     */
    private void hideSourceList() {
        if (sourcesAdapter != null) {
            sourcesAdapter.setSources(null);
            sourcesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * isShown is true only when the ListView and all its ancestors are visible and attached.
     */
    private boolean isSourceListShown() {
        return ((ListView) getView().findViewById(R.id.sources_listview)).isShown();
    }

    /**
     * Starts a new search from page 0: clears both held lists, and loadingInitial keeps the scroll
     * listener from firing while the first page loads.
     */
    private void fetchSources(String searchKey) {
        SourcesHolder.getInstance().clearSearchedSources();
        SourcesHolder.getInstance().clearNewSearchedSources();

        sourceIndex = 0;
        loadingInitial = true;
        loadingMore = false;

        hideBottomLoadingBar();
        if (isSourceListShown()) {
            hideSourceList();
        }
        hideMessage();

        // Set action bar title.
        if (searchKey != null) {
            TextView actionbarTitleTV = (TextView) getActivity().getActionBar().getCustomView().findViewById(R.id.action_bar_title_textview);
            actionbarTitleTV.setText(getString(R.string.label_search) + ": " + searchKey);
        }

        if (viewUtil == null)
            viewUtil = new ViewUtil();

        // Cancelling the dialog aborts the unfinished request and replaces the list with the
        // cancelled message.
        viewUtil.showProgressDialog(getActivity(),
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();

                        if (viewUtil != null && viewUtil.isProgressDialogShowing())
                            viewUtil.dismissProgressDialog();
                        if (fetchSourcesSearchNetworkTask != null && !fetchSourcesSearchNetworkTask.isComplete())
                            fetchSourcesSearchNetworkTask.abort();

                        showMessage(getString(R.string.label_connection_cancelled));
                    }
                }
        );

        // sourceIndex must already be set, because createNetworkTask reads it when the task is
        // built.
        loadSources(searchKey);
    }

    /**
     * Fetches another page only when nothing is held or fewer sources are held than the server
     * total. For example, 40 held of 100 fetches the next page, while 100 held of 100 does
     * nothing, so further scroll ends send no request.
     */
    private void loadMoreSources(String searchKey) {
        if (SourcesHolder.getInstance().getSearchedSources() == null ||
                SourcesHolder.getInstance().getSearchedSources().size() < SourcesHolder.getInstance().countOfTotalSearchedSources()) {
            sourceIndex++;

            loadingInitial = false;
            loadingMore = true;

            hideMessage();
            showBottomLoadingBar();

            loadSources(searchKey);
        }
    }

    private void loadSources(String searchKey) {
        // Only one request runs at a time; an unfinished one is aborted before it is replaced.
        if (fetchSourcesSearchNetworkTask != null && !fetchSourcesSearchNetworkTask.isComplete())
            fetchSourcesSearchNetworkTask.abort();

        fetchSourcesSearchNetworkTask = createNetworkTask(searchKey);
        fetchSourcesSearchNetworkTask.setOnCompleteListener(new NetworkAsyncTask.OnCompleteListener<String>() {
            @Override
            public void onComplete(String output) {
                // A null output counts as success and the results are read from SourcesHolder; any
                // other output is error text, logged and followed by the unable-to-connect
                // message.
                if (output == null) {
                    List<SourceModel> sources = SourcesHolder.getInstance().getSearchedSources();
                    List<SourceModel> newSources = SourcesHolder.getInstance().getNewSearchedSources();
                    if (newSources != null && newSources.size() > 0)
                        Log.i("All Artists Download", newSources.size() + " new artists downloaded");
                    if (sources != null && sources.size() > 0) {
                        SourcesHolder.getInstance().setSourceIndex(sourceIndex);
                        Log.i("Artists Download", sources.size() + " artists downloaded");

                        // The first page, or a missing adapter, builds a new adapter and list;
                        // later pages only refresh the existing adapter so it picks up the added
                        // rows.
                        if (sourceIndex == 0 || sourcesAdapter == null)
                            setSourceList(searchKey, sources);
                        else
                            sourcesAdapter.notifyDataSetChanged();
                    } else {
                        // An empty result replaces the list with the no-sources message.
                        showMessage(getString(R.string.label_no_sources_found));
                    }
                } else {
                    Log.e("ArtistsSearch", "" + output);

                    showMessage(getString(R.string.label_unable_to_connect));
                }

                // Page 0 dismisses the dialog that fetchSources showed. Later pages never showed
                // it, so the dismissal there is guarded and the footer bar is hidden instead.
                if (sourceIndex == 0) {
                    viewUtil.dismissProgressDialog();
                    if (isBottomLoadingBarShown())
                        hideBottomLoadingBar();
                } else {
                    if (viewUtil != null && viewUtil.isProgressDialogShowing())
                        viewUtil.dismissProgressDialog();
                    hideBottomLoadingBar();
                }
                loadingInitial = false;
                loadingMore = false;
                // Set on every outcome, errors included, so onResume never retries on its own;
                // retrying needs a tap on the message.
                initialWebserviceCallCompleted = true;
            }
        });
        fetchSourcesSearchNetworkTask.setOnSessionExpiredListener(new NetworkAsyncTask.OnSessionExpiredListener() {
            @Override
            public void onSessionExpired() {
                if (sourceIndex == 0) {
                    viewUtil.dismissProgressDialog();
                    hideBottomLoadingBar();
                } else {
                    if (viewUtil != null && viewUtil.isProgressDialogShowing())
                        viewUtil.dismissProgressDialog();
                    hideBottomLoadingBar();
                }
                loadingInitial = false;
                loadingMore = false;
                initialWebserviceCallCompleted = true;

                // Session expiry is handed to SessionExpiredHelper, and no message is shown here.
                SessionExpiredHelper.sessionExpired(getActivity());
            }
        });
        fetchSourcesSearchNetworkTask.setOnGenericExceptionListener(new NetworkAsyncTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                if (sourceIndex == 0) {
                    viewUtil.dismissProgressDialog();
                    hideBottomLoadingBar();
                } else {
                    if (viewUtil != null && viewUtil.isProgressDialogShowing())
                        viewUtil.dismissProgressDialog();
                    hideBottomLoadingBar();
                }
                loadingInitial = false;
                loadingMore = false;
                initialWebserviceCallCompleted = true;

                Log.e("ArtistsSearch", "" + e.getMessage());

                showMessage(getString(R.string.label_unable_to_connect));
            }
        });
        fetchSourcesSearchNetworkTask.setOnNetworkUnavailableListener(new NetworkAsyncTask.OnNetworkUnavailableListener() {
            @Override
            public void onNetworkException(NetworkErrorException e) {
                if (sourceIndex == 0) {
                    viewUtil.dismissProgressDialog();
                    hideBottomLoadingBar();
                } else {
                    if (viewUtil != null && viewUtil.isProgressDialogShowing())
                        viewUtil.dismissProgressDialog();
                    hideBottomLoadingBar();
                }
                loadingInitial = false;
                loadingMore = false;
                initialWebserviceCallCompleted = true;

                showMessage(getString(R.string.label_no_network));
            }
        });

        fetchSourcesSearchNetworkTask.execute();
    }

    private NetworkAsyncTask<Void, Void, String> createNetworkTask(String searchKey) {
        return new FetchSourcesSearchedWebserviceTask(searchKey, sourceIndex);
    }

    private void setSourceList(String searchKey,
                               List<SourceModel> sources) {
        // Looked up again on each call because the fragment's view may have been recreated since
        // the last call.
        sourcesListView = (ListView) getView().findViewById(R.id.sources_listview);

        // The footer is added only once per fragment instance and stays hidden unless a next page
        // is loading.
        if (footerView == null) {
            footerView = View.inflate(getActivity(), R.layout.load_more_data_footer_layout, null);
            sourcesListView.addFooterView(footerView);
            if (!loadingMore)
                hideBottomLoadingBar();
        }

        sourcesAdapter = new SourcesListViewAdapter(getActivity(), sources);
        sourcesListView.setAdapter(sourcesAdapter);

        Configuration config = getActivity().getResources().getConfiguration();

        // On a tablet in landscape the saved row is highlighted in the adapter.
        if (CompatibilityUtil.isTablet(getActivity()) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            sourcesAdapter.updateSelectedPosition(selectedListViewItemPosition);
        }

        // The holder position is read here, before setSelectedItemPosition(0) below overwrites it
        // with 0.
        int position = SourceHolder.getInstance().getPosition();
        if (sourcesAdapter.getCount() > 0 && position >= 0) {
            sourcesListView.setSelection(position);
        }
        // Portrait restores the saved scroll position and landscape scrolls to the selected row;
        // either one overrides the holder position applied just above.
        if (listViewScrolledPosition != -1 && config.orientation == Configuration.ORIENTATION_PORTRAIT)
            sourcesListView.setSelection(listViewScrolledPosition);
        else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
            sourcesListView.setSelection(selectedListViewItemPosition);
        sourcesListView.setFastScrollEnabled(false);

        // The first row becomes SourceHolder's current source; an item tap or the tablet landscape
        // selection then replaces it.
        setSelectedItemPosition(0);

        sourcesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                // The footer row has no source behind it.
                if (position >= sourcesAdapter.getCount())
                    return;
                // Any pending page load is stopped before leaving for the profile.
                closeAllConnectionsIfOpen();
                setSelectedItemPosition(position);

                selectedListViewItemPosition = position;
                if (CompatibilityUtil.isTablet(getActivity())) {
                    Configuration config = getActivity().getResources().getConfiguration();
                    if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        sourcesAdapter.updateSelectedPosition(position);
                        showSourceProfileFragment();
                    } else {
                        startActivity(new Intent(getActivity(), SourceProfileActivity.class));
                    }
                } else {
                    startActivity(new Intent(getActivity(), SourceProfileActivity.class));
                }
            }
        });

        // The scroll listener is attached only when there are rows to page through.
        if (sources.size() > 0) {
            sourcesListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) { }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    // ListView counts the footer in totalItemCount. Example: 20 rows plus the
                    // footer give 21; with firstVisibleItem 11 and 10 visible, lastInScreen is 21,
                    // so the next page is requested.
                    int lastInScreen = firstVisibleItem + visibleItemCount;

                    // onScroll fires repeatedly, so the flags stop a second request while one is
                    // running.
                    if (lastInScreen == totalItemCount &&
                            !loadingInitial && !loadingMore) {
                        closeAllConnectionsIfOpen();
                        loadMoreSources(searchKey);
                    }
                }
            });
        }

        makeInitialSelectionForTabLandscape();
    }

    private void showBottomLoadingBar() {
        if (footerView != null) {
            footerView.setVisibility(View.VISIBLE);
        }
    }

    private void hideBottomLoadingBar() {
        if (footerView != null) {
            footerView.setVisibility(View.GONE);
        }
    }

    private boolean isBottomLoadingBarShown() {
        if (footerView != null)
            return footerView.isShown();
        else
            return false;
    }

    /**
     * Public entry point through which the hosting screen can stop running loads, for example when
     * a menu item is selected.
     */
    public void closeAllConnectionsIfOpenWhenOptionItemSelected() {
        closeAllConnectionsIfOpen();
    }

    /**
     * In the tablet landscape two-pane layout, the saved selection is written to SourceHolder and
     * the profile pane is refreshed right after the list is built.
     */
    private void makeInitialSelectionForTabLandscape() {
        Configuration config = getActivity().getResources().getConfiguration();
        if (CompatibilityUtil.isTablet(getActivity()) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setSelectedItemPosition(selectedListViewItemPosition);
            showSourceProfileFragment();
        }
    }

    private void showSourceProfileFragment() {
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        // Each call puts a new SourceProfileFragment in the profile frame, replacing the one
        // already there.
        ft.replace(R.id.content__profile_frame, new SourceProfileFragment());
        ft.commit();
    }

    /**
     * Records the chosen source, its row position and the "Search" type in SourceHolder, where the
     * profile screens and a later setSourceList can read them.
     */
    private void setSelectedItemPosition(int position) {
        SourceHolder.getInstance().setSource(sourcesAdapter.getItem(position));
        SourceHolder.getInstance().setPosition(position);
        SourceHolder.getInstance().setSourceType("Search");
    }

}
