/*
 * An empty interface that UserApiImpl implements, with no members.
 */
package com.soltavia.csg4.services.user_api

interface CsgUserApi {
}
