package com.prireto.sc3.groups.cci.responses

/**
 * Read-only group info: a status code, the group's suid and name.
 */
class GroupInfoCciResponse(val status: Int, val groupSuid: String, val groupName: String)
