/*
 * Holds one bullet's stable id and whether it shows as filled.
 */
package com.soltavia.csg4.modules.applock

data class CsgBullet(var id: Long, var full: Boolean)
