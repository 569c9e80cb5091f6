/*
 * Gson-mapped record tying a user id to billing and secured network identifiers; the
 * SerializedName values are the JSON keys, and toString prints all three fields.
 */
package norrolio.gameconsole.core.models;

import com.google.gson.annotations.SerializedName;

public class AccountBillingDetails
{
    @SerializedName("UserID")
    public long UserId;

    @SerializedName("BillingExternalIdentifier")
    public String BillingId;
    
    @SerializedName("SecuredNetworkId")
    public String SecuredNetworkId;

    @Override
    public String toString() {
    	return String.format("AccountBillingDetails - UserId = %s, BillingId = %s, SecuredNetworkId = %s", UserId, BillingId, SecuredNetworkId);
    }
}
