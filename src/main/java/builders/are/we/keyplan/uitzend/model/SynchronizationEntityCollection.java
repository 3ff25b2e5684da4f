/*
 * Concrete type for the insert and update collections of synchronization data; all content comes
 * from the base class.
 */
package builders.are.we.keyplan.uitzend.model;

import builders.are.we.keyplan.uitzend.model.base.BaseSynchronizationEntityCollection;

public class SynchronizationEntityCollection extends BaseSynchronizationEntityCollection
{
}
