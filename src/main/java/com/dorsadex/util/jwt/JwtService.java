/*
 * Issues and checks two kinds of token from one configured secret: HMAC-SHA512 signed tokens that
 * carry a tenant claim, and directly encrypted JWE tokens that carry an authorities claim. Callers
 * set the fields through the setters first. Each generate or verify call reads them and throws
 * IllegalArgumentException through assertNotNull when a required one is missing. Both kinds expire
 * `expiration` minutes after issue and are checked with `leeway` seconds of tolerance. The main
 * method prints a fresh Base64 AES key suited to the encrypted form.
 */
package com.dorsadex.util.jwt;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import net.minidev.json.JSONObject;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JwtService {

    private static final String AES_ALGORITHM = "AES";
    private static final Logger logger = LoggerFactory.getLogger(JwtService.class);
    private static final String JWT_CONTENT = "JWT";
    public  static final String CLAIM_TENANT_ID = "tenantId";
    public  static final String CLAIM_USER_AUTHORITIES = "userAuthorities";
    public  static final int S_TO_MS = 1000;
    /**
     * Seconds of clock skew allowed on time claims; verifyEncryptedToken narrows it to int.
     */
    public  static final int DEFAULT_LEEWAY = 60; // seconds

    private String secret;
    /**
     * Added to the issue time, so with the default 60 a token issued at 10:00 expires at 11:00.
     */
    private int expiration = 60; // minutes
    private String issuer = null;
    private TenantIdProvider tenantIdProvider;
    private long leeway = DEFAULT_LEEWAY; // seconds

    public String generateToken(String username) {
        assertNotNull(tenantIdProvider, "tenantIdProvider is required to generate JWT token");
        assertNotNull(issuer, "issuer is required to generate JWT token");

        // The tenant id is fetched from the provider at signing time, so each token records the
        // tenant current when it was made.
        return JWT.create()
                .withIssuer(issuer)
                .withIssuedAt(new DateTime().toDate())
                .withExpiresAt(new DateTime().plusMinutes(expiration).toDate())
                .withSubject(username)
                .withClaim(CLAIM_TENANT_ID, tenantIdProvider.getTenantId())
                .sign(getAlgorithm());
    }

    public String generateEncryptedToken(String username, List<String> authorities) throws JOSEException {
        assertNotNull(issuer, "issuer is required to generate JWT token");
        assertNotNull(secret, "secret is required to generate JWT token");

        // Authorities go in as a list claim, which verifyEncryptedToken hands back inside the
        // parsed claims set.
        JWTClaimsSet claimsSet = new JWTClaimsSet.Builder()
                .issuer(issuer)
                .issueTime(new DateTime().toDate())
                .expirationTime(new DateTime().plusMinutes(expiration).toDate())
                .subject(username)
                .claim(CLAIM_USER_AUTHORITIES, authorities)
                .build();

        // With dir and A128GCM the decoded secret is itself the content key and must be 16 bytes,
        // the size main generates; the JWT content type marks the payload as a claims set.
        JWEObject jweObject = new JWEObject(new JWEHeader.Builder(JWEAlgorithm.DIR, EncryptionMethod.A128GCM)
                .contentType(JWT_CONTENT)
                .build(),
                new Payload(claimsSet.toJSONObject()));

        // Encrypt with the direct key
        jweObject.encrypt(new DirectEncrypter(new Base64().decode(secret)));

        return jweObject.serialize();
    }

    /**
     * Wraps JOSEException in JwtException so callers handle one checked type; the assertNotNull
     * checks still throw IllegalArgumentException unwrapped.
     */
    public String generateEncryptedTokenBotCompatible(String username, List<String> authorities) throws JwtException {
        try {
            return generateEncryptedToken(username, authorities);
        } catch (JOSEException e) {
            throw new JwtException("Failed to generate encrypted token", e);
        }
    }

    public JWTClaimsSet verifyEncryptedToken(String token) throws ParseException, JOSEException, BadJWTException {
        assertNotNull(secret, "secret is required to decrypt JWT token");

        // Throws ParseException before any key is used if the token is not a compact JWE.
        JWEObject jweObject = JWEObject.parse(token);

        // Uses the same Base64-decoded secret as generateEncryptedToken, so both sides need an
        // identical secret setting.
        jweObject.decrypt(new DirectDecrypter(new Base64().decode(secret)));

        JSONObject jsonObject = jweObject.getPayload().toJSONObject();
        JWTClaimsSet jwtClaimsSet = JWTClaimsSet.parse(jsonObject);
        assertNotNull(jwtClaimsSet, "JWTClaimsSet can't be null");
        // The default verifier checks expiry and not-before against the current time within the
        // leeway; unlike verifyToken, no issuer is required here.
        DefaultJWTClaimsVerifier jwtClaimsVerifier = new DefaultJWTClaimsVerifier();
        jwtClaimsVerifier.setMaxClockSkew((int) leeway);
        jwtClaimsVerifier.verify(jwtClaimsSet);

        return jwtClaimsSet;
    }

    /**
     * The auth0 verifier checks signature, issuer and time claims and throws an unchecked
     * exception on failure rather than returning null.
     */
    public DecodedJWT verifyToken(String token) {
        JWTVerifier verifier = JWT.require(getAlgorithm())
                .withIssuer(issuer)
                .acceptLeeway(leeway)
                .build();

        return verifier.verify(token);
    }

    private Algorithm getAlgorithm() {
        assertNotNull(secret, "secret should not be null to generate or verify JWT token");

        // The HMAC key is the secret's raw UTF-8 bytes, not its Base64 decoding, so one secret
        // string gives different key material here than in the encrypted methods.
        return Algorithm.HMAC512(secret.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Logs the message and then throws, so a missing setting is recorded even when a caller
     * catches the exception.
     */
    private static void assertNotNull(Object argument, String message) {
        if (argument == null) {
            logger.error(message);
            throw new IllegalArgumentException(message);
        }
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setExpiration(int expiration) {
        this.expiration = expiration;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public void setTenantIdProvider(TenantIdProvider tenantIdProvider) {
        this.tenantIdProvider = tenantIdProvider;
    }

    /**
     * Applies to both verify methods.
     */
    public void setLeeway(long leewaySeconds) {
        this.leeway = leewaySeconds;
    }

    /**
     * Prints a random 128-bit AES key in Base64, the form the encrypted token methods decode from
     * the secret.
     */
    public static void main(String[] args) throws NoSuchAlgorithmException {
        KeyGenerator keyGen = KeyGenerator.getInstance(AES_ALGORITHM);
        keyGen.init(128);
        SecretKey key = keyGen.generateKey();

        System.out.println(new Base64().encodeAsString(key.getEncoded()));
    }
}
