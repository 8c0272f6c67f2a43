/*
 * Thin entry point the console uses to manage ShaWeR users. Each instance method forwards
 * unchanged to one AuthService built here with the wall clock. It adds no checks of its own, so
 * every rule, exception and message comes from that service.
 */
package com.telrovio.shawer.runtime;

import java.sql.SQLException;
import java.util.List;

/**
 * Facade for the BroadSQL console to administer the ShaWeR CDF, {@code SHAWER USER ...}.
 *
 * <p>Every call goes to {@link AuthService}, so the policy, enrolment, confirmation and
 * recovery-code rules are applied one way.
 */
public final class AuthAdmin {

    private final AuthService service;

    public AuthAdmin(CredentialStore store, ShawerSettings settings) {
        // Each facade builds its own service, and with it its own client throttle. Only the
        // administration calls are reachable through here; login never is.
        this.service = new AuthService(store, settings, System::currentTimeMillis);
    }

    public void createUser(String name, String password, boolean admin) throws SQLException {
        service.createUser(name, password, admin);
    }

    public void changePassword(String name, String password) throws SQLException {
        service.changePassword(name, password);
    }

    public void removeUser(String name) throws SQLException {
        service.removeUser(name);
    }

    public void unlock(String name) throws SQLException {
        service.unlock(name);
    }

    /** Start two-factor enrolment: returns the secret the authenticator application needs. */
    public String beginTotp(String name) throws SQLException {
        return service.beginTotp(name);
    }

    /** Confirm enrolment with a code and return the one-time recovery codes. */
    public List<String> confirmTotp(String name, String code) throws SQLException {
        return service.confirmTotp(name, code);
    }

    public void resetTotp(String name) throws SQLException {
        service.resetTotp(name);
    }

    /** The URI an authenticator application can turn into a QR code for the secret. */
    public static String provisioningUri(String user, String secret) {
        // Static because it needs no store. It only formats a secret such as the one beginTotp
        // returned.
        return Totp.provisioningUri(user, secret);
    }
}
