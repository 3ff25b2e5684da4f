/*
 * Declares four filter types as plain constants without fields or behaviour.
 */
package builders.are.we.keyplan.uitzend.enums;

public enum FilterType {
    TODO,
    DEPARTMENT,
    MY_OBJECTS,
    HISTORY;
}
