package norrolio.gameconsole.core.models;

import com.google.gson.annotations.SerializedName;

/**
 * A login's result: the session token and the user's id (-1 when the login failed).
 */
public class LoginRes
{
	@SerializedName("Token")
	public String Token;

	@SerializedName("UserId")
	public long UserId = -1;

	@Override
	public String toString() {
		return String.format("LoginRes - UserId = %d", UserId);
	}
}
