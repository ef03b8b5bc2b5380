/*
 * Marker type shared by this package's intent builders.
 */
package com.soltavia.csg4.modules.base.intents

interface CsgIntentBuilder
