/*
 * Deprecated contract for a mobile application: init hands it the service, transport and session
 * modules, after which services are selected by name.
 */
package ch.soltelin.sense.common.distribution.applicationsInterface;

import ch.soltelin.sense.common.distribution.serverException.ServiceException;

@Deprecated
public interface ApplicationMobile {
	@Deprecated
	public void init(ServicesModule servicesModule, TransportModule transportModule, SessionModule sessionModule);
	@Deprecated
	public String getName();
	@Deprecated
	public void selectService(String serviceName) throws ServiceException;
}
