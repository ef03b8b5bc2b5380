package com.soltavia.csg4

/** The positions of the first and the last message shown in a conversation's list. */
data class ScrollPosition(val start: Int, val end: Int)
