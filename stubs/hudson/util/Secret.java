/*
 * Stand-in for Jenkins core's hudson.util.Secret, which no registry here serves. It holds only
 * the members this plugin calls and keeps the value as it is given; the real class encrypts it.
 */
package hudson.util;

public final class Secret {

    private final String value;

    private Secret(String value) {
        this.value = value;
    }

    public static Secret fromString(String data) {
        return new Secret(data == null ? "" : data);
    }

    /** The plain value, and "" for a null secret. */
    public static String toString(Secret secret) {
        return secret == null ? "" : secret.value;
    }
}
