package norrolio.gameconsole.core.models;

import com.google.gson.annotations.SerializedName;

/**
 * A user known by the subscriber id of the SIM, on a sales channel.
 */
public class NetworkUserIdentifier extends BaseUserIdentifier
{
	@SerializedName("ChannelId")
	public int ChannelId;

	@SerializedName("SusbriberId")
	public String SusbriberId;
}
