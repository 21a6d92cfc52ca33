/*
 * Reads the user identity from the CLI config file, falling back to git's user-level and then
 * system-level configuration through JGit's SystemReader. Writing stores name and email as two
 * separate properties.
 */
package io.moderne.cli.config;

import io.moderne.cli.CommandException;

import java.io.IOException;
import java.nio.file.Path;

import org.jspecify.annotations.Nullable;
import org.openrewrite.jgit.errors.ConfigInvalidException;
import org.openrewrite.jgit.lib.StoredConfig;
import org.openrewrite.jgit.util.SystemReader;

final class UserSetting extends ConfigLookup<User> {
    private final GlobalConfig config;
    private final StringSetting userName = new StringSetting("user.name");
    private final StringSetting userEmail = new StringSetting("user.email");

    UserSetting(GlobalConfig config) {
        super();
        this.config = config;
    }

    private @Nullable User readUser(Path configFile) {
        String name = userName.read(configFile);
        String email = userEmail.read(configFile);
        // Fall back to the user and then the system git configuration if unset
        try {
            SystemReader reader = SystemReader.getInstance();
            // The fallback replaces both values even if one came from the CLI file. A configured
            // name with no email is discarded for git's name and email, either of which may itself
            // be null.
            if (name == null || email == null) {
                StoredConfig c = reader.getUserConfig();
                name = c.getString("user", null, "name");
                email = c.getString("user", null, "email");
            }
            // The system config is consulted only when the user-level config still lacks a name or
            // an email, and it again replaces both.
            if (name == null || email == null) {
                StoredConfig c = reader.getSystemConfig();
                name = c.getString("user", null, "name");
                email = c.getString("user", null, "email");
            }
        } catch (ConfigInvalidException | IOException e) {
            // Invalid or unreadable git configuration surfaces as a CommandException instead of
            // reading as no user.
            throw new CommandException("Failed to read global git configuration", e);
        }
        // A partial identity yields null, never a User with a missing field.
        if (name != null && email != null) {
            return new User(name, email);
        }
        return null;
    }

    @Override
    protected void write(@Nullable User value, Path configFile) {
        // A null user passes null for both name and email.
        this.userName.write(value == null ? null : value.getName(), configFile);
        this.userEmail.write(value == null ? null : value.getEmail(), configFile);

    }

    @Override
    protected @Nullable User read(Path configFile) {
        return readUser(configFile);
    }
}
