/*
 * Holds one notification deployment as read from JSON by Gson: a version number and a dictionary
 * keyed by segment name, where each list holds a title at index 0 and a message at index 1.
 */
package norrolio.common.notifications.provider;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NotificationData {

	private static final String NULL_DICTIONARY_MESSAGE = "Cannot create message with null dictionary";
	
	/**
	 * The handler stores a segment's ordinal as the last notified segment, so reordering these
	 * constants changes what stored values mean.
	 */
	public enum Segment {
		ACTIVE_PAYING,
		NOT_ACTIVE_PAYING,
		NON_PAYING,
		NO_ACTIVATION
	}

	@SerializedName("segmentDictionary")
	private HashMap<String, ArrayList<String>> mDictionary = null;
	
	@SerializedName("version")
	private int mNotificationVersion = 0;

	
	interface PublicSerializedNames {
		public static final String VERSION = "version";
	}
	
	/**
	 * Leaves the dictionary null and the version 0 until Gson fills the fields.
	 */
	public NotificationData(){}
	
	public NotificationData(int version, Map<String, ArrayList<String>> segmentMessageDictionary){
		if(segmentMessageDictionary == null)
			throw new IllegalArgumentException(NULL_DICTIONARY_MESSAGE);
		// The map must actually be a HashMap, because it is cast rather than copied.
		mDictionary = (HashMap<String, ArrayList<String>>) segmentMessageDictionary;
		mNotificationVersion = version;
	}
	
	public String getSegmentMessage(Segment segment){
		ArrayList<String> segmentText = mDictionary.get(segment.name());
		// A segment's list needs at least two entries for the message to be read.
		return segmentText!= null ? segmentText.get(1) : null;
	}

	public String getSegmentTitle(Segment segment){
		ArrayList<String> segmentText = mDictionary.get(segment.name());
		return segmentText!= null ? segmentText.get(0) : null;
	}

	public int getVersion() {
		return mNotificationVersion;
	}

}
