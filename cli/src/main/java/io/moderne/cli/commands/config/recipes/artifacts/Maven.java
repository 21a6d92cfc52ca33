/*
 * Edits, shows and deletes the Maven-formatted recipe repository, which is held as the "other"
 * endpoint of the stored artifact store. Any Artifactory repository in the same store is carried
 * over untouched. Edit turns a user and password, or a raw header value, into one authorization
 * string and saves a whole new store. Show prints the URL or a not-configured message, and delete
 * rebuilds the written store without the Maven endpoint.
 */
package io.moderne.cli.commands.config.recipes.artifacts;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.RepositoryConfigs;

import java.net.URL;
import java.util.Base64;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;

import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

/**
 * Parent command for the Maven-formatted recipe source, kept beside the Artifactory one in the same
 * store. Artifactory is used when both are configured.
 */
@Command(name = "maven", header = "Configures a Maven-formatted artifact repository that recipes will be resolved from.", description = "All subsequent recipe installation commands will use this Maven repository unless an Artifactory repository is configured.",
        parameterListHeading = "%n",
        subcommands = {
                Maven.Edit.class,
                Maven.Delete.class,
                Maven.Show.class
        }
)
public class Maven extends StandardCommand {
    // The enclosing @ArgGroup is exclusive by default, so either user/password or a raw
    // --authorization value may be given, not both.
    static class Authorization {
        /**
         * Multiplicity one on this non-exclusive inner group means the user/password alternative
         * is taken as a unit of both options.
         */
        @ArgGroup(exclusive = false, multiplicity = "1")
        UsernamePassword usernamePassword;

        @Option(names = {"--authorization"}, description = "The authorization header value to use.")
        String authorization;
    }

    // Both options are required inside the group, so picocli rejects --user without --password and
    // the reverse.
    static class UsernamePassword {
        @Option(names = {"--user"}, required = true, description = "The user to authenticate with.")
        String user;

        /**
         * Interactive with arity 0..1: the value may follow the option, or be left off so that
         * picocli prompts for it.
         */
        @Option(names = {"--password"}, required = true, description = "The password to authenticate with.", interactive = true, arity = "0..1")
        String password;
    }

    @SuppressWarnings("FieldMayBeFinal")
    @Command(name = "edit", header = "Configures the Maven repository that recipes will be resolved from.", description = "All subsequent recipe installation commands will use this Maven repository unless an Artifactory repository is configured.")
    static class Edit extends GlobalConfigCommand {
        @Parameters(index = "0", description = "The URL of the Maven repository that recipes will be resolved from.")
        URL url;

        /**
         * Null when neither --authorization nor the user/password pair was given, in which case no
         * authorization is saved.
         */
        @ArgGroup
        @Nullable
        Authorization authorization;

        @Option(names = {"--skip-ssl"}, description = "If this parameter is included, SSL verification will be skipped.", defaultValue = "false")
        boolean skipSsl;

        @Override
        public void run() {
            printHeader(String.format("Configuring Maven recipe source %s", url));

            // Stays null when no authorization group was given, so the endpoint is stored without
            // a header.
            String authorization = null;
            if (this.authorization != null) {
                // Only one branch of the exclusive group is filled. A null usernamePassword
                // therefore means the raw --authorization value was used.
                if (this.authorization.usernamePassword == null) {
                    authorization = this.authorization.authorization;
                } else {
                    UsernamePassword usernamePassword = this.authorization.usernamePassword;
                    // The console prompt is a fallback, used only when the password is still null
                    // and a console exists.
                    if (usernamePassword.password == null && System.console() != null) {
                        usernamePassword.password = System.console().readLine("Enter value for --password: ");
                    }
                    // The user and password are joined with a colon and Base64-encoded into a
                    // Basic header. For example, user "a" and password "b" give "Basic YTpi".
                    authorization = "Basic " + Base64.getEncoder().encodeToString((usernamePassword.user + ":" + usernamePassword.password).getBytes());
                }
            }

            // Keeps a stored Artifactory repository; the default store is not written.
            ArtifactStore stored = config.getRecipesArtifacts().resolveOverride(null);
            // The new store replaces the whole setting, so the stored repository is passed in
            // explicitly. Any earlier Maven endpoint, with its authorization and SSL flag, is
            // dropped.
            save(config.getRecipesArtifacts(), new ArtifactStore(
                    stored == null ? null : stored.getRepository(),
                    new ArtifactStore.MavenRepository(url, authorization, skipSsl)
            ));
        }
    }

    @Command(name = "show", header = "Displays the Maven repository configuration.", descriptionHeading = " ",
            description = {""}
    )
    static class Show extends GlobalConfigCommand {
        @Override
        public void run() {
            printHeader("Retrieving the configured Maven recipe source");
            RepositoryConfigs<ArtifactStore> repositoryConfigs = config.getRecipesArtifacts();
            // The formatter receives whatever configs.get() resolves. If that store has no Maven
            // endpoint, the not-configured message is printed even when an Artifactory repository
            // is present.
            show(repositoryConfigs, repositoryConfigs.getName(), as -> {
                if (as.getOther() == null) {
                    return Ansi.ansi().render("There is no currently configured Maven recipe source.").toString();
                }
                // Only the URL is shown; authorization and the skip-SSL flag are not printed.
                return "Recipes are resolved from " + as.getOther().getUrl();
            });
        }
    }

    @Command(name = "delete", header = "Removes the Maven repository configuration.", descriptionHeading = " ",
            description = {""}
    )
    static class Delete extends GlobalConfigCommand {
        // update reads only what is written. When nothing is, it prints "Nothing is configured."
        // and saves nothing.
        @Override
        public void run() {
            printHeader("Removing the configured Maven recipe source");
            // Clears only the Maven repository and keeps the Artifactory one.
            update(
                    config.getRecipesArtifacts(),
                    as -> new ArtifactStore(as.getRepository(), null)
            );
        }
    }
}
