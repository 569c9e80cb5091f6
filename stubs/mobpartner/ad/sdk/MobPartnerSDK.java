package mobpartner.ad.sdk;

/**
 * Stand-in for the MobPartner ad SDK (not served; ad services are not rebuilt): it only keeps the
 * campaign id the console sets at start, and shows no ads.
 */
public class MobPartnerSDK {
	private static String sCampaignId;

	public static void setmCampainID(String campaignId) {
		sCampaignId = campaignId;
	}
}
