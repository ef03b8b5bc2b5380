package com.prireto.sc3.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;

import butterknife.ButterKnife;

import com.cellcrypt.nextgen.R;
import com.soltavia.csg4.services.CsgProvider;
import com.soltavia.csg4.services.call.CsgCallServiceBridge;
import com.soltavia.csg4.services.call.CsgStartCallResponse;
import com.soltavia.csg4.services.connection.ConnectionControllerImpl;
import com.soltavia.csg4.services.signalling.CsgConnectionState;
import com.prireto.sc3.MainApplication;
import com.prireto.sc3.adapters.PbxExtensionArrayAdapter;
import com.prireto.sc3.commons.Consumer;
import com.prireto.sc3.comparators.PbxExtensionComparator;
import com.prireto.sc3.storage.dao.DbContact;
import com.prireto.sc3.storage.dao.DbPbxExtension;
import com.prireto.sc3.storage.repository.ContactRepository;
import com.prireto.sc3.storage.repository.PbxExtensionRepository;
import com.prireto.sc3.storage.repository.PbxExtensionRepositoryImpl;
import com.prireto.sc3.utils.ArchiverUtils;

import java.util.ArrayList;
import java.util.Collections;

import kotlin.Unit;

/**
 * Activity for showing, adding and editing PBX extensions.
 */
