/*
 * Gson-mapped insert result that holds one Integer-to-Integer map per entity kind, under the JSON
 * keys Task, TaskTimeRegistration and TaskTaskType. A map stays null when its key is absent from
 * the JSON.
 */
package builders.are.we.keyplan.uitzend.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class SynchronizationEntityCollectionInsertResult
{
	@SerializedName("Task")
	private HashMap<Integer, Integer> mTasks;

	@SerializedName("TaskTimeRegistration")
	private HashMap<Integer, Integer> mTaskTimeRegistrations;

	@SerializedName("TaskTaskType")
	private HashMap<Integer, Integer> mTaskTaskTypes;

	public HashMap<Integer, Integer> getTasks()
	{
		return mTasks;
	}

	public HashMap<Integer, Integer> getTaskTimeRegistrations()
	{
		return mTaskTimeRegistrations;
	}

	public HashMap<Integer, Integer> getTaskTaskTypes()
	{
		return mTaskTaskTypes;
	}
}
