/*
 * Names the two protocols, SSH and HTTPS, that can be chosen for cloning.
 */
package io.moderne.cli.config;

public enum CloneProtocol {
    SSH,
    HTTPS
}
