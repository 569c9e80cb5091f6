package norrolio.gameconsole.services;

import android.content.pm.PackageInfo;

/**
 * Used in order to hide the manifest's package info from the domain layer.
 */
public interface IGameConsoleInfo 
{
	/**
	 * Lets domain code ask about the build without reading the manifest itself.
	 */
	boolean isDebuggable();
	
	PackageInfo getInfo();
}
