package norrolio.gameconsole.core.models;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to an account operation: its code, and for a registration the login it made.
 */
public class AccountOperationResult
{
	public enum AccountCode {
		SUCCESS,
		BILLING_NOT_SUPPORTED,
		INVALID_IDENTIFIER
	}

	@SerializedName("Code")
	public AccountCode Code;

	@SerializedName("LoginResult")
	public LoginRes LoginResult;

	@Override
	public String toString() {
		return String.format("AccountOperationResult - Code = %s, LoginResult = %s", Code, LoginResult);
	}
}
