/*
 * Declares no members; SignallingImpl implements it, so it works only as a type.
 */
package com.soltavia.csg4.services.signalling

interface CsgSignalling {
}
