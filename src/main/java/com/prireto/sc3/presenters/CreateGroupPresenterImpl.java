package com.prireto.sc3.presenters;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.cellcrypt.nextgen.R;
import com.soltavia.csg4.modules.contact_select.CsgContactSelectActivity;
import com.soltavia.csg4.services.CsgProvider;
import com.soltavia.csg4.services.contact.ContactServiceImpl;
import com.soltavia.csg4.services.contact.CsgContact;
import com.soltavia.csg4.services.contact.CsgContactService;
import com.soltavia.csg4.storage.PrivateKey;
import com.soltavia.csg4.storage.PrivateStorage;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.prireto.sc3.fragments.CreateGroupFragment;
import com.prireto.sc3.groups.GroupDirectionEnum;
import com.prireto.sc3.groups.GroupManager;
import com.prireto.sc3.groups.GroupManagerImpl;
import com.prireto.sc3.groups.cci.requests.CciRequestFactory;
import com.prireto.sc3.groups.cci.requests.GroupMember;
import com.prireto.sc3.utils.ArchiverUtils;
import com.prireto.sc3.views.CreateGroupView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Turns the name and contact choices from CreateGroupView into a group creation request. Both
 * methods cast the view to CreateGroupFragment, so any other view implementation throws a
 * ClassCastException.
 */
public class CreateGroupPresenterImpl implements CreateGroupPresenter
{
	// Calling context
	public final Context context;
	public final CreateGroupView view;
	// Group manager
	public final GroupManager groupManager;

	public CreateGroupPresenterImpl(Context context, CreateGroupView view)
	{
		this.context = context;
		this.view = view;
		// Taken from the shared provider at construction, not passed in.
		groupManager = CsgProvider.instance.groupManager();
	}

	// Group name entered by user
	public void onNameEntered(String name)
	{
		// If is empty
		if(TextUtils.isEmpty(name))
		{
			String message = context.getString(R.string.name_validation);
			CreateGroupFragment fragment = (CreateGroupFragment) view;
			// Focus moves to the name field before the error is shown on it.
			ArchiverUtils.focusInput(fragment.requireActivity(), fragment.getView(), fragment.groupNameEdit);
			ArchiverUtils.showInputError(fragment.groupNameEdit, message);
		}
		else
		{
			// Launch CsgContactSelect to add group member
			Intent intent = new Intent(context, CsgContactSelectActivity.class);
			// Flag to not list group in contact selection screen
			intent.putExtra("REMOVE_GROUP_FROM_SELECT_LIST", true);
			((Fragment) view).startActivityForResult(intent, 101);
		}
	}

	// Create group
	public void createGroup(String name, ArrayList<CharSequence> list)
	{
		// list holds contact uids as CharSequence; each one is looked up through its toString.
		final CsgContactService contactService = CsgProvider.instance.contactService();

		// Look up the contact for each selected entry
		Collection<CsgContact> select = Collections2.transform(
			list,
			new Function<CharSequence, CsgContact>()
			{
				@Override
				public CsgContact apply(CharSequence from)
				{
					// Guava's transformed collection is lazy. The ArrayList copy below runs this
					// lookup exactly once per entry.
					return contactService.findByUid(from.toString());
				}
			}
		);

		// Convert collection of selected contact into array list
		List<CsgContact> contacts = new ArrayList<>(select);

		// Transform list of CsgContact into list of GroupMembers
		Collection<GroupMember> transformedMembers = Collections2.transform(
			contacts,
			new Function<CsgContact, GroupMember>()
			{
				@Override
				public GroupMember apply(CsgContact contact)
				{
					// Each selected contact becomes a member with value 4; the local user, added
					// below, gets 12 instead.
					return new GroupMember(contact.getUid(), contact.getPrimaryAlias(), 4);
				}
			}
		);

		// Convert transformed enumeration of group member
		// into array list and add local user
		List<GroupMember> members = new ArrayList<>(transformedMembers);
		// The local user is appended after the selected contacts, so 3 picks give 4 members. The
		// screen is closed right after sending, without waiting for a reply.
		members
			.add(
				new GroupMember(
					PrivateStorage.getString(PrivateKey.USER_UID),
					PrivateStorage.getString(PrivateKey.USER_OUTGOING_ID),
					12
				)
			);

		// Send create group request
		((GroupManagerImpl) groupManager)
			.sendAddGroupRequest(
				members.toArray(new GroupMember[members.size()]),
				name,
				CciRequestFactory.GroupAccessibility.CLOSED_GROUP,
				GroupDirectionEnum.TWO_WAY_GROUP
			);

		// Exit CreateGroupFragment screen
		((CreateGroupFragment) view).requireActivity().finish();
	}
}
