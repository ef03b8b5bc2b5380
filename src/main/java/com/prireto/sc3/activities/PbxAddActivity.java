package com.prireto.sc3.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import butterknife.ButterKnife;

import com.cellcrypt.nextgen.R;
import com.soltavia.csg4.services.CsgProvider;
import com.prireto.sc3.storage.dao.DbContact;
import com.prireto.sc3.storage.dao.DbContactAlias;
import com.prireto.sc3.storage.dao.DbPbxExtension;
import com.prireto.sc3.storage.repository.ContactRepository;
import com.prireto.sc3.storage.repository.PbxExtensionRepository;
import com.prireto.sc3.storage.repository.PbxExtensionRepositoryImpl;
import com.prireto.sc3.utils.ArchiverUtils;

/**
 * Activity for adding and editing a PBX extension for an associated alias and uid.
 */
public class PbxAddActivity extends BaseActivity {
    // the alias and uid of the contact the extension belongs to
    public String alias, uid;
    // if extension information is passed then the edit mode will be enabled
    public String contactName, extension;
    /**
     * True only when both the NAME and EXT extras are non-empty; it decides whether saving first
     * deletes the entry stored under the old number.
     */
    public boolean editMode;
    // views bound by the generated view binding
    public EditText mEditTextName;
    /**
     * These fields are null until ButterKnife.bind runs in onCreate, so nothing earlier in
     * onCreate may touch them.
     */
    public EditText mEditTextExtension;
    public Button mButtonAddExtension;
    public RelativeLayout pbxLayout;
    /**
     * Fetched before the views are bound; it is used to bring up the keyboard on whichever field
     * failed validation.
     */
    public InputMethodManager inputMethodManager;

