/*
 * Holds a set of banners with a float timer and random and customized flags, exposed through plain
 * getters and setters; banners starts as an empty array rather than null.
 */
package br.com.elnoza.integrador.ui.banners.obj;

public class BannerList
{
	private float timer;
	private boolean random;
	private boolean customized;
	private Banner[] banners = new Banner[] { };
	
	public float getTimer()
	{
		return(timer);
	}
	
	public void setTimer(float value)
	{
		timer = value;
	}
	
	public boolean isRandom()
	{
		return(random);
	}
	
	public void setRandom(boolean value)
	{
		random = value;
	}
	
	public boolean isCustomized()
	{
		return(customized);
	}
	
	public void setCustomized(boolean value)
	{
		customized = value;
	}
	
	public Banner[] getBanners()
	{
		return(banners);
	}
	
	public void setBanners(Banner[] value)
	{
		banners = value;
	}
}
