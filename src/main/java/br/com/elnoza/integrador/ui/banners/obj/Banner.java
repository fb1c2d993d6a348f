/*
 * Describes a banner with lists of app versions, OS API levels and device models it targets, and
 * checkBanner decides whether it may be shown on the running device. Each list is checked the same
 * way: an empty or null list accepts every device, an entry equal to the current value accepts it,
 * and an entry starting with '^' accepts any value other than the text after the caret. The banner
 * is supported only when all three lists accept.
 */
package br.com.elnoza.integrador.ui.banners.obj;

import android.content.Context;
import android.os.Build;

public class Banner extends BannerBase
{
	public static final int BANNERS_TYPE_URL	= 1;
	public static final int BANNERS_TYPE_APPS	= 2;
    public static final int BANNERS_TYPE_HOME	= 3;
    public static final int BANNERS_TYPE_INTERNO = 4;
    public static final int BANNERS_TYPE_VIDEO = 5;
    public static final int BANNERS_TYPE_MTOKEN = 7;

	/**
	 * Empty by default, so a banner whose lists are never set passes every check in checkBanner.
	 */
	private String[] versionApp = new String[] { };
	private String[] versionOS = new String[] { };
	private String[] deviceModel = new String[] { };
	
	public String[] getVersionApp()
	{
		return(versionApp);
	}
	
	public void setVersionApp(String[] value)
	{
		versionApp = value;
	}
	
	public String[] getVersionOS()
	{
		return(versionOS);
	}
	
	public void setVersionOS(String[] value)
	{
		versionOS = value;
	}

	public String[] getDeviceModel()
	{
		return(deviceModel);
	}
	
	public void setDeviceModel(String[] value)
	{
		deviceModel = value;
	}
	
	/**
	 * Returns false for a null banner, because the three flags start false and the null check
	 * skips every branch that would set them.
	 */
	public static boolean checkBanner(Context context, Banner banner)
	{
        boolean supported = true;
        boolean supportedApplet = false;
        boolean supportedOS = false;
        boolean supportedModel = false;

        // If the package lookup fails, applet stays null; no plain entry can equal null, so only
        // '^' entries can then match the app version.
        String applet = null;
        try
        {
            applet = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Model and OS are compared as strings, so an OS entry must be the bare API level as
        // produced by String.valueOf, such as "23".
        final String model = String.valueOf(Build.MODEL);
        final String os = String.valueOf(Build.VERSION.SDK_INT);

        if (banner != null)
        {
            if ((banner.getVersionApp() != null) && (banner.getVersionApp().length != 0))
            {
                // Entries are combined with OR: one accepting entry sets the flag and no later
                // entry clears it.
                for (int i = 0; i < banner.getVersionApp().length; i++)
                {
                    String version = banner.getVersionApp()[i];
                    
                    if (version.equals(applet))
                    {
                        supportedApplet = true;
                    }
                    else
                    {
	                    // A lone "^" is only compared for equality, since the caret rule needs at
	                    // least one character after it.
	                    if (version.length() > 1)
	                    {
	                    	if ((version.charAt(0) == '^') && (!version.substring(1).equals(applet)))
	                    	{
	                    		supportedApplet = true;
	                    	}
	                    }
                    }
                }
            }
            else
            {
            	supportedApplet = true;
            }
            
            if ((banner.versionOS != null) && (banner.versionOS.length != 0))
            {
                // Example: with {"^21"}, API 23 passes and API 21 fails; with {"^21", "^22"}, API
                // 21 still passes, because "^22" differs from "21".
                for (int i = 0; i < banner.versionOS.length; i++)
                {
                    String version = banner.versionOS[i];
                    
                    if (version.equals(os))
                    {
                    	supportedOS = true;
                    }
                    else
                    {
	                    if (version.length() > 1)
	                    {
	                    	if ((version.charAt(0) == '^') && (!version.substring(1).equals(os)))
	                    	{
	                    		supportedOS = true;
	                    	}
	                    }
                    }
                }
            }
            else
            {
                supportedOS = true;
            }

            if ((banner.deviceModel != null) && (banner.deviceModel.length != 0))
            {
                for (int i = 0; i < banner.deviceModel.length; i++)
                {
                    String deviceModel = banner.deviceModel[i];

                    if (deviceModel.equals(model))
                    {
                        supportedModel = true;
                    }
                    else
                    {
                        if (deviceModel.length() > 1)
                        {
                            if ((deviceModel.charAt(0) == '^') && (!deviceModel.substring(1).equals(model)))
                            {
                                supportedModel = true;
                            }
                        }
                    }
                }
            }
            else
            {
                supportedModel = true;
            }
        }

        // All three lists must accept for the banner to be shown.
        if (!supportedApplet || !supportedOS || !supportedModel)
        {
            supported = false;
        }

        return(supported);
    }
}
