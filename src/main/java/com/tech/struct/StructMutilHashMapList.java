package com.tech.struct;

/**
 * Record items gathered over several pages, with the last page's Total and Offset: the same shape
 * as one page.
 */
public class StructMutilHashMapList extends StructMutilList {
}
