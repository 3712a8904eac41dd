/*
 * Parcelable push event that carries a single server timestamp from PushNotificationService to a
 * business application inside a broadcast. writeToParcel stores the timestamp as one long of epoch
 * milliseconds, and CREATOR reads that long back in the same order to rebuild an equal Date. The
 * three constants build the broadcast: the action prefix plus an application ref, the extra key
 * holding this object, and the permission suffix added to the package name.
 */
package ch.soltelin.sense.android.core.push;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * push notification sent to business applications
 */
public class BusinessApplicationNotification implements Parcelable, SenseNotification {
	
	/**
	 * Appended to the app's package name to form the permission that receivers must hold to get
	 * the broadcast.
	 */
	public static final String RECEIVE_NOTIFICATIONS_PERMISSION_SUFFIX = ".permission.C2D_MESSAGE";
	
	public static final String NOTIFICATIONS_CONTENT = "ch.soltelin.sense.android.core.push.SenseNotification";

	/**
	 * The target application ref is appended, so "crm" gives the action prefix followed by "crm".
	 */
	public static final String INTENT_ACTION_PREFIX = "ch.soltelin.sense.android.core.push.notify.";
	
	private Date serverTimestamp;

	public BusinessApplicationNotification(Date serverTimestamp) {
		this.serverTimestamp = serverTimestamp;
	}
	
    @Override
    public Date getServerTimestamp() {
        return serverTimestamp;
    }
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Requires a non-null timestamp, since getTime() is called on it directly.
		dest.writeLong(serverTimestamp.getTime());
	}
	
	
	public static final Parcelable.Creator<BusinessApplicationNotification> CREATOR = new Parcelable.Creator<BusinessApplicationNotification>() {

		public BusinessApplicationNotification[] createArray(int i) {
			return new BusinessApplicationNotification[i];
		}

		public BusinessApplicationNotification readFromParcel(Parcel source) {
		    long serverTimestamp = source.readLong();
			// The single long read here must match the single long written in writeToParcel.
			return new BusinessApplicationNotification(new Date(serverTimestamp));
		}

		@Override
		public BusinessApplicationNotification[] newArray(int size) {
			return createArray(size);
		}

		@Override
		public BusinessApplicationNotification createFromParcel(
				Parcel source) {
			return readFromParcel(source);
		}
	};
	
}
