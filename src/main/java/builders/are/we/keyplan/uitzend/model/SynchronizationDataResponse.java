package builders.are.we.keyplan.uitzend.model;

public class SynchronizationDataResponse extends SynchronizationData
{
	/**
	 * Stored after syncing so that the next request starts from this version.
	 */
	protected int version; // new server version after all inserts/updates/deletes have been completed
	protected String timezone; // timezone of the server
	
	public SynchronizationDataResponse()
	{
	}
	
	public int getVersion()
	{
		return this.version;
	}
	
	public String getTimezone()
	{
		return this.timezone;
	}
}
