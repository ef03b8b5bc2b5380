/*
 * Enumerates four named constants for the export backup module, with no attached values.
 */
package com.soltavia.csg4.modules.export_backup

enum class CsgExportBackupConstants {
    PASSWORD,
    FILE_NAME,
    EXPORT_OPTION,
    BACKUP_CONFIGURATION
}
