package com.dorsadex.util.jwt;

/**
 * Supplies the tenant id that signed tokens carry; the library's caller implements it.
 */
public interface TenantIdProvider {

    String getTenantId();
}
