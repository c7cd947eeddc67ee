/*
 * Checks that a string was signed by the holder of a public key, with both the key and the
 * signature given as Base64 text. verifySignature rejects empty input, decodePublicKey turns the
 * Base64 X.509 key into a PublicKey through KeyFactory, and checkSignature decodes the signature
 * and runs java.security.Signature over the data's bytes. Algorithm names and log texts come from
 * StringDecoder. Missing algorithms are rethrown as RuntimeException, and the other handled
 * failures are logged and become false.
 */
package app.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import app.strings.StringDecoder;

public final class SignatureVerifier {
    public static final String KEY_FACTORY_ALGORITHM = StringDecoder.decode("", "");
    public static final String LOG_TAG = StringDecoder.decode("", "");
    public static final String SIGNATURE_ALGORITHM = StringDecoder.decode("", "");

    public static boolean verifySignature(String base64PublicKey, String signedData, String signature) {
        // Returns false without touching the key if any argument is null or empty, and a key spec
        // rejected by KeyFactory also ends in false through the IOException. The Boolean from
        // checkSignature is unboxed here; it is never null, because each of its paths returns true
        // or false.
        if (!TextUtils.isEmpty(signedData) && !TextUtils.isEmpty(base64PublicKey) && !TextUtils.isEmpty(signature)) {
            try {
                return checkSignature(decodePublicKey(base64PublicKey), signedData, signature);
            } catch (IOException e) {
                Log.e(LOG_TAG, StringDecoder.decode("", "") + e.getMessage());
                return false;
            }
        }
        Log.w(LOG_TAG, StringDecoder.decode("", ""));
        return false;
    }

    public static PublicKey decodePublicKey(String encodedPublicKey) throws IOException {
        try {
            // Flag 0 is Base64.DEFAULT; malformed key Base64 throws IllegalArgumentException,
            // which propagates to the caller because only the spec and algorithm exceptions are
            // caught.
            byte[] decodedKey = Base64.decode(encodedPublicKey, 0);
            return KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e2) {
            String msg = StringDecoder.decode("", "") + e2;
            Log.w(LOG_TAG, msg);
            throw new IOException(msg);
        }
    }

    public static Boolean checkSignature(PublicKey publicKey, String signedData, String signature) {
        byte[] decodedSignature;
        try {
            // Unlike the key, a bad signature encoding is caught here and yields false.
            decodedSignature = Base64.decode(signature, 0);
        } catch (IllegalArgumentException e) {
            Log.w(LOG_TAG, StringDecoder.decode("", ""));
            return false;
        }
        try {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            // getBytes uses the platform default charset, UTF-8 on Android, so the bytes checked
            // are that encoding of signedData.
            sig.update(signedData.getBytes());
            if (sig.verify(decodedSignature)) {
                return true;
            }
            Log.w(LOG_TAG, StringDecoder.decode("", ""));
            return false;
        } catch (NoSuchAlgorithmException e2) {
            throw new RuntimeException(e2);
        } catch (InvalidKeyException e3) {
            Log.e(LOG_TAG, StringDecoder.decode("", ""));
        } catch (SignatureException e4) {
            Log.e(LOG_TAG, StringDecoder.decode("", ""));
        }
        return false;
    }
}
