package ch.soltelin.sense.common.distribution.applicationsInterface;

/**
 * Deprecated server services interface, where each operation may throw a checked Exception.
 */
@Deprecated
public interface ServicesModule {

	@Deprecated
	public void sendPushEvent(String user, String applID, String message, String content);

	@Deprecated
	public void addStoreFile(String user, String storeName, String fileName, boolean encrypt, 
 			boolean overwrite, byte[] image) throws Exception;

	@Deprecated
	public String[] getConnectedUserList() throws Exception;


}
