package ch.soltelin.sense.common.services;

/**
 * Both methods take the same clientVersion string, for example 1.1.2+62-rc2 (major 1, minor 1,
 * incremental 2, build 62, release candidate 2), or the literal latest.
 */
public interface ClientUpdateService {

    static final String SERVICE_NAME = "ClientUpdateService";

    /**
     * clientVersion contains the requested version and op-system of the client in the following format:
     * [{versionMajor}.{versionMinor}.{versionIncremental}+{build}-{release-candidate}]
     * e.g.: 1.1.2+62-rc2
     *
     * or "latest" for the latest version available.
     *
     */
    String updateApplication(String clientVersion);

    /**
     * @deprecated
     * clientVersion contains the requested version and op-system of the client in the following format:
     * [{versionMajor}.{versionMinor}.{versionIncremental}+{build}-{release-candidate}]
     * e.g.: 1.1.2+62-rc2
     *
     * or "latest" for the latest version available.
     *
     */
    @Deprecated
    String updateSolution(String clientVersion);

}
