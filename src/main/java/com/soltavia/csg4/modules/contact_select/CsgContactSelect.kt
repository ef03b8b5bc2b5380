/*
 * Extends the contact model with a mutable flag marking it as selected.
 */
package com.soltavia.csg4.modules.contact_select

import com.soltavia.csg4.services.contact.CsgContact

class CsgContactSelect : CsgContact() {
    var selected = false
}