public class PbxListActivity extends BaseActivity {
    // used to store the passed uid from the contact bubble
    public String alias, uid;
    // views bound by the generated view binding
    public ListView mListView;
    /**
     * Shown only when the list is empty and no search is active, so a search with no matches shows
     * a blank list instead.
     */
    public RelativeLayout mViewEmpty;
    /**
     * Set in onCreate before the first load. Every use casts it to PbxExtensionRepositoryImpl, so
     * another implementation would throw a ClassCastException.
     */
    public PbxExtensionRepository extensionRepository;
    /**
     * A null or empty query means no filtering; resetSearch sets it to an empty string rather than
     * null.
     */
    public String searchQuery;
    /**
     * Holds the list last shown. loadExtensions(true) filters this list instead of reading the
     * repository, while an empty query always reads the repository again.
     */
    public ArrayList<DbPbxExtension> extensions;
    // used to manage search strings and list population
    public SearchView searchView;
    /**
     * On query text listener for the contact details search filtering.
     */
    public SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onQueryTextSubmit(String query) {
            // set the search query parameter
            searchQuery = query;
            // reload all the extensions and filter them, so one search doesn't narrow the last
            loadExtensions(false);
            // the query has been handled
            return true;
        }
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onQueryTextChange(String newText) {
            // cleared text ends the search, so all the extensions show again
            if (newText.isEmpty()) {
                searchQuery = newText;
                loadExtensions(false);
            }
            // return false to allow the default filtering behaviour
            return false;
        }
    };

    /**
     * Loads the extensions and sets up the adapter.
     */
    public final void loadExtensions(boolean refresh) {
        // declare the adapter to set the listview data
        ArrayAdapter<DbPbxExtension> mArrayAdapter;
        // Any exception while loading, filtering or sorting leaves an empty list, and the finally
        // block still installs a fresh adapter so no stale rows stay visible.
        try {
            // without refresh mode or with empty data the entries need to be reloaded
            if (!refresh || extensions == null) {
                // create array list to store the extensions
                extensions = new ArrayList<>();
                // populate the array list with all the extensions before applying filters
                extensions.addAll(extensionRepository.findAllByUid(uid));
            }
            // declare a sorted array to manage the filtered and sorted state
            ArrayList<DbPbxExtension> sorted;
            // the search query will be used to filter the entries matching
            if (searchQuery != null && !searchQuery.isEmpty()) {
                // build the search filter entries for a group
                sorted = new ArrayList<>();
                // the query will be used to filter using the name and number of the extension
                for (DbPbxExtension extension : extensions) {
                    // the number and name will be lowercased
                    String number = extension.getNumber();
                    // Matching is a case-insensitive substring test on either field, e.g. query
                    // "20" matches number 1204. A null name or number throws and empties the list
                    // through the catch.
                    String name = extension.getName();
                    // if the number OR the name contain the query they will be added
                    if (name.toLowerCase().contains(searchQuery.toLowerCase()) ||
                            number.toLowerCase().contains(searchQuery.toLowerCase())) {
                        // add the extension to the filtered list
                        sorted.add(extension);
                    }
                }
            } else {
                // create array list store the extensions
                sorted = new ArrayList<>();
                // populate the array list with all the remaining extensions
                sorted.addAll(extensionRepository.findAllByUid(uid));
            }
            // sort the local list by their names
            extensions = sorted;
            // Sorting runs after filtering, so both the full and the filtered lists reach the
            // adapter in PbxExtensionComparator order.
            Collections.sort(extensions, new PbxExtensionComparator());
        } catch (Exception e) {
            // use an empty list on exception
            extensions = new ArrayList<>();
        } finally {
            // create the array adapter
            mArrayAdapter = new PbxExtensionArrayAdapter(this, extensions);
            // set the adapter used to show the extension entries
            mListView.setAdapter(mArrayAdapter);
            // notify the adapter that the data has changed
            mArrayAdapter.notifyDataSetChanged();
        }
        // show the empty view only if there are no extensions and no search is in effect
        if (extensions.isEmpty() && (searchQuery == null || searchQuery.isEmpty())) {
            // show the empty data view
            mViewEmpty.setVisibility(View.VISIBLE);
        } else {
            // hide the empty data view
            mViewEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the Add or Edit Extension activity for the provided entry.
     */
    public void openEditor(DbPbxExtension extension) {
        // create an intent to transition to the add extension activity
        Intent intent = new Intent(PbxListActivity.this, PbxAddActivity.class);
        // set the alias extra to the passed extra
        intent.putExtra("ALIAS", alias);
        // set the uid extra to the passed extra
        intent.putExtra("UID", uid);
        // set the name of the extension
        intent.putExtra("NAME", extension.getName());
        // set the number of the extension
        intent.putExtra("EXT", extension.getNumber());
        // start the activity after the short click
        startActivity(intent);
        // ensure that the search is reset when activity starts
        resetSearch();
    }

    /**
     * Resets the search and starts a call to the given extension.
     */
    public void callAndResetSearch(String extension) {
        // first reset the current state of the activity and edit mode
        resetSearch();
        // invoke the default call method
        startCall(extension);
    }

    /**
     * Begins the call requests interaction.
     */
    public final void startCall(String extension) {
        // if the mobile current connection state is connected can perform action
        if (CsgProvider.instance.connectionController().isConnected()) {
            // handles the result of the record audio permission request
            Consumer<Boolean> permissionConsumer = granted -> {
                // if the permission is not granted the call can't be started
                if (!granted) {
                    // alert the user that we could not start the call since we do not have the mic permission
                    ArchiverUtils.showSnackbar(mListView, R.string.permission_denied_microphone);
                } else {
                    // get the contact repository
                    ContactRepository contactRepository = CsgProvider.instance.storageAgent().getContactRepository();
                    // get the top level contact by the provided UID
                    DbContact contact = contactRepository.findByUid(uid);
                    // create the call service bridge instance
                    CsgCallServiceBridge csgCallServiceBridge = new CsgCallServiceBridge();
                    // start the call depending on whether there was an extension
                    if (extension != null && !extension.trim().isEmpty()) {
                        // Only a non-blank extension is forwarded. showCallError receives the
                        // start result and reacts only to an error.
                        csgCallServiceBridge.startCall(contact.getUid(), extension, false, this::showCallError);
                    } else {
                        // A null or blank extension, as sent by the call menu item, calls the
                        // contact without an extension.
                        csgCallServiceBridge.startCall(contact.getUid(), null, false, this::showCallError);
                    }
                }
            };
            // explicitly request record audio permissions
            CsgProvider.instance.permissionService().requestPermissions(permissionConsumer, Manifest.permission.RECORD_AUDIO);
        } else {
            // get the current connection state of the application
            CsgConnectionState state = ((ConnectionControllerImpl) CsgProvider.instance.connectionController()).getConnectionState();
            // depending on the connection state the appropriate response needs to be outputted
            switch (state) {
                case CONNECTING:
                    // show a message informing the user the application is connecting
                    ArchiverUtils.showSnackbar(mListView, R.string.app_connecting);
                    break;
                case DISCONNECTED:
                case NO_INTERNET:
                case OFFLINE_BY_USER:
                    // show a message informing the user the application is in an offline state
                    ArchiverUtils.showSnackbar(mListView, R.string.app_offline);
                    break;
                // Any other state shows no message, and no call is attempted.
                default:
                    // do nothing
                    break;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // call the parent method
        super.onCreate(savedInstanceState);
        // inflate the this layout
        setContentView(R.layout.activity_pbx_list);
        // the bundle will be used to extract the passed alias of the contact bubble
        Bundle bundle = getIntent().getExtras();
        // store the alias subscription details
        alias = bundle.getString("ALIAS");
        // store the uid for the contact bubble
        uid = bundle.getString("UID");
        // get the extensions repository
        extensionRepository = CsgProvider.instance.storageAgent().getPbxExtensionRepository();
        // get the action bar and set the back button
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, so the setup is skipped when there is no action
        // bar.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // set the hint string
            actionBar.setTitle(R.string.pbx_extension_menu_hint);
        }
        // bind the butter knife views
        ButterKnife.bind(this);
        // load the extensions to be displayed to the user
        loadExtensions(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate the menu
        getMenuInflater().inflate(R.menu.actions_pbx_list_activity, menu);
        // get the search menu item
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // has to be cast to a SearchView to get the expected behaviour
        searchView = (SearchView) searchItem.getActionView();
        // set the query text listener for the search
        searchView.setOnQueryTextListener(queryTextListener);
        // call the parent method
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // get the id of the menu item
        int id = item.getItemId();
        // determine the behaviour for each menu action
        switch (id) {
            // startCall(null) calls the contact with no extension, and only after the record audio
            // permission is granted.
            case R.id.action_call:
                // default call may be initiated with a null extension so use all extensions
                startCall(null);
                return true;
            // Only ALIAS and UID are sent, so PbxAddActivity opens in add mode.
            case R.id.action_pbx_add:
                // create an intent to transition to the add extension activity
                Intent intent = new Intent(PbxListActivity.this, PbxAddActivity.class);
                // set the alias extra to the passed extra
                intent.putExtra("ALIAS", alias);
                // set the uid extra to the passed extra
                intent.putExtra("UID", uid);
                // start the activity after the short click
                startActivity(intent);
                return true;
            // has a finish action for the up arrow navigation
            case android.R.id.home:
                // finish on up arrow navigation
                finish();
                // Returning true consumes the up press so the parent does not also handle it.
                return true;
            default:
                // Unhandled ids fall through to the parent implementation.
                break;
        }
        // call the parent method
        return super.onOptionsItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        // call the parent method
        super.onResume();
        // reload the extensions from the repository
        loadExtensions(false);
    }

    /**
     * Manages the reset state of the contact detail group search.
     */
    public final void resetSearch() {
        // need to reset the SearchView interaction
        try {
            // searchView is only set in onCreateOptionsMenu, so it can still be null if this runs
            // before the menu exists. Any failure here is ignored so the list reload below always
            // happens.
            if (searchView != null) {
                // apply query to reset search for SearchView
                searchView.setQuery("", false);
                searchView.clearFocus();
                searchView.setIconified(true);
            }
        } catch (Exception ignored) {
            // the failure can be ignored
        }
        // this search has finished and the extensions can be reloaded
        searchQuery = "";
        // reload the extensions using the cached list
        loadExtensions(true);
    }

    /**
     * Handles the deletion of an extension from the device.
     * @param dbPbxExtension {@link DbPbxExtension} entry that should be deleted.
     */
    public void deleteExtension(DbPbxExtension dbPbxExtension) {
        // use the repository to perform the delete operation
        ((PbxExtensionRepositoryImpl) extensionRepository).dao.delete(dbPbxExtension);
        // reload the extensions after the delete
        loadExtensions(false);
        // reset the search state on change
        resetSearch();
    }

    /**
     * Show any call errors that may have occurred when attempting to start a call.
     */
    public final Unit showCallError(CsgStartCallResponse response) {
        // check the response to see if there was an error
        if(response instanceof CsgStartCallResponse.Error) {
            // show a toast with the error message
            String error = ((CsgStartCallResponse.Error) response).message;
            // Only an Error response produces a toast; a successful start returns silently.
            Toast.makeText(PbxListActivity.this, error, Toast.LENGTH_LONG).show();
        }
        // Unit is returned because this method is passed as a Kotlin function callback to
        // startCall.
        return Unit.INSTANCE;
    }
}
