package com.soltavia.csg4.typed_query

import kotlin.reflect.KClass

/**
 * Builds a SELECT from the calls [build] makes on it; [toString] gives the SQL. Tables are named by
 * their greenDAO entity classes, whose DAO holds the table name.
 */
class TypedQuery(build: TypedQuery.() -> Unit) {

    class Join(val table: String) {
        /** The column of the other side that holds this table's `_id`. */
        var on: SqlProperty? = null
    }

    /** Conditions joined with OR; a query's conditions are joined with AND. */
    class Condition(private var sql: String) {
        fun or(other: String) {
            sql = "$sql OR $other"
        }

        override fun toString() = "($sql)"
    }

    class Order(private val property: SqlProperty) {
        private var collate = ""
        private var direction = ""

        fun collateNoCase() {
            collate = " COLLATE NOCASE"
        }

        fun ascending() {
            direction = " ASC"
        }

        override fun toString() = "$property$collate$direction"
    }

    private val columns = mutableListOf<String>()
    private var from = ""
    private val joins = mutableListOf<Join>()
    private val conditions = mutableListOf<Condition>()
    private val orders = mutableListOf<Order>()
    private var limit: Int? = null
    private var offset: Int? = null

    init {
        build()
    }

    fun select(vararg properties: SqlProperty) {
        properties.forEach { columns.add(it.toString()) }
    }

    fun selectRaw(sql: String) {
        columns.add(sql.trim())
    }

    fun from(entity: KClass<*>) {
        from = tableOf(entity)
    }

    /** A LEFT JOIN, so rows of the first table stay when the joined row is missing. */
    fun join(entity: KClass<*>): Join = Join(tableOf(entity)).also { joins.add(it) }

    fun condition(sql: String) = Condition(sql)

    fun where(condition: Condition) {
        conditions.add(condition)
    }

    fun order(property: SqlProperty): Order = Order(property).also { orders.add(it) }

    fun limit(limit: Int) {
        this.limit = limit
    }

    fun offset(offset: Int) {
        this.offset = offset
    }

    override fun toString(): String = buildString {
        append("SELECT ").append(columns.joinToString(", ")).append(" FROM ").append(from)
        joins.forEach { append(" LEFT JOIN ${it.table} ON ${it.table}._id = ${it.on}") }
        if (conditions.isNotEmpty()) append(" WHERE ").append(conditions.joinToString(" AND "))
        if (orders.isNotEmpty()) append(" ORDER BY ").append(orders.joinToString(", "))
        // SQLite takes OFFSET only after a LIMIT; -1 is no limit.
        if (limit != null || offset != null) append(" LIMIT ${limit ?: -1}")
        offset?.let { append(" OFFSET $it") }
    }

    private fun tableOf(entity: KClass<*>): String =
        Class.forName(entity.java.name + "Dao").getField("TABLENAME").get(null) as String
}
