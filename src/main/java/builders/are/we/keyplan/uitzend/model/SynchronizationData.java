package builders.are.we.keyplan.uitzend.model;

/**
 * Insert, update and delete sets for one synchronization exchange; any of them may be null.
 */
public class SynchronizationData
{
	protected SynchronizationEntityCollection insert; // data to be inserted in the server database
	protected SynchronizationEntityCollectionDelete delete; // ID's of data to be deleted in server database
	protected SynchronizationEntityCollection update; // data to be updated in server database
	
	public SynchronizationEntityCollection getInsert()
	{
		return this.insert;
	}

	public SynchronizationEntityCollectionDelete getDelete()
	{
		return this.delete;
	}

	public SynchronizationEntityCollection getUpdate()
	{
		return this.update;
	}
}
