package com.soltavia.csg4.services.private_storage

/**
 * The store of the private settings in the account's database.
 */
interface CsgPrivateStorageService
