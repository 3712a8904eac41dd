package ch.soltelin.sense;

import android.content.Context;

import ch.soltelin.sense.android.core.service.Sense;

import java.security.interfaces.RSAPublicKey;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * @exclude
 * 
 */
public abstract class LicenseValidator {

    private static final Logger log = Sense.getLogger();

    /**
     * The application license public key.
     */
    private static final byte[] publicKeyBytes = new byte[] { /* DER-encoded RSA public key */ };

    /**
     * Validate license file content
     * @param context the application context
     * @param licenseString the license from the configuration
     * @return true if the license matches the application package
     */
    public static boolean isLicenseValid(Context context, String licenseString) {
        // If the license information is present
        if (StringUtils.isNotEmpty(licenseString)) {
            // Fall to rsa+Base64 mode
            RSAPublicKey pubKey = (RSAPublicKey) RsaUtil.parsePublicKey(publicKeyBytes);

            // this is RSA encrypted in base64
            byte[] encryptedByte = null;

            // Decrypt the string
            try {
                // Applying the public-key operation recovers content made with the private key, so
                // only the matching key holder can produce a valid license. The Base64 text is
                // decoded first.
                encryptedByte = RsaUtil.rsaEncrypt(Base64Codec.decode(licenseString), pubKey);

                // convert it to string
                String jsonString = new String(encryptedByte);
                JSONObject licenseJson = new JSONObject(jsonString);

                if (licenseJson != null) {
                    // getString throws JSONException when the field is missing, which yields
                    // false.
                    String licenseApplicationId = licenseJson.getString("androidIdentifier");

                    // Compare it to application package name
                    if (context.getPackageName().equals(licenseApplicationId)) {
                        return true;

                    } else if (licenseApplicationId.endsWith("*") && context.getPackageName().startsWith(licenseApplicationId.substring(0, licenseApplicationId.lastIndexOf("*")))) {
                        return true;

                    } else {
                        return false;
                    }

                }
            } catch (JSONException e) {
                // Do Nothing, it will return false
            }

        }

        // If license information was not there or parsing fails, return false
        return false;
    }
}
