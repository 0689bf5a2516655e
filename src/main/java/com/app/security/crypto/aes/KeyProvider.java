/*
 * A package-private key step used inside the aes package. decode hands back a clone of the
 * material, so changing the returned key array leaves the caller's array unchanged, and null
 * material throws NullPointerException.
 */
package com.app.security.crypto.aes;

/**
 * Turns the key material that AesCipher holds into the AES key.
 * <p>
 * The app's real key material is hidden on purpose and is not recovered here: this is the plainest
 * provider the caller's contract implies, with no secret of its own. It returns a copy of the given
 * bytes as the key, so the 16 placeholder bytes in AesCipher make an AES-128 key.
 */
class KeyProvider {

    private KeyProvider() {
    }

    static byte[] decode(byte[] material) throws Exception {
        return material.clone();
    }
}
