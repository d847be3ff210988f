/*
 * Signs a token and plaintext: they are joined with "&", Base64-encoded without line breaks,
 * hashed with the "SHA" MessageDigest and printed as a base-32 number. API 26 and later use
 * java.util.Base64, and older devices use android.util.Base64 with NO_WRAP; both give the same
 * unwrapped text.
 */
package com.rensanor.mqtt.sdk.auth;

import android.os.Build;

import com.rensanor.mqtt.sdk.exception.PushException;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.eclipse.paho.client.mqttv3.logging.Logger;
import org.eclipse.paho.client.mqttv3.logging.LoggerFactory;

/**
 * 平台签名工具类
 */
public class PlatformSign {
    private final static Logger log = LoggerFactory.getLogger("org.eclipse.paho.client.mqttv3.internal.nls.logcat",
            PlatformSign.class.getName());

    public static String access(String accessToken, String plaintext) throws PushException {
        String s = null;
        try {
            s = accessToken + "&" + plaintext;
            byte[] encode;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                encode = Base64.getEncoder().encode(s.getBytes());
            } else {
                encode = android.util.Base64.encode(s.getBytes(), android.util.Base64.NO_WRAP);
            }

            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(encode);
            // BigInteger reads the digest as a signed number, so the text may begin with "-".
            return new BigInteger(md.digest()).toString(32);
        } catch (NoSuchAlgorithmException ex) {
            log.warning("获取加密签名失败，错误信息：{}", "[access]", ex.getMessage());
            // A missing digest algorithm is rethrown as PushException with code 99.
            throw new PushException(99,  ex.getMessage());
        }
    }
}
