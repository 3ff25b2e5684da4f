/*
 * Links one task to one task type; all columns and behaviour come from the base class.
 */
package builders.are.we.keyplan.uitzend.model;

import android.database.Cursor;

import builders.are.we.keyplan.uitzend.model.base.BaseTmTaskTaskType;

public final class TmTaskTaskType extends BaseTmTaskTaskType {
    public TmTaskTaskType() {
        super();
    }

    public TmTaskTaskType(Cursor cursor) {
        super(cursor);
    }
}
