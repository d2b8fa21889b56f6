package com.melrivex.common.advanced.document.pdfconverter.windows;

import java.util.Date;

/**
 * A running process: its id, image file, owner and start time.
 */
public class ProcessInfo
{
	private int id;
	private String imageFileName;
	private String programName;
	private String userName;
	private Date startTime;

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getImageFileName()
	{
		return imageFileName;
	}

	/**
	 * Also sets the program name: the file name after the last path separator, so
	 * "\Device\HarddiskVolume2\Program Files\Microsoft Office\WINWORD.EXE" gives "WINWORD.EXE".
	 */
	public void setImageFileName(String imageFileName)
	{
		this.imageFileName = imageFileName;
		if (imageFileName == null)
		{
			this.programName = null;
		}
		else
		{
			// Takes whichever separator comes last. With none, index is -1 and the whole string is
			// the program name; a trailing separator gives an empty one.
			int index = Math.max(imageFileName.lastIndexOf('\\'), imageFileName.lastIndexOf('/'));
			this.programName = imageFileName.substring(index + 1);
		}
	}

	public String getProgramName()
	{
		return programName;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public Date getStartTime()
	{
		return startTime;
	}

	public void setStartTime(Date startTime)
	{
		this.startTime = startTime;
	}

	/**
	 * 0 when the start time is unknown.
	 */
	public long getStartTimeMillis()
	{
		return (startTime == null) ? 0 : startTime.getTime();
	}
}
