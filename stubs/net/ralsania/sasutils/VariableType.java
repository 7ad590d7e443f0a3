/*
 * Stand-in for the sasutils SAS writer library, which cannot be had here: the small working
 * replacement that the exporters write through.
 */
package net.ralsania.sasutils;

/**
 * The type of a SAS variable.
 */
public enum VariableType {
    /** 8-byte numbers. */
    NUMERIC,
    /** fixed-width text. */
    CHARACTER
}
