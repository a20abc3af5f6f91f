/*
 * Maps image size names to constants; getImageSize does a case-sensitive lookup and throws
 * IllegalArgumentException for an unknown or null name.
 */
package com.evlazo.models.user;

public enum ImageSize
{
	SMALL("small"),
	LARGE("large"),
	MEDIUM("medium");

	private String size;

	ImageSize(String size)
	{
		this.size = size;
	}

	public String getSize()
	{
		return this.size;
	}

	public static ImageSize getImageSize(String imageSize)
	{
		for (ImageSize image : ImageSize.values())
		{
			if (image.getSize().equals(imageSize))
				return image;
		}
		throw new IllegalArgumentException("No Menu Option Found for given Position");
	}
}
