/*
 * Immutable value: a user's name and email address.
 */
package io.moderne.cli.config;

import lombok.Value;

@Value
public class User {
    String name;
    String email;
}
