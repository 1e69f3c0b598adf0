/*
 * Stand-in for the optional security module's context (a sign-in service that this library does
 * not rebuild): holds the current thread's Authentication, null while nobody is signed in.
 */
package io.github.tordavia.security.context;

import io.github.tordavia.security.principal.Authentication;

public final class SecurityContextHolder {

    private static final ThreadLocal<Authentication> AUTHENTICATION = new ThreadLocal<>();

    private SecurityContextHolder() {
    }

    public static Authentication getAuthentication() {
        return AUTHENTICATION.get();
    }

    public static void setAuthentication(Authentication authentication) {
        AUTHENTICATION.set(authentication);
    }
}
