/*
 * Each call builds a fresh repository from the shared session; only two classes are recognised.
 */
package com.prireto.sc3.storage.repository

import com.prireto.sc3.storage.dao.DaoSession

/**
 * Builds the repositories that the storage agent does not hold itself.
 */
class RepositoryFactoryImpl(private val daoSession: DaoSession) {

    /**
     * The when yields Any; the cast to T holds because each branch returns the class it matched.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getRepository(type: Class<T>): T = when (type) {
        GroupMemberRepository::class.java -> GroupMemberRepository(daoSession.dbGroupMemberDao)
        BaseConversationItemRepository::class.java -> BaseConversationItemRepository(daoSession)
        else -> throw IllegalArgumentException("No repository of type ${type.name}")
    } as T
}
