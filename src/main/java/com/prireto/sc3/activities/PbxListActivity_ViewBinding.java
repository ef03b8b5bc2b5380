/*
 * Assigns PbxListActivity's list view and empty-state layout from the given root view.
 * ButterKnife.bind(this) reaches it after setContentView and before loadExtensions first uses both
 * fields.
 */
package com.prireto.sc3.activities;

import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cellcrypt.nextgen.R;

/**
 * View binding for {@link PbxListActivity}.
 */
public class PbxListActivity_ViewBinding implements Unbinder {
    public PbxListActivity_ViewBinding(PbxListActivity target, View source) {
        target.mListView = Utils.findRequiredViewAsType(source, R.id.list_view_expandable, "field 'mListView'", ListView.class);
        // loadExtensions shows this layout only when the list is empty and no search is active.
        target.mViewEmpty = Utils.findRequiredViewAsType(source, R.id.relative_layout_pbx_list_empty, "field 'mViewEmpty'", RelativeLayout.class);
    }

    /**
     * Releases nothing: the fields stay set after unbind.
     */
    @Override
    public void unbind() {
    }
}
