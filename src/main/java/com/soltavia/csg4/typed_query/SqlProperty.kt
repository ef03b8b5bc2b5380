package com.soltavia.csg4.typed_query

/**
 * A column for [TypedQuery]: written qualified by its [table] when it has one.
 */
open class SqlProperty(private val table: String?, private val column: String) {

    fun columnName(): String = column

    /** `IS NOT` also holds against NULL: a null [value] keeps every row whose column has a value. */
    fun notEq(value: Any?): String = "$this IS NOT ${sqlValue(value)}"

    /** [pattern] is written as a SQL literal as given, so single quotes in it must come doubled. */
    fun like(pattern: String): String = "$this LIKE '$pattern'"

    override fun toString(): String = if (table == null) column else "$table.$column"

    private fun sqlValue(value: Any?): String = when (value) {
        null -> "NULL"
        is Number -> value.toString()
        else -> "'" + value.toString().replace("'", "''") + "'"
    }
}

/** A column the query itself defines, such as an expression given a name in the select list. */
class CustomSqlProperty(name: String) : SqlProperty(null, name)
