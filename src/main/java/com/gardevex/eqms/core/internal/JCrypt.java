package com.gardevex.eqms.core.internal;

import org.apache.commons.codec.digest.UnixCrypt;

/**
 * The traditional Unix crypt(3), as License hashes the hardware address with it.
 */
public class JCrypt {

    public static String crypt(String salt, String original) {
        // Salt comes first here but second in UnixCrypt.crypt, hence the swapped arguments.
        return UnixCrypt.crypt(original, salt);
    }
}
