package com.soltavia.csg4.services.messaging.dto

/**
 * What a group conversation shows of a member.
 */
class CsgGroupMemberData(val displayName: String?)
