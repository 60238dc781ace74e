package com.jalnozo.nvsi;

/**
 * Fake licence mode's key pair and response maker. It holds no key and signs nothing: both keys
 * are empty and every response and signature it makes is empty, so nothing it produces can pass
 * a licence check. Fake mode only turns on with an nvsi_fake_* string resource, and none ships.
 */
public class GoogleFake {

    /** No key is held. */
    public static final String fakePrivateKey = "";
    public static final String fakePubKey = "";

    private GoogleFake() {
    }

    /**
     * A licence server answer: the response text and its signature.
     */
    public static class GoogleResponse {
        public String response = "";
        public String signature = "";
    }

    /**
     * Makes no answer: the response and signature stay empty whatever the key, nonce, package and
     * code.
     */
    public static GoogleResponse generateFakeResponse(String privateKey, long nonce,
                                                      String packageName, int code) {
        return new GoogleResponse();
    }
}
