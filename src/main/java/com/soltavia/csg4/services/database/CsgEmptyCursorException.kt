package com.soltavia.csg4.services.database

/**
 * Thrown when a query that should find a row finds none.
 */
class CsgEmptyCursorException : RuntimeException("The query found no rows")
