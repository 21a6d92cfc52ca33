/*
 * Stores, shows and removes the Nuget-formatted repository in the Nuget recipe artifacts
 * configuration. This is the repository that the nupkg install command falls back to when no URL
 * is given on its command line. Edit turns either a raw header or a user and password pair into
 * one authorization value and saves it with the URL and the skip-SSL flag. Show prints the URL of
 * the saved repository, or a note when there is none. Delete clears the repository while keeping
 * the store's other part.
 */
package io.moderne.cli.commands.config.recipes.artifacts;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.ArtifactStore;

import java.net.URL;
import java.util.Base64;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(name = "nuget", header = "Configures a Nuget-formatted artifact repository that recipes will be resolved from.", description = "All subsequent recipe installation commands will use this Nuget repository.",
        parameterListHeading = "%n",
        subcommands = {
                Nuget.Edit.class,
                Nuget.Delete.class,
                Nuget.Show.class
        }
)
public class Nuget extends StandardCommand {
    // Bound through a plain @ArgGroup, exclusive by default, so either the user/password pair or
    // --authorization may be given, not both.
    static class Authorization {
        /**
         * Non-exclusive with multiplicity 1, so --user and --password are only accepted together.
         */
        @ArgGroup(exclusive = false, multiplicity = "1")
        UsernamePassword usernamePassword;

        @Option(names = {"--authorization"}, description = "The authorization header value to use.")
        String authorization;
    }

    static class UsernamePassword {
        @Option(names = {"--user"}, required = true, description = "The user to authenticate with.")
        String user;

        /**
         * Interactive with arity 0..1, so --password can be written with no value and picocli will
         * ask for it.
         */
        @Option(names = {"--password"}, required = true, description = "The password to authenticate with.", interactive = true, arity = "0..1")
        String password;
    }

    @SuppressWarnings("FieldMayBeFinal")
    @Command(name = "edit", header = "Configures the repository that recipes will be resolved from.", description = "All subsequent recipe installation commands will use this artifact repository.")
    static class Edit extends GlobalConfigCommand {
        @Parameters(index = "0", description = "The URL of the artifact repository that recipes will be resolved from.")
        URL url;

        /**
         * Null when no authorization option is passed, and then the repository is saved with no
         * header.
         */
        @ArgGroup
        Authorization authorization;

        @Option(names = {"--skip-ssl"}, description = "If this parameter is included, SSL verification will be skipped.", defaultValue = "false")
        boolean skipSsl;

        @Override
        public void run() {
            printHeader(String.format("Configuring Nuget artifact repository recipe source %s", url));

            String authorization = null;
            if (this.authorization != null) {
                if (this.authorization.usernamePassword == null) {
                    authorization = this.authorization.authorization;
                } else {
                    UsernamePassword usernamePassword = this.authorization.usernamePassword;
                    // Falls back to a console prompt when the password is still unset, but only if
                    // a console is attached.
                    if (usernamePassword.password == null && System.console() != null) {
                        usernamePassword.password = System.console().readLine("Enter value for --password: ");
                    }
                    // The header is Basic plus the Base64 of "user:password"; user a and password
                    // b give "Basic YTpi".
                    authorization = "Basic " + Base64.getEncoder().encodeToString((usernamePassword.user + ":" + usernamePassword.password).getBytes());
                }
            }

            // Saved as a PackageRepository with a null second argument; this replaces whatever
            // Nuget repository was stored before.
            save(config.getRecipesNugetArtifacts(), new ArtifactStore(new ArtifactStore.PackageRepository(
                    url,
                    authorization,
                    skipSsl
            ), null));
        }
    }

    @Command(name = "show", header = "Displays the Nuget artifact repository repository configuration.", descriptionHeading = " ",
            description = {""}
    )
    static class Show extends GlobalConfigCommand {
        @Override
        public void run() {
            printHeader("Retrieving the configured Nuget artifact repository recipe source");
            show(
                    config.getRecipesNugetArtifacts(),
                    "",
                    as -> {
                        // A store without a repository prints a note in place of a URL.
                        if (as.getRepository() == null) {
                            return Ansi.ansi().render("There is no currently configured Nuget artifact repository recipe source.").toString();
                        }
                        return "Recipes are resolved from " + as.getRepository().getUrl();
                    }
            );
        }
    }

    @Command(name = "delete", header = "Removes the Nuget artifact repository repository configuration.", descriptionHeading = " ",
            description = {""}
    )
    static class Delete extends GlobalConfigCommand {
        @Override
        public void run() {
            printHeader("Removing the configured Nuget artifact repository recipe source");
            // Builds a new store from a null repository and the old store's other part, so only
            // the Nuget repository entry is dropped.
            update(
                    config.getRecipesNugetArtifacts(),
                    as -> new ArtifactStore(null, as.getOther())
            );
        }
    }
}
