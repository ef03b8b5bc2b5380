/*
 * Declares an empty interface; CsgSystemDetailsImpl supplies the injected dependencies.
 */
package com.soltavia.csg4.services.system_details

interface CsgSystemDetails
