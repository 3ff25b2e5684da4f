/*
 * Declares three sub-filter scopes as plain constants with no extra behaviour.
 */
package builders.are.we.keyplan.uitzend.enums;

public enum SubFilterType {
    ALL,
    USER_DEPARTMENTS,
    USER;
}
