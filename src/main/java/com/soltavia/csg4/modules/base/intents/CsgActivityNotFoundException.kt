/*
 * Signals that no activity is left to open a file.
 */
package com.soltavia.csg4.modules.base.intents

import android.content.ActivityNotFoundException

class CsgActivityNotFoundException : ActivityNotFoundException()
