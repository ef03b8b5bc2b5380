/*
 * Assigns the four views PbxAddActivity reads to its public fields by looking each id up under the
 * given root view. ButterKnife.bind(this) in onCreate reaches this constructor, so it must run
 * after setContentView.
 */
package com.prireto.sc3.activities;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cellcrypt.nextgen.R;

/**
 * View binding for {@link PbxAddActivity}.
 */
public class PbxAddActivity_ViewBinding implements Unbinder {
    public PbxAddActivity_ViewBinding(PbxAddActivity target, View source) {
        // The quoted field name only labels the error raised when the id is missing or the view is
        // not of the given type.
        target.mEditTextName = Utils.findRequiredViewAsType(source, R.id.edit_text_pbx_add_name, "field 'mEditTextName'", EditText.class);
        target.mEditTextExtension = Utils.findRequiredViewAsType(source, R.id.edit_text_pbx_add_extension, "field 'mEditTextExtension'", EditText.class);
        target.mButtonAddExtension = Utils.findRequiredViewAsType(source, R.id.button_add_pbx_action, "field 'mButtonAddExtension'", Button.class);
        // pbxLayout anchors the snackbars shown when the name or number is blank.
        target.pbxLayout = Utils.findRequiredViewAsType(source, R.id.pbx_layout, "field 'pbxLayout'", RelativeLayout.class);
    }

    /**
     * Releases nothing: the fields stay set after unbind.
     */
    @Override
    public void unbind() {
    }
}
