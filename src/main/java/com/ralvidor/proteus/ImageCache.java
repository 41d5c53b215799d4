/*
 * Shares loaded images by resource path with reference counting. acquire loads an image on its
 * first request and counts each call, and release drops the entry when the count reaches zero.
 */
package com.ralvidor.proteus;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public class ImageCache
{
	private int refCount;

	private Image image;

	private static Hashtable cache = new Hashtable();

	private ImageCache(Image image)
	{
		this.image = image;
	}

	public static final void clear()
	{
		cache = new Hashtable();
	}

	public static final Image acquire(String path)
	{
		ImageCache imageCache = (ImageCache)cache.get(path);

		if (imageCache == null)
		{
			Image image;

			try
			{
				image = Image.createImage(path);
			}
			catch (IOException e)
			{
				// A failed load is still cached and counted, so acquire keeps returning null for
				// that path until it is released.
				image = null;
			}

			imageCache = new ImageCache(image);

			cache.put(path, imageCache);
		}

		imageCache.refCount++;

		return imageCache.image;
	}

	public static final void release(String key)
	{
		ImageCache imageCache = (ImageCache)cache.get(key);

		if (imageCache != null)
		{
			if (--imageCache.refCount <= 0)
			{
				cache.remove(key);
			}
		}
	}
}
