package com.prireto.sc3.modules.group_profile.service

/** Posted, keyed by group uid, when a group's member list changed. */
enum class CsgGroupMemberListEvent {
    UPDATED
}
