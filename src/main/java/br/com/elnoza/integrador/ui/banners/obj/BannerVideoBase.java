/*
 * Holds the paths for a video banner (the video itself, an image preview and a video preview) and
 * a forceVideoPreview flag, all through plain getters and setters with no checks.
 */
package br.com.elnoza.integrador.ui.banners.obj;

public class BannerVideoBase
{
	/**
	 * Every path starts null until it is set.
	 */
	private String imagePreviewPath;
	private String path;
    private String videoPreviewPath;
    private boolean forceVideoPreview;

	public String getImagePreviewPath()
	{
		return(imagePreviewPath);
	}
	
	public void setImagePreviewPath(String value)
	{
		imagePreviewPath = value;
	}
	
	public String getPath()
	{
		return(path);
	}
	
	public void setPath(String value)
	{
		path = value;
	}

    public String getVideoPreviewPath()
    {
        return(videoPreviewPath);
    }

    public void setVideoPreviewPath(String value)
    {
        videoPreviewPath = value;
    }

    public boolean isForceVideoPreview()
    {
        return(forceVideoPreview);
    }

    public void setForceVideoPreview(boolean value)
    {
        forceVideoPreview = value;
    }
}
