/*
 * Orders DbPbxExtension objects by their numbers, delegating to the number's own compareTo.
 */
package com.prireto.sc3.comparators;

import com.prireto.sc3.storage.dao.DbPbxExtension;

import java.util.Comparator;

public class PbxExtensionComparator implements Comparator {

    @Override
    public int compare(final Object o1, final Object o2) {
        // As a raw Comparator it takes plain Objects; anything that is not a DbPbxExtension fails
        // these casts.
        final DbPbxExtension firstExtension = (DbPbxExtension) o1;
        final DbPbxExtension secondExtension = (DbPbxExtension) o2;
        return firstExtension.getNumber().compareTo(secondExtension.getNumber());
    }
}
