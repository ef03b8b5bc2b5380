/*
 * Creates and maintains groups by exchanging control requests and replies with a gateway, and
 * mirrors the results into local group contacts, member rows and conversation notifications.
 * Outgoing add-group, list-members and edit-members requests are saved in the request repository
 * before sending, so replies can be matched by request id. A successful add-group reply, and every
 * edit-members reply, deletes its saved request. Incoming messages enter through onCciMessage,
 * which picks a handler by the JSON "type" field and then posts a member-list UPDATED event. Every
 * repository and agent comes from CsgProvider in the constructor, so the provider must be ready
 * before construction.
 */
package com.prireto.sc3.groups;

import com.soltavia.csg4.services.CsgProvider;
import com.soltavia.csg4.services.group.CsgGroupCreationEvent;
import com.soltavia.csg4.storage.PrivateKey;
import com.soltavia.csg4.storage.PrivateStorage;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.prireto.sc3.contacts.ContactsAgent;
import com.prireto.sc3.conversations.ConversationsAgent;
import com.prireto.sc3.conversations.requests.SendCciGatewayRequest;
import com.prireto.sc3.groups.cci.notifications.AddGroupCciNotification;
import com.prireto.sc3.groups.cci.requests.AddGroupCciRequest;
import com.prireto.sc3.groups.cci.requests.CciRequestFactory;
import com.prireto.sc3.groups.cci.requests.EditMembersCciRequest;
import com.prireto.sc3.groups.cci.requests.GroupMember;
import com.prireto.sc3.groups.cci.requests.ListMembersCciRequest;
import com.prireto.sc3.groups.cci.responses.AddGroupCciResponse;
import com.prireto.sc3.groups.cci.responses.BaseCciResponse;
import com.prireto.sc3.groups.cci.responses.EditMembersCciResponse;
import com.prireto.sc3.groups.cci.responses.FailedMember;
import com.prireto.sc3.groups.cci.responses.ListMembersCciResponse;
import com.prireto.sc3.groups.model.EcsGatewayUserModel;
import com.prireto.sc3.identifiers.ContactUid;
import com.prireto.sc3.identifiers.GroupUid;
import com.prireto.sc3.identifiers.Uid;
import com.prireto.sc3.logging.Logger;
import com.prireto.sc3.modules.group_profile.service.CsgGroupMemberListEvent;
import com.prireto.sc3.modules.group_profile.service.CsgGroupService;
import com.prireto.sc3.modules.group_profile.service.CsgGroupServiceImpl;
import com.prireto.sc3.storage.StorageAgent;
import com.prireto.sc3.storage.dao.DbContact;
import com.prireto.sc3.storage.dao.DbContactProfileCard;
import com.prireto.sc3.storage.dao.DbConversation;
import com.prireto.sc3.storage.dao.DbEcsNotificationType;
import com.prireto.sc3.storage.dao.DbEcsRequest;
import com.prireto.sc3.storage.dao.DbGroupMember;
import com.prireto.sc3.storage.repository.BaseConversationItemRepository;
import com.prireto.sc3.storage.repository.CciRequestRepository;
import com.prireto.sc3.storage.repository.CciRequestRepositoryImpl;
import com.prireto.sc3.storage.repository.ContactRepository;
import com.prireto.sc3.storage.repository.ConversationRepository;
import com.prireto.sc3.storage.repository.GroupMemberRepository;
import com.prireto.sc3.storage.repository.RepositoryFactoryImpl;
import com.prireto.sc3.webservices.NetworkFunctions;
import com.prireto.sc3.webservices.messaging.structs.IncomingMessageDto;

