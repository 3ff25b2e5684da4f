/*
 * Task type built from a cursor, with or without a column prefix; its string form is just its
 * name.
 */
package builders.are.we.keyplan.uitzend.model;

import android.database.Cursor;

import builders.are.we.keyplan.uitzend.model.base.BaseTmTaskType;

public final class TmTaskType extends BaseTmTaskType {
    public TmTaskType(Cursor cursor) {
        super(cursor);
    }

    public TmTaskType(Cursor cursor, String prefix) {
        super(cursor, prefix);
    }

    @Override
    public String toString() {
        return getName();
    }
}
