package norrolio.gameconsole.services;

import norrolio.gameconsole.core.models.Application;

/**
 * How far a game's download is: progress in percent (-1 when it failed) of totalSize bytes.
 */
public class AppManagerProgressEventArgs
{
	private final Application mApp;
	private final int mProgress;
	private final float mTotalSize;

	public AppManagerProgressEventArgs(Application app, int progress, float totalSize)
	{
		mApp = app;
		mProgress = progress;
		mTotalSize = totalSize;
	}

	public Application getApp()
	{
		return mApp;
	}

	public int getProgress()
	{
		return mProgress;
	}

	public float getTotalSize()
	{
		return mTotalSize;
	}
}
