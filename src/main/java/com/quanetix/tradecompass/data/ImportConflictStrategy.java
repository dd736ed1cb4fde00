/*
 * Chooses how imports treat existing villagers; merging is the only choice defined.
 */
package com.quanetix.tradecompass.data;

public enum ImportConflictStrategy {
    MERGE
}