    /**
     * Displays an error alert dialog with the given message.
     */
    public final void showErrorDialog(int message) {
        // The title always uses the add-duplicate resource, so the add and edit duplicate errors
        // differ only in their message.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // fill in the title, message, ok button and cancelable flag of the dialog
        builder.setTitle(R.string.pbx_extension_add_duplicate_error_title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_message_ok, null)
                .setCancelable(true);
        builder.create().show();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // call the parent method
        super.onCreate(savedInstanceState);
        // inflate the layout
        setContentView(R.layout.activity_pbx_add_extension);
        // the bundle will be used to extract the passed alias of the contact bubble
        Bundle bundle = getIntent().getExtras();
        // ALIAS may be null or blank; the save path then tries to take it from the contact found
        // by UID.
        alias = bundle.getString("ALIAS");
        // UID is the first half of the stored key uid#number and must match the uid the list
        // screen queries with.
        uid = bundle.getString("UID");
        // if there is a name and extension can activate the edit mode information
        contactName = bundle.getString("NAME");
        // Only the list screen's editor sends NAME and EXT. The add menu item omits them, which
        // leaves both null and selects add mode.
        extension = bundle.getString("EXT");
        // get the input method
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // get the action bar and show back button
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so the calls below
        // are guarded.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        // bind the butter knife views
        ButterKnife.bind(this);
        // if there is extension information then can fill in the fields
        if (contactName != null && !contactName.isEmpty() && extension != null && !extension.isEmpty()) {
            // switch to edit mode
            editMode = true;
            // if the name of the extension wasn't empty then can set it
            if (contactName != null && !contactName.isEmpty()) {
                mEditTextName.setText(contactName.trim());
            }
            // if the number of the extension wasn't empty then can set it
            if (extension != null && !extension.isEmpty()) {
                mEditTextExtension.setText(extension.trim());
            }
            // update the title and button to edit state
            setTitle(R.string.pbx_extension_edit_action);
            mButtonAddExtension.setText(R.string.pbx_extensions_edit_save_changes);
        } else {
            // this is not edit mode and should be reflected in the UI
            editMode = false;
            // update the title and button to add state
            setTitle(R.string.pbx_extension_add_action);
            mButtonAddExtension.setText(R.string.pbx_extension_add_action);
        }
        // set the click listener for the button to add the extension
        mButtonAddExtension.setOnClickListener(v -> {
            // is used to track the valid state of extension details
            boolean valid = true;
            // if the name of the extension is empty can't add
            if (mEditTextName.getText().toString().trim().isEmpty()) {
                // show a message asking for the extension name
                ArchiverUtils.showSnackbar(pbxLayout, R.string.enter_extension_name);
                // show the keyboard and focus on the edit text
                ArchiverUtils.showKeyboard(PbxAddActivity.this, inputMethodManager, mEditTextName);
                // update the valid state
                valid = false;
            } else if (mEditTextExtension.getText().toString().trim().isEmpty()) {
                // show a message asking for the extension number
                ArchiverUtils.showSnackbar(pbxLayout, R.string.enter_extension);
                // show the keyboard and focus on the edit text
                ArchiverUtils.showKeyboard(PbxAddActivity.this, inputMethodManager, mEditTextExtension);
                // update the valid state
                valid = false;
            }
            // if the input is valid then can add or update the extension
            if (valid) {
                // if there was no alias the uid lookup will be performed
                if (alias == null || alias.trim().isEmpty()) {
                    // get the contact database access instance
                    ContactRepository contactRepository = CsgProvider.instance.storageAgent().getContactRepository();
                    // get the database contact entry using the uid
                    DbContact contact = contactRepository.findByUid(uid);
                    // if the contact or alias isn't empty can extract the alias used in the database
                    if (contact != null && contact.getAliases() != null && !contact.getAliases().isEmpty()) {
                        // assume there is only one top level alias
                        DbContactAlias dbContactAlias = contact.getAliases().get(0);
                        // get the alias from the database entry
                        if (dbContactAlias != null) {
                            // Only the first alias is used. A missing contact or an empty alias
                            // list leaves alias unchanged, so it may still be null or blank when
                            // saved.
                            alias = dbContactAlias.getName();
                        }
                    }
                }
                // get the extension access instance
                PbxExtensionRepository extensionRepository = CsgProvider.instance.storageAgent().getPbxExtensionRepository();
                // read the entered name and number
                String name = mEditTextName.getText().toString().trim();
                // The trimmed values form the key uid#number, e.g. uid u1 and " 204 " give u1#204.
                // In edit mode, a found key with an unchanged number is the entry being edited, so
                // only a changed number counts as a duplicate.
                String number = mEditTextExtension.getText().toString().trim();
                // build the key used on the database from the parameters
                String key = String.format("%s#%s", uid, number);
                // if in edit mode need to try and find the original entry to update
                if (editMode) {
                    // if there is an update of the key can check for an existing duplicate
                    if (extensionRepository.findByKey(key) != null && !extension.equals(number)) {
                        // show an error and exit, because this is a dupe number
                        showErrorDialog(R.string.pbx_extension_update_duplicate_error_message);
                        // Returning here, before the delete below, leaves the original entry in
                        // place. The delete rebuilds the old key from EXT, so an entry that only
                        // changes its name is removed and saved again under the same key.
                        return;
                    }
                    // get a database instance from the old extension information
                    DbPbxExtension dbExtension = new DbPbxExtension(String.format("%s#%s", uid, extension),
                            alias, uid, contactName, extension);
                    // was in edit mode so delete the original entry
                    ((PbxExtensionRepositoryImpl) extensionRepository).dao.delete(dbExtension);
                    // save the new entry details, on the key its possible that they are the same
                    extensionRepository.save(alias, uid, name, number);
                } else if (extensionRepository.findByKey(key) != null) {
                    // show it is a dupe due to a user interaction
                    showErrorDialog(R.string.pbx_extension_add_duplicate_error_message);
                    // exit as this was a dupe interaction
                    return;
                } else {
                    // can save the entries as this is a new insert interaction
                    extensionRepository.save(alias, uid, name, number);
                }
                // can finish the activity as the database should contain the data
                finish();
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // get the id of the menu item
        int id = item.getItemId();
        // has a finish action for the up arrow navigation
        if (id == android.R.id.home) {
            // finish on up arrow navigation
            finish();
            // Returning true consumes the up press so the parent does not handle it as well.
            return true;
        }
        // call the parent method
        return super.onOptionsItemSelected(item);
    }
}
