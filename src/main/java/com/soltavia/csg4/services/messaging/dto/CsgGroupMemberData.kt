package com.soltavia.csg4.services.messaging.dto

/**
 * What a group conversation shows of a member: the nickname and the picture colour seed.
 */
class CsgGroupMemberData(val nickname: String?, val displayName: String?)
