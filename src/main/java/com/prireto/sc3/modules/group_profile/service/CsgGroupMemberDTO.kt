package com.prireto.sc3.modules.group_profile.service

/** A group member as the group profile lists it. */
class CsgGroupMemberDTO(val uid: String, val alias: String, val nickname: String)
