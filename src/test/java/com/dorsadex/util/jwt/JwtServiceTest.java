/*
 * Exercises JwtService's signed and encrypted token paths with JUnit. Each test builds a fresh
 * service through the helper below, generates a token, then verifies it with the same or a
 * differently configured service to check claims, signature, issuer, expiry and leeway. The main
 * test captures standard output so the printed key can be used as a secret. Tests share only the
 * constant keys and authority list, so no state carries from one test to another.
 */
package com.dorsadex.util.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.auth0.jwt.exceptions.IncorrectClaimException;
import com.auth0.jwt.exceptions.SignatureVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.BadJWTException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.Test;

class JwtServiceTest {

    /**
     * Two distinct Base64 secrets; a token made with one must fail verification under the other.
     */
    private static final String KEY = "AAECAwQFBgcICQoLDA0ODw==";
    private static final String OTHER_KEY = "Dw4NDAsKCQgHBgUEAwIBAA==";
    private static final List<String> AUTHORITIES = List.of("ROLE_USER", "ROLE_ADMIN");

    /**
     * Passes secret and issuer through unchecked, so a null can reach generateToken and trigger
     * its argument checks; the tenant provider always answers "tenant-7".
     */
    private static JwtService service(String secret, String issuer) {
        JwtService service = new JwtService();
        service.setSecret(secret);
        service.setIssuer(issuer);
        service.setTenantIdProvider(() -> "tenant-7");
        return service;
    }

    @Test
    void mainPrintsKeyThatServesAsEncryptionSecret() throws Exception {
        // System.out is swapped for a buffer and restored in finally, so a failure inside main
        // cannot leave later output going into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            JwtService.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String key = printed.toString().trim();
        // The printed key must decode to 16 bytes and then serve as a working secret for an
        // encrypted round trip.
        assertEquals(16, Base64.decodeBase64(key).length);
        JwtService service = service(key, "issuer");
        assertEquals("alice", service.verifyEncryptedToken(service.generateEncryptedToken("alice", AUTHORITIES)).getSubject());
    }

    @Test
    void signedTokenCarriesSubjectIssuerTenantAndExpiration() {
        JwtService service = service(KEY, "issuer");
        service.setExpiration(30);
        DecodedJWT jwt = service.verifyToken(service.generateToken("alice"));
        assertEquals("alice", jwt.getSubject());
        assertEquals("issuer", jwt.getIssuer());
        assertEquals("tenant-7", jwt.getClaim(JwtService.CLAIM_TENANT_ID).asString());
        long lifetime = jwt.getExpiresAt().getTime() - jwt.getIssuedAt().getTime();
        // Expiration 30 is read as minutes: 30 * 60 * 1000 = 1,800,000 ms between issued-at and
        // expires-at, with a one-second margin above that.
        assertTrue(lifetime >= 30 * 60 * 1000L && lifetime <= 30 * 60 * 1000L + 1000, "lifetime " + lifetime);
    }

    @Test
    void generateTokenRequiresProviderIssuerAndSecret() {
        JwtService noProvider = service(KEY, "issuer");
        // Clears the provider the helper installed, leaving secret and issuer valid so only the
        // missing provider can cause the failure.
        noProvider.setTenantIdProvider(null);
        assertThrows(IllegalArgumentException.class, () -> noProvider.generateToken("alice"));
        assertThrows(IllegalArgumentException.class, () -> service(KEY, null).generateToken("alice"));
        assertThrows(IllegalArgumentException.class, () -> service(null, "issuer").generateToken("alice"));
    }

    @Test
    void verifyTokenRefusesOtherSecretOtherIssuerAndExpiryBeyondLeeway() {
        String token = service(KEY, "issuer").generateToken("alice");
        assertThrows(SignatureVerificationException.class, () -> service(OTHER_KEY, "issuer").verifyToken(token));
        assertThrows(IncorrectClaimException.class, () -> service(KEY, "other").verifyToken(token));

        JwtService service = service(KEY, "issuer");
        // A negative expiration of -2 minutes yields a token that expired two minutes before it
        // was made.
        service.setExpiration(-2);
        String expired = service.generateToken("alice");
        assertThrows(TokenExpiredException.class, () -> service.verifyToken(expired));
        // With leeway 180 the same expired token now verifies, showing the leeway stretches the
        // expiry check.
        service.setLeeway(180);
        assertEquals("alice", service.verifyToken(expired).getSubject());
    }

    @Test
    void encryptedTokenCarriesSubjectIssuerAndAuthorities() throws Exception {
        JwtService service = service(KEY, "issuer");
        JWTClaimsSet claims = service.verifyEncryptedToken(service.generateEncryptedToken("alice", AUTHORITIES));
        assertEquals("alice", claims.getSubject());
        assertEquals("issuer", claims.getIssuer());
        assertEquals(AUTHORITIES, claims.getStringListClaim(JwtService.CLAIM_USER_AUTHORITIES));
    }

    @Test
    void botCompatibleTokenWrapsEncryptionFailure() {
        JwtException e = assertThrows(JwtException.class,
                () -> service("c2hvcnQ=", "issuer").generateEncryptedTokenBotCompatible("alice", AUTHORITIES));
        assertInstanceOf(JOSEException.class, e.getCause());
    }

    @Test
    void verifyEncryptedTokenRefusesExpiryBeyondLeewayAndOtherKey() throws Exception {
        JwtService service = service(KEY, "issuer");
        service.setExpiration(-2);
        String expired = service.generateEncryptedToken("alice", AUTHORITIES);
        // Encrypted-token expiry surfaces as the Nimbus BadJWTException, not the Auth0
        // TokenExpiredException seen for signed tokens.
        assertThrows(BadJWTException.class, () -> service.verifyEncryptedToken(expired));

        String token = service(KEY, "issuer").generateEncryptedToken("alice", AUTHORITIES);
        // A token encrypted under KEY cannot be decrypted with OTHER_KEY, which fails with
        // JOSEException.
        assertThrows(JOSEException.class, () -> service(OTHER_KEY, "issuer").verifyEncryptedToken(token));
    }
}
