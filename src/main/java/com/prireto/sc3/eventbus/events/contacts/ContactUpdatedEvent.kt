package com.prireto.sc3.eventbus.events.contacts

import com.prireto.sc3.storage.dao.DbContact

/**
 * Posted on the EventBus when a contact has been saved with changes.
 */
class ContactUpdatedEvent(val contact: DbContact)
