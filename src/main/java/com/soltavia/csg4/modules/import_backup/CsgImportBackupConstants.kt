/*
 * Enumerates three named constants for the import backup module, with no attached values.
 */
package com.soltavia.csg4.modules.import_backup

enum class CsgImportBackupConstants {
    FILE,
    BACKUP_CONFIGURATION,
    PASSWORD,
}
