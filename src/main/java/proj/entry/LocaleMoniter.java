/*
 * A single shared broadcast receiver for locale-change intents. The registered flag makes repeated
 * register or unregister calls with no matching opposite call do nothing.
 */
package proj.entry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class LocaleMoniter extends BroadcastReceiver
{
	private static LocaleMoniter instance = null;

	private boolean registered = false;

	private LocaleMoniter()
	{
	}

	public static LocaleMoniter getInstance()
	{
		if (instance == null)
		{
			instance = new LocaleMoniter();
		}
		return instance;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// The comparison's result is not used.
		action.compareTo(Intent.ACTION_LOCALE_CHANGED);
	}

	public void register(Context context)
	{
		if (!registered)
		{
			context.registerReceiver(this, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
			registered = true;
		}
	}

	public void unregister(Context context)
	{
		if (registered)
		{
			context.unregisterReceiver(this);
			registered = false;
		}
	}
}
