// Stand-in for the 360fly camera device: its HTTP digest authentication (RFC 2617, MD5).
package com.syvolin.standin.camera;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks the Authorization header of a request against user admin and the camera's Wi-Fi password,
 * and builds the WWW-Authenticate challenge. The challenge offers qop=auth; an answer without qop
 * (the RFC 2069 form a client sends preemptively) is accepted too. A correct answer on a nonce
 * this camera did not issue gets a challenge with stale=true, so the client retries on a fresh
 * nonce without asking for the password again.
 */
final class DigestAuth {
    static final String REALM = "Pinecone Secure";
    static final String USER = "admin";
    private static final Pattern PARAM = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,]*))");

    private final SecureRandom random = new SecureRandom();
    private final String opaque = hex(randomBytes(8));
    /** The nonces handed out, the latest 256 kept. */
    private final Set<String> nonces = Collections.newSetFromMap(new LinkedHashMap<String, Boolean>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
            return size() > 256;
        }
    });

    enum Result { OK, STALE, DENIED }

    /** Checks the header of a request made with method on uri (path and query as sent). */
    synchronized Result check(String header, String method, String uri, String password) {
        if (header == null || !header.regionMatches(true, 0, "Digest ", 0, 7)) {
            return Result.DENIED;
        }
        Map<String, String> p = params(header.substring(7));
        String nonce = p.get("nonce");
        String response = p.get("response");
        String digestUri = p.get("uri");
        String qop = p.get("qop");
        String algorithm = p.get("algorithm");
        if (!USER.equals(p.get("username")) || !REALM.equals(p.get("realm")) || nonce == null
                || response == null || digestUri == null
                || (algorithm != null && !algorithm.equalsIgnoreCase("MD5"))
                || !(digestUri.equals(uri) || digestUri.endsWith(uri))) {
            return Result.DENIED;
        }
        String ha1 = md5(USER + ":" + REALM + ":" + password);
        String ha2 = md5(method + ":" + digestUri);
        String expected;
        if (qop == null) {
            expected = md5(ha1 + ":" + nonce + ":" + ha2);
        } else if (qop.equals("auth") && p.get("nc") != null && p.get("cnonce") != null) {
            expected = md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2);
        } else {
            return Result.DENIED;
        }
        if (!expected.equalsIgnoreCase(response)) {
            return Result.DENIED;
        }
        return nonces.contains(nonce) ? Result.OK : Result.STALE;
    }

    /** A new challenge for the WWW-Authenticate header. */
    synchronized String challenge(boolean stale) {
        String nonce = hex(randomBytes(16));
        nonces.add(nonce);
        return "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + nonce + "\", opaque=\""
                + opaque + "\", algorithm=MD5" + (stale ? ", stale=true" : "");
    }

    /** Splits name=value and name="quoted, value" pairs separated by commas. */
    private static Map<String, String> params(String s) {
        Map<String, String> map = new HashMap<>();
        Matcher m = PARAM.matcher(s);
        while (m.find()) {
            map.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3).trim());
        }
        return map;
    }

    private byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b & 0xff));
        }
        return out.toString();
    }
}
