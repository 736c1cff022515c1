/*
 * Shows short toast messages through one lazily created shared instance, whose context must be set
 * with setContext before show uses it.
 */
package com.brivarex.android.utilities;

import android.content.Context;
import android.widget.Toast;

public class NativeToast
{
	private static NativeToast instance = null;
	
	private Context context;
	
	public static NativeToast instance()
	{
		if (null == instance)
			instance = new NativeToast();
		return instance;
	}
	
	public void setContext(Context context) 
	{
		this.context = context;
	}

	public void show(String message)
	{
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
