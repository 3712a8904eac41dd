/*
 * Common contract for push events, exposing the server-side timestamp.
 */
package ch.soltelin.sense.android.core.push;

import java.util.Date;

public interface SenseNotification {

    public Date getServerTimestamp(); 
}
