/*
 * Entity view holder contract extended with a way to set a check mark.
 */
package builders.are.we.keyplan.uitzend.viewholder;

import builders.are.we.keyplan.uitzend.model.AbstractModel;

public interface CheckableEntityViewHolderInterface<T extends AbstractModel>
        extends EntityViewHolderInterface<T> {

    void setChecked(boolean isChecked);

}
