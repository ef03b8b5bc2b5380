/*
 * Memberless factory type; callers cast it to CsgHttpClientFactoryImpl before building clients.
 */
package com.soltavia.csg4.services.network

interface CsgHttpClientFactory