import de.greenrobot.dao.query.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class GroupManagerImpl implements GroupManager {

	public final ContactRepository contactRepository;

	public final CciRequestRepository cciRequestRepository;

	public final ConversationsAgent conversationsAgent;

	public final GroupMemberRepository groupMemberRepository;

	public final ContactsAgent contactsAgent;

	public final ConversationRepository conversationRepository;

	public final BaseConversationItemRepository baseConversationItemRepository;

	/**
	 * Creates a new instance.
	 */
	public GroupManagerImpl() {
		final StorageAgent storageAgent = CsgProvider.instance.storageAgent();
		this.contactRepository = storageAgent.getContactRepository();
		this.cciRequestRepository = storageAgent.getCciRequestRepository();
		this.conversationsAgent = CsgProvider.instance.conversationsAgent();
		// The repository factory is cast to RepositoryFactoryImpl, so any other factory type makes
		// construction throw ClassCastException.
		this.groupMemberRepository = ((RepositoryFactoryImpl) storageAgent.repositoryFactory).getRepository(GroupMemberRepository.class);
		this.contactsAgent = CsgProvider.instance.contactsAgent();
		this.conversationRepository = storageAgent.getConversationRepository();
		this.baseConversationItemRepository = ((RepositoryFactoryImpl) storageAgent.repositoryFactory).getRepository(BaseConversationItemRepository.class);
	}

	/**
	 * Throws NoEcsControlUserException when no control user takes the request; other exceptions are
	 * logged and swallowed.
	 */
	public void sendAddGroupRequest(
		final GroupMember[] members,
		final String groupName,
		final CciRequestFactory.GroupAccessibility groupAccessibility,
		final GroupDirectionEnum groupDirectionEnum) {
		try {

			final String accessibility = groupAccessibility.mode;
			final String groupDirection = groupDirectionEnum.mode;

			final AddGroupCciRequest request =
				new AddGroupCciRequest(
					accessibility,
					groupDirection,
					groupName,
					members
				);

			// Saved before sending because onAddGroupResponse later looks this request up by id to
			// recover the member list from its stored data. It is saved even when no control user
			// is found below.
			this.cciRequestRepository.save(request);

			// send the request to the first ECS control user
			final List<DbContact> controlUsers = this.contactRepository.getContactsByStatus(64);
			final DbContact ecsControlUser;
			if (controlUsers != null && !controlUsers.isEmpty()) {
				ecsControlUser = controlUsers.get(0);
			} else {
				ecsControlUser = null;
			}

			if (ecsControlUser == null) {
				throw new NoEcsControlUserException();
			}

			this.conversationsAgent.sendRequest(new SendCciGatewayRequest(
				ecsControlUser,
				NetworkFunctions.jsonSerializer,
				request
			));

			final CsgGroupService groupService = CsgProvider.instance.groupService();
			// CREATING is posted only after sendRequest returned without throwing.
			groupService.notifyGroupCreated(CsgGroupCreationEvent.CREATING);
		} catch (final NoEcsControlUserException e) {
			throw e;
		} catch (final Exception e) {
			// Only the message is logged; the caller gets no signal, and CREATING is not posted if
			// a failure happened before that point.
			Logger.log(GroupManagerImpl.class.getName(), e.getMessage());
		}
	}

	/**
	 * Hands a group control message (an answer, which carries its request's type and id, or a
	 * notification) to its handler, then tells the group's member list listeners.
	 */
	public void onCciMessage(final String json, final IncomingMessageDto message) {
		final Gson gson = NetworkFunctions.jsonSerializer;
		// Parsed once as the base type; it serves the group_removed case and the final event's
		// group uid.
		final BaseCciResponse response = gson.fromJson(json, BaseCciResponse.class);
		// The JSON must carry a string "type" member. An unknown type matches no case, and only
		// the final event is posted.
		switch (gson.fromJson(json, JsonObject.class).get("type").getAsString()) {
			case "add_group":
				onAddGroupResponse(gson.fromJson(json, AddGroupCciResponse.class), message);
				break;
			case "add_group_notification":
				onAddGroupNotification(gson.fromJson(json, AddGroupCciNotification.class), message.getGuid());
				break;
			case "list_members":
				onListMembersResponse(gson.fromJson(json, ListMembersCciResponse.class), message.getGuid());
				break;
			case "edit_members":
				onEditMembersResponse(gson.fromJson(json, EditMembersCciResponse.class), message.getGuid());
				break;
			case "group_removed":
				onGroupRemoved(response, message.getGuid());
				break;
		}
		((CsgGroupServiceImpl) CsgProvider.instance.groupService()).postMemberListEvent(response.getGroupUid(), CsgGroupMemberListEvent.UPDATED);
	}

	public void requestMemberList(final DbContact group) {

		// A non-group contact throws here, before anything is saved or sent.
		ensureGroupContact(group);

		final ListMembersCciRequest request = new ListMembersCciRequest(group.getUid());
		this.cciRequestRepository.save(request);

		// Unlike add-group, this request is sent to the group contact itself, not to a control
		// user.
		conversationsAgent.sendRequest(new SendCciGatewayRequest(group, NetworkFunctions.jsonSerializer, request));
	}

	public void ensureGroupContact(final DbContact group) {
		// A contact counts as a group when its status bitmask has the GROUP_STATUS bit set;
		// otherwise the exception carries its uid and profile display name.
		if ( (group.getContactStatus() & CsgGroupService.GROUP_STATUS) == 0) {
			throw new ContactNotAGroupException(group.getUid(), this.contactRepository.getOrCreateProfileCard(group).getDisplayName());
		}
	}

	public void onAddGroupResponse(final AddGroupCciResponse response, final IncomingMessageDto incomingMessageDto) {
		// Result 1 is handled as success; any other value only posts FAILED, and no contact is
		// created.
		if (response.getResult() == 1) {

			// members stored with the original request
			final CciRequestRepositoryImpl requestRepository = (CciRequestRepositoryImpl) this.cciRequestRepository;
			// The reply's request id is used as the guid of the saved request, whose data is
			// parsed as the GroupMember array that was sent.
			final Query<DbEcsRequest> query = requestRepository.getRequestByGuidQuery().forCurrentThread();
			query.setParameter(0, response.getRequestId());
			final DbEcsRequest request = query.unique();
			GroupMember[] storedMembers;
			final List<GroupMember> requestedMembers;
			// With no stored request, or data that parses to null, the member list is empty and
			// the group is still created without members.
			if (request != null && (storedMembers = requestRepository.gson.fromJson(request.getData(), GroupMember[].class)) != null) {
				requestedMembers = Arrays.asList(storedMembers);
			} else {
				requestedMembers = Collections.emptyList();
			}

			final List<GroupMember> members = new ArrayList<GroupMember>();
			final FailedMember[] failedMembers = response.getFailedMembers();

			if (failedMembers != null && failedMembers.length > 0) {

				final Set<String> failedMemberIds = new HashSet<String>();

				for (FailedMember failedMember : failedMembers) {
					failedMemberIds.add(failedMember.getUid());
				}

				for (GroupMember member : requestedMembers) {

					// Set.add returns false for a uid already present, so this drops failed
					// members and also repeated uids. Example: failed {b} and requested [a, b, a]
					// give members [a].
					if (failedMemberIds.add(member.getUid())) {
						members.add(member);
					}
				}
			} else {
				members.addAll(requestedMembers);
			}

			final DbContact group = createGroupContact(response, members);

			// Only entries whose uid equals the stored local user uid get a GROUP_CREATED
			// notification.
			for (final GroupMember member : members) {
				if (PrivateStorage.getString(PrivateKey.USER_UID).equals(member.getUid())) {
					addGroupNotification(
						group,
						DbEcsNotificationType.GROUP_CREATED,
						member.getUid(),
						incomingMessageDto.getGuid());
				}
			}

			final CsgGroupService groupService = CsgProvider.instance.groupService();
			groupService.notifyGroupCreated(CsgGroupCreationEvent.CREATED);
			// Deleted only on success; the failure branch keeps the saved request.
			this.cciRequestRepository.deleteRequest(response.getRequestId());
		} else {
			final CsgGroupService groupService = CsgProvider.instance.groupService();
			groupService.notifyGroupCreated(CsgGroupCreationEvent.FAILED);
		}
	}

	public void onAddGroupNotification(
		final AddGroupCciNotification response,
		final String guid) {
		final GroupMember[] memberList = response.getMemberList();
		final List<GroupMember> members = null == memberList ? Collections.<GroupMember>emptyList() : Arrays.asList(memberList);
		// The notification is passed where an AddGroupCciResponse is expected, so it is one; a
		// null member list becomes empty.
		final DbContact group = getOrCreateGroupContact(response);
		final List<DbGroupMember> dbGroupMembers = buildGroupMembers(group.getUid(), members);

		for (final DbGroupMember groupMember : dbGroupMembers) {
			// && binds tighter than ||, so the test is role 2 OR (role bit 8 AND not the local
			// user). Example: role 2 passes even for the local user, while role 8 passes only for
			// someone else. The break limits the result to one notification, for the first match.
			if (groupMember.hasRole(2) || (groupMember.getRole() & 8) != 0
					&& !PrivateStorage.getString(PrivateKey.USER_UID).equals(groupMember.getUid())) {
				addGroupNotification(group, DbEcsNotificationType.GROUP_CREATED, groupMember.getUid(), guid);
				break;
			}
		}
	}

	public synchronized DbContact createGroupContact(
		final AddGroupCciResponse response,
		final List<GroupMember> membersData) {

		// Synchronized on this instance, like the other builders, so concurrent replies cannot
		// interleave contact and member creation.
		final DbContact group = getOrCreateGroupContact(response);

		// The returned DbGroupMember list is not used; the caller gets only the group contact.
		buildGroupMembers(response.getGroupUid(), membersData);

		return group;
	}

	public synchronized DbContact getOrCreateGroupContact(final AddGroupCciResponse response) {

		final Uid groupUid = new GroupUid(response.getGroupUid());
		// The contact is keyed by a GroupUid that wraps the reply's group uid, and it is named
		// after the group name.
		final DbContact group = this.contactsAgent.createContact(groupUid, response.getGroupName());

		final DbContactProfileCard groupProfile =
			this.contactRepository.getOrCreateProfileCard(group);

		// Nickname and first name both take the display name, while the contact itself keeps the
		// group name.
		groupProfile.setNickname(response.getDisplayName());
		groupProfile.setFirstName(response.getDisplayName());

		// A null or whitespace-only description leaves the contact's current description
		// unchanged.
		if (null != response.getGroupDescription() && !response.getGroupDescription().trim().isEmpty()) {
			group.setDescription(response.getGroupDescription());
		}

		this.contactRepository.saveContact(group);

		return group;
	}

	public synchronized List<DbGroupMember> buildGroupMembers(
		final String groupUid,
		final List<GroupMember> membersData) {

		final List<DbGroupMember> members = new ArrayList<DbGroupMember>();

		for (final GroupMember member : membersData) {

			// Members whose uid or outgoing id is null or blank are skipped; for example, a uid of
			// "  " is left out. Display name is passed as null.
			if (null != member.getOutgoingId() && null != member.getUid() &&
				!member.getOutgoingId().trim().isEmpty() && !member.getUid().trim().isEmpty()) {
				members.add(
					groupMemberRepository.insertMember(
						groupUid,
						member.getUid(),
						member.getOutgoingId(),
						null,
						member.getRole(),
						member.getStatus()));
			}
		}

		// Holds only the inserted rows, in input order.
		return members;
	}

	public synchronized DbContact getOrCreateContact(final EcsGatewayUserModel user) {

		final String userName = user.getName();
		final Uid userUid = new ContactUid(user.getUid());

		DbContact contact = this.contactRepository.findByUid(user.getUid());
		// A contact found but failing this check is created again, set to status PINNED and given
		// a new conversation.
		if (null == contact || (contact.getContactStatus() & ContactsAgent.PINNED) == 0) {
			contact = this.contactsAgent.createContact(userUid, userName);
			this.contactRepository.setContactStatus(contact, ContactsAgent.PINNED);
			this.conversationsAgent.createConversation(contact);
		}
		return contact;
	}

	public void onListMembersResponse(final ListMembersCciResponse response, final String guid) {
		if (response.getResult() == 1) {
			final String groupUid = response.getGroupUid();
			// Read before the updates below, so the removal diff compares the stored members
			// against the new list.
			final List<DbGroupMember> currentMembers = this.groupMemberRepository.findByGroupUid(groupUid);
			// A successful reply must carry a members array, since Arrays.asList rejects a null
			// array.
			final List<GroupMember> newMembers = Arrays.asList(response.getMembers());
			for (final GroupMember member : newMembers) {
				// If the local user is in the list, the group's status is updated to 128 before
				// the member row is updated.
				updateMembership(groupUid, member);
				this.groupMemberRepository.updateMember(groupUid,
					member.getUid(),
					member.getOutgoingId(),
					member.getDisplayName(),
					member.getRole());
			}

			// Keeps stored members whose uid is missing from the new list. Example: stored [a, b,
			// c] and new [a, c] give [b].
			final List<DbGroupMember> removedMembers = Lists.newArrayList(Iterables.filter(currentMembers, currentMember -> {
				for (final GroupMember newMember : newMembers) {
					if (newMember.getUid().equals(currentMember.getUid())) {
						return false;
					}
				}
				return true;
			}));

			for (final DbGroupMember removed : removedMembers) {
				// The local user missing from the list is treated like a group removal: status 128
				// and a GROUP_DELETED notification.
				if (removed.getUid().equals(PrivateStorage.getString(PrivateKey.USER_UID))) {
					onGroupRemoved(response, guid);
				}
				// Only members with a positive role are demoted and announced, so a repeated
				// identical reply adds no second USER_LEFT notification.
				if (removed.getRole() > 0) {
					removed.setRole(0);
					this.groupMemberRepository.save(removed);
					addGroupNotification(this.contactRepository.findByUid(groupUid),
						DbEcsNotificationType.USER_LEFT,
						removed.getUid(),
						guid);
				}
			}
		}
	}

	public void leaveGroup(final DbContact group) {
		final String userUid = PrivateStorage.getString(PrivateKey.USER_UID);
		final String userOutgoingId = PrivateStorage.getString(PrivateKey.USER_OUTGOING_ID);
		final GroupMember localContact = new GroupMember(userUid, userOutgoingId, 0);

		// The local user is sent with role 0, the same value that removed members are given in
		// onListMembersResponse.
		sendEditMembersRequest(group, new GroupMember[] { localContact });
		// No incoming message exists here, so a random UUID stands in as the notification guid.
		addGroupNotification(group, DbEcsNotificationType.USER_LEAVING, userUid, UUID.randomUUID().toString());
		// The status changes right away, without waiting for the edit-members reply.
		contactRepository.setContactStatus(group, 128);
	}

	public void sendEditMembersRequest(final DbContact group, final GroupMember[] members) {

		ensureGroupContact(group);

		// Saved so that onEditMembersResponse can delete it by the reply's request id.
		final EditMembersCciRequest request = new EditMembersCciRequest(group.getUid(), members);
		this.cciRequestRepository.save(request);

		conversationsAgent.sendRequest(new SendCciGatewayRequest(group, NetworkFunctions.jsonSerializer, request));
	}

	public void onEditMembersResponse(final EditMembersCciResponse response, final String guid) {

		if (response.getResult() == 1) {

			if (null != response.getMembers()) {
				for (final GroupMember member : response.getMembers()) {

					final String groupId = response.getGroupUid();
					final String actor = response.getActorUid();

					// The status used below is read from the row this update returns.
					final DbGroupMember groupMember = this.groupMemberRepository.updateMember(
						groupId,
						member.getUid(),
						member.getOutgoingId(),
						member.getDisplayName(),
						member.getRole());

					final int status = groupMember.getStatus();
					final String changeType = member.getChange();
					final String memberUid = member.getUid();

					// A member without a change value is only updated, with no notification.
					if (null != changeType) {
						switch (changeType) {
							case "added":
							case "edited":
								updateMembership(groupId, member);

								// Only member status 1 or 2 produces a USER_ADDED notification.
								final boolean isInvited = 1 == status;
								final boolean isUnknown = 2 == status;

								if (isInvited || isUnknown) {
									addGroupNotification(contactRepository.findByUid(groupId),
										DbEcsNotificationType.USER_ADDED,
										memberUid,
										guid);
								}
								break;
							case "removed":
								final String localUserId = PrivateStorage.getString(PrivateKey.USER_UID);

								if (localUserId.equals(member.getUid())) {
									// The local user being removed sets the group's status to 128
									// by its uid.
									this.contactRepository.setStatusByUid(groupId, 128);
								}

								// A member removed by itself is recorded as USER_LEFT; a null
								// actor, or a different one, gives USER_REMOVED.
								if (null != actor && null != memberUid && actor.equals(memberUid)) {
									addGroupNotification(contactRepository.findByUid(groupId),
										DbEcsNotificationType.USER_LEFT,
										memberUid,
										guid);
								} else {
									addGroupNotification(contactRepository.findByUid(groupId),
										DbEcsNotificationType.USER_REMOVED,
										memberUid,
										guid);
								}

								break;
						}
					}
				}
			}

			// Failed members are only logged; no local rows change for them.
			if (null != response.getFailedMembers()) {
				for (final FailedMember member : response.getFailedMembers()) {
					Logger.log(GroupManagerImpl.class.getName(), member.getReason());
				}
			}
		} else {
			Logger.log(GroupManagerImpl.class.getName(), response.getError());
		}
		// Deleted whatever the result, unlike the add-group reply, which keeps its request on
		// failure.
		this.cciRequestRepository.deleteRequest(response.getRequestId());
	}

	public void onGroupRemoved(final BaseCciResponse response, final String guid) {
		final DbContact group = contactRepository.findByUid(response.getGroupUid());
		// A group not found locally is ignored.
		if (null != group) {
			contactRepository.setContactStatus(group, 128);
			addGroupNotification(group, DbEcsNotificationType.GROUP_DELETED, response.getRequestId(), guid);
		}
	}

	public void updateMembership(final String groupUid, final GroupMember member) {
		// Acts only when the member is the local user; any other member leaves the group's status
		// unchanged.
		if (PrivateStorage.getString(PrivateKey.USER_UID).equals(member.getUid())) {
			contactRepository.updateStatusByUid(groupUid, 128);
		}
	}

	public void addGroupNotification(
		final DbContact group,
		final DbEcsNotificationType messageType,
		final String userUid,
		final String guid) {
		// The group must be non-null, as its id is read first to find its conversation.
		final DbConversation conversation = this.conversationRepository.findByContactId(group.getId());
		this.baseConversationItemRepository.addNotification(group, conversation, messageType, userUid, guid);
	}
}
