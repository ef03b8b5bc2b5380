/*
 * Wires CreateGroupFragment to its layout by hand: groupNameEdit is looked up by id, and the
 * add-members button calls onClickAddMembers on click. Both lookups are required, so a missing
 * view fails while binding.
 */
package com.prireto.sc3.fragments;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cellcrypt.nextgen.R;

public class CreateGroupFragment_ViewBinding implements Unbinder {

	public CreateGroupFragment_ViewBinding(final CreateGroupFragment target, View source) {
		target.groupNameEdit = Utils.findRequiredViewAsType(source, R.id.group_name_edit, "field 'groupNameEdit'", EditText.class);

		View view;
		view = Utils.findRequiredView(source, R.id.add_members_button, "method 'onClickAddMembers'");
		// The debouncing listener drops a second click that arrives before the first one has been
		// handled.
		view.setOnClickListener(new DebouncingOnClickListener() {
				/**
				 * Called when a view has been clicked.
				 *
				 * @param view The view that was clicked.
				 */
				@Override
				public void doClick(final View view) {
					target.onClickAddMembers();
				}
			});
	}

	@Override
	public void unbind() {
	}
}
