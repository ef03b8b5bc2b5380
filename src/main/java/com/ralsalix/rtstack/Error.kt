/*
 * Three timeout failures: connecting, and server or client pings.
 */
package com.ralsalix.rtstack

enum class Error {
    CONNECT_TIMEOUT
    ,
    SERVER_PING_TIMEOUT
    ,
    CLIENT_PING_TIMEOUT
}
