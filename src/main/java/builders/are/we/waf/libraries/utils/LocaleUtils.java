package builders.are.we.waf.libraries.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

public class LocaleUtils
{
	/**
	 * API 24 introduced locale lists. The first entry in the list is taken as the current locale.
	 */
	public static Locale getCurrentLocale(Context context)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{

			return getLocaleN(context);
		}

		return getLocaleLegacy(context);
	}

	private static Locale getLocaleLegacy(Context context)
	{
		return context.getResources().getConfiguration().locale;
	}

	/**
	 * Get the current locale
	 *
	 * @return Current Locale
	 */
	@TargetApi(Build.VERSION_CODES.N)
	private static Locale getLocaleN(Context context)
	{
		return context.getResources().getConfiguration().getLocales().get(0);
	}

	/**
	 * Retrieve the Locale based on language code, or Default if language code is "default" or null.
	 *
	 * @param language Two char ISO 639-1 code
	 * @return Locale
	 */
	public static Locale getLocaleByLanguage(String language)
	{
		// Any other string, including an empty one, is passed to new Locale unchecked.
		return (language == null || language.equals("default"))
				? Locale.getDefault()
				: new Locale(language);
	}

	@SuppressWarnings("deprecation")
	private static void setSystemLocaleLegacy(Configuration config, Locale locale)
	{
		config.locale = locale;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private static void setSystemLocale(Configuration config, Locale locale)
	{
		config.setLocale(locale);
	}

	/**
	 * Returns a new context with the configuration applied. The caller must use the returned
	 * context for the change to take effect.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private static Context updateContextConfiguration(Context context, Configuration config, Locale locale)
	{
		// This sets the locale on the configuration object obtained from the resources, not on a
		// copy.
		setSystemLocale(config, locale);
		return context.createConfigurationContext(config);
	}

	@SuppressWarnings("deprecation")
	private static Context updateContextConfigurationLegacy(Context context, Configuration config, Locale locale)
	{
		setSystemLocaleLegacy(config, locale);
		// Before JELLY_BEAN_MR1, the given context's resources are updated in place and the same
		// context is returned.
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
		return context;
	}

	/**
	 * Set the system locale for the application based on its language
	 *
	 * @param context  Base Application context
	 * @param language Two char ISO 639-1 code
	 * @return Updated context to use for the rest of the application
	 */
	public static Context adjustLanguageToBaseContext(Context context, String language)
	{
		// The live configuration is modified by both branches rather than a copy of it.
		final Configuration config = context.getResources().getConfiguration();
		final Locale locale = getLocaleByLanguage(language);

		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
				? updateContextConfiguration(context, config, locale)
				: updateContextConfigurationLegacy(context, config, locale);
	}
}
