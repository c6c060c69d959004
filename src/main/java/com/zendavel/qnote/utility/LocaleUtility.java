/*
 * Maps an Android locale string such as de_DE or es_MX to the language code the note server takes,
 * falling back to en for unlisted languages.
 */
package com.zendavel.qnote.utility;

public class LocaleUtility
{
	public static String getNotestationLang(String locale)
	{
		String languageStr = "en";
		if (locale.startsWith("de"))
		{
			return "de";
		}
		if (locale.startsWith("es"))
		{
			if (locale.equals("es_MX"))
			{
				return "es-mx";
			}
			return "es";
		}
		if (locale.startsWith("fr"))
		{
			return "fr";
		}
		if (locale.startsWith("it"))
		{
			return "it";
		}
		if (locale.startsWith("ja"))
		{
			return "ja";
		}
		if (locale.startsWith("ko"))
		{
			return "ko";
		}
		if (locale.startsWith("nl"))
		{
			return "nl";
		}
		if (locale.startsWith("pt"))
		{
			return "pt";
		}
		if (locale.startsWith("ru"))
		{
			return "ru";
		}
		// Chinese other than zh_CN, e.g. zh_HK, falls back to zh-tw.
		if (locale.startsWith("zh"))
		{
			if (locale.equals("zh_TW"))
			{
				return "zh-tw";
			}
			if (locale.equals("zh_CN"))
			{
				return "zh-cn";
			}
			return "zh-tw";
		}
		return languageStr;
	}
}
