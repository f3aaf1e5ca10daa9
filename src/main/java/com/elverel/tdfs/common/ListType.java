package com.elverel.tdfs.common;

/**
 * Whether a folder list names every folder of its type (FULL) or only some of them (PARTIAL).
 */
public enum ListType {
    FULL,
    PARTIAL
}
