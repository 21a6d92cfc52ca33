/*
 * Stores, shows and removes the NPM registry that recipes are resolved from; this command group is
 * hidden from help output. Edit saves a URL, an optional authorization header and a skip-SSL flag
 * into the npm recipe artifacts configuration. The header is either passed raw or built as a
 * Bearer value from a token. Show prints the URL of the saved registry or a note that there is
 * none, and Delete clears the registry while keeping the store's other part.
 */
package io.moderne.cli.commands.config.recipes.artifacts;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.ArtifactStore;

import java.net.URL;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(name = "npm", header = "Configures an NPM registry that recipes will be resolved from.", description = "All subsequent recipe installation commands will use this NPM registry.",
        parameterListHeading = "%n",
        subcommands = {
                NpmRegistry.Edit.class,
                NpmRegistry.Delete.class,
                NpmRegistry.Show.class
        },
        hidden = true
)
public class NpmRegistry extends StandardCommand {
    // Bound through a plain @ArgGroup, which is exclusive by default, so only one of --token and
    // --authorization can be used.
    static class Authorization {
        @ArgGroup(exclusive = false, multiplicity = "1")
        TokenAuthorization tokenAuthorization;

        @Option(names = {"--authorization"}, description = "The authorization header value to use.")
        String authorization;
    }

    static class TokenAuthorization {
        /**
         * Interactive with arity 0..1, so --token can be given bare and picocli asks for the
         * value.
         */
        @Option(names = {"--token"}, description = "The token to authenticate with.", interactive = true, arity = "0..1", required = true)
        String token;
    }

    @SuppressWarnings("FieldMayBeFinal")
    @Command(name = "edit", header = "Configures the NPM registry that recipes will be resolved from.", description = "All subsequent recipe installation commands will use this NPM registry.")
    static class Edit extends GlobalConfigCommand {
        @Parameters(index = "0", description = "The URL of the NPM registry that recipes can be resolved from.")
        URL url;

        /**
         * Null when neither option is passed, and then the registry is saved without any
         * authorization.
         */
        @ArgGroup
        Authorization authorization;

        @Option(names = {"--skip-ssl"}, description = "If this parameter is included, SSL verification will be skipped.", defaultValue = "false")
        boolean skipSsl;

        @Override
        public void run() {
            printHeader(String.format("Configuring NPM registry %s", url));

            String authorization = null;
            if (this.authorization != null) {
                // A raw --authorization value is stored exactly as given, with no scheme added.
                if (this.authorization.tokenAuthorization == null) {
                    authorization = this.authorization.authorization;
                } else {
                    TokenAuthorization tokenAuthorization = this.authorization.tokenAuthorization;
                    // Asks for the token only when none was read yet and a console is attached.
                    if (tokenAuthorization.token == null && System.console() != null) {
                        tokenAuthorization.token = System.console().readLine("Enter value for --token: ");
                    }
                    // For token xyz the stored header is "Bearer xyz".
                    authorization = "Bearer " + tokenAuthorization.token;
                }
            }

            // Saved as a PackageRepository, which, unlike the Artifactory store, has no separate
            // API token field; the second argument of the store is null.
            save(config.getRecipesNpmArtifacts(), new ArtifactStore(new ArtifactStore.PackageRepository(
                    url,
                    authorization,
                    skipSsl
            ), null));
        }
    }

    @Command(name = "show", header = "Displays the NPM registry configuration.", descriptionHeading = " ",
            description = {""}
    )
    static class Show extends GlobalConfigCommand {
        @Override
        public void run() {
            printHeader("Retrieving the configured NPM registry");
            show(
                    config.getRecipesNpmArtifacts(),
                    "",
                    as -> {
                        // A store without a repository, for example after delete, prints the note
                        // in place of a URL.
                        if (as.getRepository() == null) {
                            return Ansi.ansi().render("There is no currently configured NPM registry.").toString();
                        }
                        return "Recipes are resolved from " + as.getRepository().getUrl();
                    }
            );
        }
    }

    @Command(name = "delete", header = "Removes the NPM registry configuration.", descriptionHeading = " ",
            description = {""})
    static class Delete extends GlobalConfigCommand {
        @Override
        public void run() {
            printHeader("Removing the configured NPM registry");
            // Keeps the store's other part and clears only the registry, so a later show reports
            // that none is configured.
            update(
                    config.getRecipesNpmArtifacts(),
                    as -> new ArtifactStore(null, as.getOther())
            );
        }
    }
}
