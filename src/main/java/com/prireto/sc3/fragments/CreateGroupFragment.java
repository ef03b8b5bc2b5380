/*
 * Collects a group name from the user and, when connected, hands it to a presenter. A later
 * activity result with request code 101 and a CONTACT_UID_LIST extra returns member uids, which go
 * with that name to the presenter's createGroup. ButterKnife binds groupNameEdit in onCreateView,
 * and onActivityCreated builds the presenter and the keyboard manager, so the click and result
 * handlers depend on both having run. The name is kept in a field between the click and the
 * result.
 */
package com.prireto.sc3.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import butterknife.ButterKnife;

import com.cellcrypt.nextgen.R;
import com.soltavia.csg4.services.CsgProvider;
import com.soltavia.csg4.services.connection.CsgConnectionController;
import com.prireto.sc3.groups.GroupManager;
import com.prireto.sc3.presenters.CreateGroupPresenter;
import com.prireto.sc3.presenters.CreateGroupPresenterImpl;
import com.prireto.sc3.utils.ArchiverUtils;
import com.prireto.sc3.views.CreateGroupView;

import java.util.ArrayList;

public class CreateGroupFragment extends BaseFragment implements CreateGroupView {

	public EditText groupNameEdit;

	public CreateGroupPresenter presenter;

	public String groupName;

	public InputMethodManager inputMethodManager;

	@Override
	public String getTitle() {
		return getString(R.string.create_group);
	}

	@Override
	public View onCreateView(
		final LayoutInflater inflater,
		final ViewGroup container,
		final Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_create_group, container, false);

		ButterKnife.bind(this, view);

		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.presenter = new CreateGroupPresenterImpl(getContext(), this);
		setHasOptionsMenu(true);

		this.inputMethodManager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public boolean hasNavigationIcon() {
		return true;
	}

	@Override
	public void setupToolbar(final Toolbar toolbar) {
		toolbar.setNavigationOnClickListener(v -> requireActivity().finish());
	}

	public void onClickAddMembers() {
		final CsgConnectionController connectionController =
			CsgProvider.instance.connectionController();
		if (connectionController.isConnected()) {
			// Stored because onActivityResult, which arrives later, reuses it for createGroup.
			this.groupName = groupNameEdit.getText().toString();
			this.presenter.onNameEntered(groupName);
		} else {
			// When offline, the name is neither read nor passed on; the keyboard is hidden before
			// the offline snackbar is shown.
			ArchiverUtils.hideKeyboard(requireActivity(), inputMethodManager, getView());
			ArchiverUtils.showSnackbar(getView(), R.string.app_offline);
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Any other result code or request code, or a result without the uid list, is ignored.
		if ((resultCode == Activity.RESULT_OK) && (requestCode == 101) && data.hasExtra("CONTACT_UID_LIST")) {
			try {
				final ArrayList<CharSequence> members = data.getExtras().getCharSequenceArrayList("CONTACT_UID_LIST");
				this.presenter.createGroup(groupName, members);
			} catch (final GroupManager.NoEcsControlUserException e) {
				// A missing control user ends in a snackbar instead of propagating out of the
				// result handler.
				ArchiverUtils.showSnackbar(getView(), R.string.unable_to_create_group);
			}
		}
	}
}
