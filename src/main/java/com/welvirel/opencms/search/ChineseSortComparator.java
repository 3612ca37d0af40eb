/*
 * Supplies Lucene with a comparator that orders a field's string values with a Traditional Chinese
 * collator instead of by code point.
 */
package com.welvirel.opencms.search;

import java.io.IOException;
import java.util.Locale;

import org.apache.lucene.search.FieldComparator;
import org.apache.lucene.search.FieldComparatorSource;
import org.apache.lucene.search.SortField;

/**
 * Orders the string values of a field by Chinese collation (the module's locale, zh_TW).
 */
public class ChineseSortComparator extends FieldComparatorSource {

    private static final long serialVersionUID = 1L;

    @Override
    public FieldComparator<?> newComparator(String fieldname, int numHits, int sortPos, boolean reversed)
    throws IOException {

        // Builds a throwaway locale SortField only to borrow its locale-aware comparator for this
        // field.
        return new SortField(fieldname, Locale.TRADITIONAL_CHINESE).getComparator(numHits, sortPos);
    }
}
