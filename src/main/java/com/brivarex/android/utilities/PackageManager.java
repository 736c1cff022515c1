/*
 * Reports package name, app version, OS release and locale region and language codes from one
 * lazily created shared instance. setContext must be called before packageName or appVersion,
 * which read through that stored context.
 */
package com.brivarex.android.utilities;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

public class PackageManager 
{
	private static PackageManager instance = null;
	
	private Context context;
	
	public static PackageManager instance()
	{
		if (null == instance)
			instance = new PackageManager();
		return instance;
	}
	
	public void setContext(Context context) 
	{
		this.context = context;
	}
	
	public String packageName() 
	{
		return context.getApplicationInfo().packageName;
	}
	
	public String osVersion() 
	{
		return Build.VERSION.RELEASE;
	}
	
	public String appVersion() {
		
		String appVersion = "0.0.0.0";
		
		// If the package lookup fails, the placeholder version assigned above is returned.
		try {
			appVersion = context.getPackageManager().getPackageInfo(packageName(), 0).versionName;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {}
		
		return appVersion;
	}
	
	public String isoRegion()
	{
		String isoRegionString = Locale.getDefault().getCountry();
		// A locale with no country yields an empty string, so region falls back to the placeholder
		// code.
		if (null == isoRegionString || isoRegionString.length() <= 0)
			isoRegionString = "UN";
		return isoRegionString;
	}
	
	public String isoLanguage()
	{
		String isoLanguageString = Locale.getDefault().toString();
		// Locale strings join parts with underscores, so en_US becomes en-US.
		if (null == isoLanguageString || isoLanguageString.length() <= 0) 
			isoLanguageString = "en-UN";
		else
			isoLanguageString = isoLanguageString.replace('_', '-');
		return isoLanguageString;
	}
}
