/*
 * Declares the one accessor through which callers get the crypto core.
 */
package com.soltavia.csg4.services.crypto

import com.prireto.sc3.crypto.CryptoCore

interface CsgCryptoService {
    fun getCore(): CryptoCore
}
