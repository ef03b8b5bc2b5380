/*
 * Builds and runs the paged, filtered SQL query behind the contact list and turns each row into a
 * CsgContactItem. build() joins contacts with their profile card and picture, computes a display
 * name, excludes the support contact and sometimes the user's own contact, then applies the name
 * filter, case-insensitive ordering, offset and limit. execute() lets the base loader run that
 * query and map() each row, then moves enabled contacts ahead of the rest and marks where each
 * group starts. The injected archiver and support repository are only read while the query is
 * built.
 */
package com.soltavia.csg4.services.contact

import com.prireto.sc3.logging.Logger

import com.soltavia.csg4.modules.contacts.CsgContactItem
import com.soltavia.csg4.services.archiver.Archiver
import com.soltavia.csg4.services.database.CsgAbstractLoader
import com.soltavia.csg4.services.support.CsgSupportContactRepository
import com.soltavia.csg4.typed_query.CustomSqlProperty
import com.soltavia.csg4.typed_query.TypedQuery
import com.soltavia.csg4.utils.CsgSqlUtils
import com.prireto.sc3.contacts.ContactsAgent
import com.prireto.sc3.storage.dao.DbContact
import com.prireto.sc3.storage.dao.DbContactProfileCard
import com.prireto.sc3.storage.dao.DbContactProfilePicture
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * A null limit or offset adds no LIMIT or OFFSET clause, and an empty filterString adds no name
 * condition.
 */
internal class CsgContactLoader(
        database: SQLiteDatabase,
        val limit: Int?,
        val offset: Int?,
        val filterString: String) : CsgAbstractLoader<CsgContactItem>(database), KoinComponent {

    /**
     * Refers to the "name" alias produced by the CASE expression in build(), so map(), the filter
     * and the ordering all depend on that alias keeping this spelling.
     */
    val nameProperty = CustomSqlProperty("name")
    private val archiver: Archiver by inject()
    private val supportContactRepository: CsgSupportContactRepository by inject()

    override fun map(cursor: Cursor): CsgContactItem {
        // The values read with !! must be non-null in every row or mapping throws a
        // NullPointerException; direction falls back to an empty string, and the picture fields
        // may stay null.
        val status = CsgSqlUtils.getInt(cursor, DbContact._contactStatus.columnName())!!
        val id = CsgSqlUtils.getLong(cursor, DbContact._id.columnName())!!
        val uid = CsgSqlUtils.getString(cursor, DbContact._uid.columnName())!!
        val name = CsgSqlUtils.getString(cursor, nameProperty.columnName())!!
        val initialAlias = CsgSqlUtils.getString(cursor, DbContactProfileCard._initialAlias.columnName())!!
        val direction = CsgSqlUtils.getString(cursor, DbContact._contactDirection.columnName()).orEmpty()
        val profileImageKeyMaterial = CsgSqlUtils.getBlob(cursor, DbContactProfilePicture._profileImageKeyMaterial.columnName())
        val profileImageUri = CsgSqlUtils.getString(cursor, DbContactProfilePicture._profileImageUri.columnName())
        // Each flag is a bit test on status, so with status = 256 isFlagged is true, isNormal is
        // true because bit 128 is clear, and isEnabled depends only on the LISTED bit.
        val isFlagged = (status and (ContactsAgent.PINNED or 256)) != 0
        val isNormal = (status and 128) == 0
        val isEnabled = (status and ContactsAgent.LISTED) != 0

        return CsgContactItem(id, initialAlias, uid, name, profileImageUri, direction, profileImageKeyMaterial, isFlagged, isNormal, isEnabled)
    }

    override fun build(): String {
        return TypedQuery {
            select(DbContact._id, DbContact._uid, DbContact._contactStatus, DbContactProfilePicture._profileImageUri, DbContactProfilePicture._profileImageKeyMaterial, DbContactProfileCard._initialAlias, DbContact._contactDirection)

            CsgSqlUtils.run {
                // Picks the first usable name. For example, an empty nickname with first_name
                // "Ana" and last_name "Lee" gives "Ana Lee", and a contact with none of these
                // fields gives ''.
                selectRaw("""
                case
                    when DB_CONTACT_PROFILE_CARD.nickname is not null and DB_CONTACT_PROFILE_CARD.nickname != '' 
                        then DB_CONTACT_PROFILE_CARD.nickname
                    
                    when DB_CONTACT_PROFILE_CARD.first_name is not null and DB_CONTACT_PROFILE_CARD.first_name != '' 
                        and DB_CONTACT_PROFILE_CARD.last_name is not null and DB_CONTACT_PROFILE_CARD.last_name != ''
                        then DB_CONTACT_PROFILE_CARD.first_name || ' ' || DB_CONTACT_PROFILE_CARD.last_name
                    
                    when DB_CONTACT_PROFILE_CARD.first_name is not null and DB_CONTACT_PROFILE_CARD.first_name != '' 
                        then DB_CONTACT_PROFILE_CARD.first_name
                    
                    when DB_CONTACT_PROFILE_CARD.last_alias is not null then DB_CONTACT_PROFILE_CARD.last_alias
                    
                    else ''
                END name
                """)
            }

            from(DbContact::class)

            join(DbContactProfileCard::class).on = DbContact._profileCardId

            join(DbContactProfilePicture::class).on = DbContact._profilePictureId

            where(condition(DbContact._id.notEq(supportContactRepository.getSupportContact()?.id)))

            // The own contact is filtered out only when the archiver reports having one and not
            // including it.
            if (archiver.hasOwnContact() && !archiver.includesOwnContact()) {
                where(condition(DbContact._id.notEq(archiver.ownContactId())))
            }

            // Match names starting with the filter or containing a word that starts with it
            if (filterString.isNotEmpty()) {
                // The filter is spliced into a SQL string literal, so each single quote is
                // doubled: O'Neil becomes O''Neil.
                val quotedFilter = filterString.replace("'", "''")
                val nameCondition = condition(nameProperty.like("$quotedFilter%"))
                nameCondition.or(nameProperty.like("% $quotedFilter%"))
                where(nameCondition)
            }

            // Ordering happens in SQL before offset and limit, so successive pages follow one name
            // order.
            val nameOrder = order(nameProperty)
            nameOrder.collateNoCase()
            nameOrder.ascending()

            offset?.let {
                offset(it)
            }

            limit?.let {
                limit(it)
            }
        }.toString()
    }

    override fun execute(): List<CsgContactItem> {
        val result = super.execute() as MutableList<CsgContactItem>
        // Enabled contacts first, then mark where each group starts
        result.sortWith(Comparator { o1, o2 ->
            when {
                // sortWith is stable, so the name order from the query is kept inside the enabled
                // and the disabled group.
                o1.isEnabled && o2.isEnabled == false -> -1
                o1.isEnabled == o2.isEnabled -> 0
                else -> 1
            }
        })

        val firstEnabled = result.firstOrNull { it.isEnabled }
        firstEnabled?.run {
            // isFirstDisabled is set only when at least one enabled item exists, so a list of only
            // disabled contacts gets no marker at all.
            isFirstEnabled = true

            val firstDisabled = result.firstOrNull { !it.isEnabled }
            firstDisabled?.run {
                isFirstDisabled = true
            }
        }

        return result
    }
}
