package ch.soltelin.sense;

/**
 * The password of the client keystore asset (resources.bin) of an application build: the SDK
 * derives it from the package name and the version code, so a keystore is bound to one build.
 */
public class KeyStorePasswordGenerator {

    public String generate(String packageName, String versionCode) {
        // For example, package a.b with version code 7 hashes the string "a.b:7".
        return Sha256Util.sha256Hex(packageName + ":" + versionCode);
    }
}
