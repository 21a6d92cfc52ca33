/*
 * Replaces the locally stored SCM configurations with those defined in the Moderne tenant. Sync
 * asks the tenant's GraphQL API for each configuration's resource id, type name and alternate
 * URLs, and the request binds them to ScmToolConfiguration objects. These are converted to
 * ScmConfiguration values, stored as one list, and printed with Scm's formatter.
 */
package io.moderne.cli.commands.config.scm;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.ScmConfiguration;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.graphql.GraphqlRequest;

import java.io.PrintWriter;
import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

import lombok.NoArgsConstructor;
import lombok.Value;

import org.openrewrite.GitRemote;

import picocli.CommandLine;

@CommandLine.Command(
        name = "moderne",
        header = "(INCUBATING) Configures the SCM configuration with Moderne",
        description = "",
        descriptionHeading = " ",
        subcommands = Moderne.Sync.class
)
public class Moderne extends StandardCommand {

    @CommandLine.Command(
            name = "sync",
            header = "Synchronizes the SCM configuration with your Moderne instance",
            description = ""
    )
    public static class Sync extends StandardCommand {

        @Override
        public void run() {
            printHeader("Fetching SCM configurations from your Moderne instance");

            Tenant tenant = settings.getTenant().get();
            GraphqlRequest request = new GraphqlRequest(""
                    + "query query{\n"
                    + "  scmConfigurations{\n"
                    + "    resourceId\n"
                    + "    __typename\n"
                    + "    alternateUrls\n"
                    + "  }\n"
                    + "}",
                    "{}",
                    tenant
            );

            // Each returned item is bound to a ScmToolConfiguration, with the GraphQL __typename
            // landing in typeName.
            List<ScmToolConfiguration> toolConfigurations = request.responseAsList(ScmToolConfiguration.class);

            // Conversion runs before anything is stored, so a malformed URL makes URI.create throw
            // and the stored configurations stay unchanged.
            List<ScmConfiguration> configurations = ScmToolConfiguration.toConfigurations(toolConfigurations);
            // The fetched list is stored in a single set call, even when it is empty.
            settings.getScmConfigurations().set(configurations);

            PrintWriter out = spec.commandLine().getOut();

            if (configurations.isEmpty()) {
                out.println("No SCM configurations found in your Moderne instance");
            } else {
                // The noun gets an s unless the count is 1: 1 prints configuration, 3 prints
                // configurations.
                out.println("Successfully fetched " + configurations.size() + " SCM configuration" + (configurations.size() == 1 ? "" : "s") + ": ");
                out.println(Scm.formatConfigurations(configurations));
            }
        }
    }

    @Value
    @NoArgsConstructor(force = true)
    private static class ScmToolConfiguration {

        @JsonProperty("__typename")
        String typeName;
        String resourceId;
        List<String> alternateUrls;

        static List<ScmConfiguration> toConfigurations(List<ScmToolConfiguration> configurations) {
            return configurations.stream()
                    .map(ScmToolConfiguration::toConfiguration)
                    .collect(Collectors.toList());
        }

        private ScmConfiguration toConfiguration() {
            // The type is looked up from the GraphQL type name without a trailing Configuration,
            // so GitLabConfiguration is looked up as GitLab.
            GitRemote.Service type = GitRemote.Service.forName(typeName.replaceFirst("Configuration$", ""));

            return new ScmConfiguration(
                    URI.create(resourceId),
                    type,
                    alternateUrls.stream().map(URI::create).collect(Collectors.toList())
            );
        }
    }
}
