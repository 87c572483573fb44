package com.ixnelin.muse.models;

/**
 * An image reply from the CDN: the HTTP status and, for 200, the image bytes (else null).
 */
public class CdnImageResposneModel
{

	private int statusCode;
	private byte[] imageResponseBytes = null;

	public int getStatusCode()
	{
		return statusCode;
	}
	public void setStatusCode(int statusCode)
	{
		this.statusCode = statusCode;
	}
	public byte[] getImageResponseBytes()
	{
		return imageResponseBytes;
	}
	public void setImageResponseBytes(byte[] imageResponseBytes)
	{
		this.imageResponseBytes = imageResponseBytes;
	}
}
