package norrolio.gameconsole.core.models;

import com.google.gson.annotations.SerializedName;

/**
 * A user known by user name and password.
 */
public class ClassicUserIdentifier extends BaseUserIdentifier
{
	@SerializedName("Username")
	public String Username;

	@SerializedName("Password")
	public String Password;

	@SerializedName("ChannelId")
	public int ChannelId;
}
