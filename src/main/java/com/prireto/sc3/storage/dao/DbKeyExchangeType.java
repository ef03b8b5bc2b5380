package com.prireto.sc3.storage.dao;

/**
 * The kind of key exchange item, stored by ordinal.
 */
public enum DbKeyExchangeType {
    KEY_UP,
    KEY_DOWN
}
