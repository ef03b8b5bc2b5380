package com.soltavia.csg4.services.crypto

interface CsgCryptoService
