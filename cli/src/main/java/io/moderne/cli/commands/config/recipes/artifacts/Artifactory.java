/*
 * Stores, shows and removes the Artifactory repository in the recipe artifacts configuration. Edit
 * builds at most one authorization value, either a raw header or a Basic header made from a user
 * and password, and saves it with the URL, an optional JFrog API token and the skip-SSL flag. Show
 * prints the URL of the configured repository, or a note when none is set. Delete rewrites the
 * stored configuration so the Artifactory part is cleared while the other part is kept.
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

@Command(name = "artifactory", header = "Configures the artifact repository to resolve recipes from.", description = "All subsequent recipe installation commands will use this Artifactory repository.",
        parameterListHeading = "%n",
        subcommands = {
                Artifactory.Edit.class,
                Artifactory.Delete.class,
                Artifactory.Show.class
        }
)
public class Artifactory extends StandardCommand {
    // Bound through a plain @ArgGroup, which picocli makes exclusive by default, so only one of
    // the user/password pair, --authorization or --jfrog-api-token can be given.
    static class Authorization {
        /**
         * Non-exclusive with multiplicity 1, so --user and --password must appear together.
         */
        @ArgGroup(exclusive = false, multiplicity = "1")
        UsernamePassword usernamePassword;

        @Option(names = {"--authorization"}, description = "The authorization header value to use.")
        String authorization;

        @Option(names = {"--jfrog-api-token"}, description = "The JFrog API token to use.")
        String jfrogApiToken;
    }

    static class UsernamePassword {
        @Option(names = {"--user"}, required = true, description = "The user to authenticate with.")
        String user;

        /**
         * Declared interactive with arity 0..1, so --password may be given without a value and
         * picocli can then ask for it.
         */
        @Option(names = {"--password"}, required = true, description = "The password to authenticate with.", interactive = true, arity = "0..1")
        String password;
    }

    @SuppressWarnings("FieldMayBeFinal")
    @Command(name = "edit", header = "Configures the artifact repository to resolve recipes from.", description = "All subsequent recipe installation commands will use this artifact repository.")
    static class Edit extends GlobalConfigCommand {
        @Parameters(index = "0", description = "The URL of the artifact repository that recipes will be resolved from.")
        URL url;

        /**
         * Null when no authorization option is passed, in which case no header and no token are
         * stored.
         */
        @ArgGroup
        @Nullable
        Authorization authorization;

        @Option(names = {"--skip-ssl"}, description = "If this parameter is included, SSL verification will be skipped.", defaultValue = "false")
        boolean skipSsl;

        @Override
        public void run() {
            printHeader(String.format("Configuring Artifactory recipe source %s", url));

            String authorization = null;
            if (this.authorization != null) {
                if (this.authorization.usernamePassword == null) {
                    authorization = this.authorization.authorization;
                } else {
                    UsernamePassword usernamePassword = this.authorization.usernamePassword;
                    // A second chance to ask for the password; the prompt only happens when a
                    // console is attached.
                    if (usernamePassword.password == null && System.console() != null) {
                        usernamePassword.password = System.console().readLine("Enter value for --password: ");
                    }
                    // The Basic value is the Base64 of "user:password"; for user a and password b
                    // that is "Basic YTpi".
                    authorization = "Basic " + Base64.getEncoder().encodeToString((usernamePassword.user + ":" + usernamePassword.password).getBytes());
                }
            }

            // The JFrog token is stored in its own field next to the header, and the store's
            // second argument is left null.
            save(config.getRecipesArtifacts(), new ArtifactStore(new ArtifactStore.Artifactory(
                    url,
                    authorization,
                    this.authorization == null ? null : this.authorization.jfrogApiToken,
                    skipSsl
            ), null));
        }
    }

    @Command(name = "show", header = "Displays the Artifactory repository configuration.", descriptionHeading = " ",
            description = {""}
    )
    static class Show extends GlobalConfigCommand {
        @Override
        public void run() {
            printHeader("Retrieving the configured Artifactory recipe source");
            RepositoryConfigs<ArtifactStore> repositoryConfigs = config.getRecipesArtifacts();
            // Reads the artifacts configuration under its own name and prints the Artifactory URL
            // only when a repository is present.
            show(repositoryConfigs, repositoryConfigs.getName(), as -> {
                if (as.getRepository() == null) {
                    return Ansi.ansi().render("There is no currently configured Artifactory recipe source.").toString();
                }
                return "Recipes are resolved from " + as.getRepository().getUrl();
            });
        }
    }

    @Command(name = "delete", header = "Removes the Artifactory repository configuration.", descriptionHeading = " ",
            description = {""}
    )
    static class Delete extends GlobalConfigCommand {
        @Override
        public void run() {
            printHeader("Removing the configured Artifactory recipe source");
            // Replaces the stored store with one whose first part is null and whose other part is
            // copied, so only the Artifactory entry is removed.
            update(
                    config.getRecipesArtifacts(),
                    as -> new ArtifactStore(null, as.getOther())
            );
        }
    }
}
