/*
 * Makes a random identifier: a UUID's 32 hexadecimal digits with the hyphens removed.
 */
package io.moderne.cli;

import java.util.UUID;

public class IdGenerator {
    public static String randomId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
