/*
 * Writable form of the synchronization payload: its setters fill the inherited insert, delete and
 * update collections, which the base class exposes only through getters.
 */
package builders.are.we.keyplan.uitzend.model;

public class SynchronizationDataRequest extends SynchronizationData
{
	public SynchronizationDataRequest()
	{
	}
	
	public void setInsert(SynchronizationEntityCollection data)
	{
		this.insert = data;
	}
	
	public void setDelete(SynchronizationEntityCollectionDelete data)
	{
		this.delete = data;
	}

	public void setUpdate(SynchronizationEntityCollection data)
	{
		this.update = data;
	}
}
