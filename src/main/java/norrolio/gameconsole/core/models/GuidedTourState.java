/*
 * Holds two flags recording whether the welcome tour and the award tour were shown; both start
 * false, GuidedTourStateRepoImpl persists them and GuidedTourManagerImpl reads and sets them.
 */
package norrolio.gameconsole.core.models;

public class GuidedTourState 
{

	private boolean mWasWelcomeTourDisplayed;
	private boolean mWasAwardTourDisplayed;

	public void setWelcomeTourDisplayed( boolean wasWelcomeTourDisplayed )
	{
		this.mWasWelcomeTourDisplayed = wasWelcomeTourDisplayed;
	}
	public boolean isWelcomeTourDisplayed()
	{
		return mWasWelcomeTourDisplayed;
	}

	public void setAwardTourDisplayed(boolean wasAwardTourDisplayed)
	{
		this.mWasAwardTourDisplayed = wasAwardTourDisplayed;
	}
	public boolean isAwardTourDisplayed()
	{
		return mWasAwardTourDisplayed;
	}	
}
