/*
 * Settings-row model with helpers that read the last synchronized version; when that row is absent
 * they fall back to a new setting holding "0", so the version parses as 0.
 */
package builders.are.we.keyplan.uitzend.model;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import builders.are.we.keyplan.uitzend.database.contract.SettingContract;
import builders.are.we.keyplan.uitzend.model.base.BaseSetting;

public final class Setting extends BaseSetting
{
	public Setting()
	{
		super();
	}

    public Setting(Cursor cursor)
    {
        super(cursor);
    }
	
	public static Setting getLastSyncVersionSetting(Context context)
	{
		// setting id 1 holds the last synchronized version
		Setting setting = Setting.getById(context, SettingContract.ID_LAST_SYNC_VERSION);

		// The fallback is not stored; callers get an in-memory object that carries the
		// last-sync-version id.
		if (setting == null)
		{
			setting = new Setting();
			setting.setSetting("0");
			setting.setSettingId(SettingContract.ID_LAST_SYNC_VERSION);
		}

		return setting;
	}

	/**
	 * Throws NumberFormatException when the stored text is not an integer.
	 */
	public static int getLastSyncVersion(Context context)
	{
		return Integer.parseInt(getLastSyncVersionSetting(context).getSetting());
	}

	/**
	 * Runs the lookup off the main thread; only the first Context passed to execute is used.
	 */
	public static class AsyncTaskLoadLastSyncVersion extends AsyncTask<Context, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Context... params)
		{
			return getLastSyncVersion(params[0]);
		}
	}
}
