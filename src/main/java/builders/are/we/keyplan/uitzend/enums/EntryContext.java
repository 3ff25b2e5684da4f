/*
 * Declares three fixed entry contexts as plain constants without data.
 */
package builders.are.we.keyplan.uitzend.enums;

public enum EntryContext {
    TODAY,
    LATER,
    ASSIGN
}
