/*
 * Package-private contract for holders that bind one entity and refresh.
 */
package builders.are.we.keyplan.uitzend.viewholder;

import builders.are.we.keyplan.uitzend.model.AbstractModel;

interface EntityViewHolderInterface<T extends AbstractModel> {

    T getEntity();

    void setEntity(T entity);

    void update();
}
