/*
 * Binds DbPbxExtension rows to list items: getView fills a recycled or newly inflated row with an
 * initial letter, the name and the number, and wires tap and long-press handlers. A tap dials the
 * extension. A long press opens a three-item dialog whose chosen index picks dial, edit or delete.
 * Each of those actions casts the held Activity to PbxListActivity and hands the extension over,
 * swallowing any exception, so a host of another type gets no reaction.
 */
package com.prireto.sc3.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cellcrypt.nextgen.R;
import com.prireto.sc3.activities.PbxListActivity;
import com.prireto.sc3.storage.dao.DbPbxExtension;

import java.util.ArrayList;

public class PbxExtensionArrayAdapter extends ArrayAdapter<DbPbxExtension> {

    /**
     * This is the same list given to the ArrayAdapter super constructor, and getView reads rows
     * from it by position, so the two stay in step only while both use this list.
     */
    public ArrayList<DbPbxExtension> extensions;
    /**
     * Used both to inflate rows and as the target of the PbxListActivity casts in dial, edit and
     * delete.
     */
    public Activity activity;

    public PbxExtensionArrayAdapter(Activity activity, ArrayList<DbPbxExtension> extensions) {
        super(activity, R.layout.list_item_pbx_extension, extensions);

        this.activity = activity;
        this.extensions = extensions;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Creates new view or fills given view with new data
        final DbPbxExtension extension = this.extensions.get(position);
        // A row is inflated only when no recycled row is offered; a reused row keeps its views,
        // and every value and listener is overwritten below.
        if (convertView == null) {
            convertView = this.activity.getLayoutInflater().inflate(R.layout.list_item_pbx_extension, parent, false);
        }

        // the row's views
        TextView profileText = convertView.findViewById(R.id.contacts_profile_text);
        TextView displayName = convertView.findViewById(R.id.contacts_display_name);
        TextView extensionNo = convertView.findViewById(R.id.contact_status_text);

        // update profile picture styling
        if (profileText != null) {
            profileText.setTypeface(null, Typeface.BOLD);

            try {

                // Shows the upper-cased first non-blank character, e.g. name "  alice" trims to
                // "alice" and gives "A"; a null or blank name shows "#".
                if (extension.getName() == null || extension.getName().trim().isEmpty()) {
                    profileText.setText("#");
                } else {
                    profileText.setText(String.valueOf(extension.getName().trim().charAt(0)).toUpperCase());
                }

            } catch (Exception e) {
                // Any failure while deriving the initial also falls back to "#".
                profileText.setText("#");
            }
        }

        if (displayName != null) {
            displayName.setText(extension.getName());
        }

        if (extensionNo != null) {
            // The number gets a leading "#", so extension 201 shows as "#201".
            extensionNo.setText(String.format("#%s", extension.getNumber()));
        }

        // Listeners are set again on every bind so a recycled row acts on the extension at this
        // position, not the one it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PbxExtensionArrayAdapter.this.dial(extension);
            }
        });

        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // alert dialog
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(PbxExtensionArrayAdapter.this.activity);

                // The order of these labels must match the switch below: index 0 calls, 1 edits, 2
                // deletes.
                String[] options = new String[]{
                        activity.getString(R.string.pbx_extensions_context_call),
                        activity.getString(R.string.pbx_extensions_context_edit),
                        activity.getString(R.string.pbx_extensions_context_delete)
                };

                alertDialog.setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                        switch (index) {
                            case 0: // call

                                PbxExtensionArrayAdapter.this.dial(extension);
                                break;

                            case 1: // edit

                                PbxExtensionArrayAdapter.this.edit(extension);
                                break;

                            case 2: // delete

                                PbxExtensionArrayAdapter.this.delete(extension);
                                break;
                        }
                    }
                }).setCancelable(true);

                alertDialog.create().show();

                // Returning true marks the long press as consumed, so the click listener does not
                // also fire.
                return true;
            }
        });


        return convertView;
    }


    public final void dial(DbPbxExtension extension) {
        try {
            // If the host is not a PbxListActivity the cast throws, and the empty catch drops the
            // tap without any feedback.
            PbxListActivity pbxListActivity = (PbxListActivity) this.activity;
            pbxListActivity.callAndResetSearch(extension.getNumber());

        } catch (Exception e) {

        }
    }

    public final void delete(DbPbxExtension extension) {
        try {
            // Same cast-and-ignore pattern as dial.
            PbxListActivity pbxListActivity = (PbxListActivity) this.activity;
            pbxListActivity.deleteExtension(extension);

        } catch (Exception e) {

        }
    }

    public final void edit(DbPbxExtension extension) {
        try {
            // Same cast-and-ignore pattern as dial.
            PbxListActivity pbxListActivity = (PbxListActivity) this.activity;
            pbxListActivity.openEditor(extension);

        } catch (Exception e) {

        }
    }

}
