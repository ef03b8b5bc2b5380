/*
 * Outcome codes exchanged with native code by ordinal; reordering changes every meaning.
 */
package com.ralsalix.jitterbuffer

enum class Result {
    WRITE_OK
    ,
    READ_OK
    ,
    BUFFERING
    ,
    FRAME_TOO_OLD
    ,
    DUPLICATE_FRAME
    ,
    MISSING_FRAME
    ,
    BUFFER_EMPTY
    ,
    ERROR
}
