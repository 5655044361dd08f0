package com.zalratra.android.utility;

import com.zalratra.android.model.FamilyMember;

import java.util.Comparator;

/**
 * Orders claimants by member type, so the principal (and the "All Claimants" entry, type 0) come
 * before dependants, then by name.
 */
public class ValueComparator implements Comparator<FamilyMember> {

    @Override
    public int compare(FamilyMember a, FamilyMember b) {
        if (a.getType() != b.getType()) {
            return a.getType() < b.getType() ? -1 : 1;
        }
        String nameA = a.getName() == null ? "" : a.getName();
        String nameB = b.getName() == null ? "" : b.getName();
        return nameA.compareToIgnoreCase(nameB);
    }
}
