package builders.are.we.keyplan.uitzend.viewholder;

/**
 * A BaseViewHolder for use with entity types
 *
 * @param <T> the entity type this view holder is for
 */
public class EntityViewHolder<T> extends BaseViewHolder {
    protected T entity;

    /**
     * Variable containing the position of the ViewHolder
     */
    public int position;

    public T getEntity() {
        return entity;
    }

    public void setEntity(T entity) {
        this.entity = entity;
    }

    /**
     * update the EntityViewHolder (set ui components to represent the entity)
     */
    public void update() {
    }
}
