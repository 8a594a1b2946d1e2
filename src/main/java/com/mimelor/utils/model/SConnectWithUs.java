/*
 * Carries the title, image and url of one link as private fields that are exposed only through
 * getters.
 */
package com.mimelor.utils.model;

/**
 * One link of the CONNECT_WITH_US configuration.
 */
public class SConnectWithUs
{
	private String title;
	private String image;
	private String url;

	public String getTitle()
	{
		return title;
	}

	public String getImage()
	{
		return image;
	}

	public String getUrl()
	{
		return url;
	}
}
