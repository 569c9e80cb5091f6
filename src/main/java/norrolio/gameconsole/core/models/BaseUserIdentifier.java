package norrolio.gameconsole.core.models;

import com.google.gson.annotations.SerializedName;

/**
 * A user of the console; UserId is the server's id for it, set by a login or registration.
 */
public class BaseUserIdentifier
{
	@SerializedName("UserId")
	public long UserId;
}
