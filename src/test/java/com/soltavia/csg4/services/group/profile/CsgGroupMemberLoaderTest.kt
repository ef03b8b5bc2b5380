/*
 * Tests a loader of group members against an in-memory SQLite database seeded with four member
 * rows, three in group g1 and one in g2. Each test builds a CsgGroupMemberLoader over that
 * database and reads either the whole list with execute or one member with loadFirst.
 */
package com.soltavia.csg4.services.group.profile

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import com.prireto.sc3.storage.dao.DaoMaster
import com.prireto.sc3.storage.dao.DbGroupMember
import com.soltavia.csg4.services.database.CsgEmptyCursorException
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CsgGroupMemberLoaderTest {
    /**
     * JUnit makes a new instance for each test, so each test starts from its own empty database,
     * which storeMembers then fills.
     */
    private val database = SQLiteDatabase.create(null)

    @Before
    fun storeMembers() {
        DaoMaster.createAllTables(database, false)
        val dao = DaoMaster(database).newSession().dbGroupMemberDao
        dao.insert(DbGroupMember(null, "g1", "u1", "ann@x", "Ann", 4, 0))
        dao.insert(DbGroupMember(null, "g1", "u2", "bob@x", "Bob", 12, 0))
        // Cid's last-but-one value is 0, unlike the other rows, and the tests expect this row to
        // be treated as a removed member.
        dao.insert(DbGroupMember(null, "g1", "u3", "cid@x", "Cid", 0, 0))
        dao.insert(DbGroupMember(null, "g2", "u4", "dan@x", "Dan", 4, 0))
    }

    @Test
    fun currentMembersOfTheGroupOnly_managersLeftOutWithoutAdmin() {
        assertEquals(listOf("u1", "u2"), CsgGroupMemberLoader(database, "g1", null, true, null, null).execute().map { it.uid })
        // With the fourth argument false, Bob (value 12) drops out and only Ann is left.
        assertEquals(listOf("u1"), CsgGroupMemberLoader(database, "g1", null, false, null, null).execute().map { it.uid })
        assertEquals(listOf("u2"), CsgGroupMemberLoader(database, "g1", null, true, 1, 5).execute().map { it.uid })
    }

    @Test(expected = CsgEmptyCursorException::class)
    fun removedMemberIsNotFound() {
        assertEquals("Ann", CsgGroupMemberLoader(database, "g1", "u1", true, null, null).loadFirst().nickname)
        CsgGroupMemberLoader(database, "g1", "u3", true, null, null).loadFirst()
    }
}
