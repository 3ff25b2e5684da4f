/*
 * Concrete type for the delete collection of synchronization data; all content comes from the base
 * class.
 */
package builders.are.we.keyplan.uitzend.model;

import builders.are.we.keyplan.uitzend.model.base.BaseSynchronizationEntityCollectionDelete;

public class SynchronizationEntityCollectionDelete extends BaseSynchronizationEntityCollectionDelete
{
}
