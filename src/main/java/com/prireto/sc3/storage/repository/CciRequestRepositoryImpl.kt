package com.prireto.sc3.storage.repository

import com.google.gson.Gson
import com.prireto.sc3.groups.cci.requests.AddGroupCciRequest
import com.prireto.sc3.groups.cci.requests.CciRequest
import com.prireto.sc3.groups.cci.requests.EditMembersCciRequest
import com.prireto.sc3.storage.dao.DbEcsRequest
import com.prireto.sc3.storage.dao.DbEcsRequestDao
import de.greenrobot.dao.query.Query

/**
 * Keeps each request under its request id (the row's guid) with the JSON of the members it names,
 * so the answer can be matched to the members asked for.
 */
class CciRequestRepositoryImpl(private val dao: DbEcsRequestDao) : CciRequestRepository {

    @JvmField
    val gson = Gson()

    private var guidQuery: Query<DbEcsRequest>? = null

    @Synchronized
    override fun save(request: CciRequest) {
        val members = when (request) {
            is AddGroupCciRequest -> request.members
            is EditMembersCciRequest -> request.members
            else -> null
        }
        dao.insert(DbEcsRequest(null, request.requestId, members?.let { gson.toJson(it) }))
    }

    /** The request with the guid set as parameter 0; use it through forCurrentThread(). */
    @Synchronized
    fun getRequestByGuidQuery(): Query<DbEcsRequest> =
        guidQuery ?: dao.queryBuilder().where(DbEcsRequestDao.Properties.Guid.eq("")).build().also { guidQuery = it }

    @Synchronized
    override fun deleteRequest(requestId: String) {
        getRequestByGuidQuery().forCurrentThread().apply { setParameter(0, requestId) }.unique()?.let { dao.delete(it) }
    }
}
