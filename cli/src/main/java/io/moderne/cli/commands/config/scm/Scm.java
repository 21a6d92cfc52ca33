/*
 * Manages the SCM configuration list in the global settings and groups the legacy gitlab and
 * bitbucket commands and the moderne sync command under scm. Add and remove copy the stored list,
 * treating none as empty, change the copy, write it back with editValue and print the result with
 * formatConfigurations. parseService turns the user's type text into a GitRemote.Service for both.
 * The same formatter serves show and the moderne sync output.
 */
package io.moderne.cli.commands.config.scm;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.ScmConfiguration;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.fusesource.jansi.Ansi;
import org.openrewrite.GitRemote;

import picocli.CommandLine;

@CommandLine.Command(name = "scm",
        header = "Configures source code management.",
        description = "",
        descriptionHeading = " ",
        subcommands = {GitLab.class, Bitbucket.class, Moderne.class, Scm.Add.class, Scm.Remove.class, Scm.Show.class})
public class Scm extends StandardCommand {

    // Writes each service name in bold, followed by one indented line per configuration. Services
    // are sorted by enum name, while configurations in a group keep their list order. Alternate
    // URLs are appended in list form, so a URL u with alternates a and b prints as "  - u [a, b]".
    static String formatConfigurations(List<ScmConfiguration> scmToolConfigurations) {
        Ansi ansi = Ansi.ansi();
        Map<GitRemote.Service, List<ScmConfiguration>> grouped =
                scmToolConfigurations.stream().collect(Collectors.groupingBy(ScmConfiguration::service));

        grouped.entrySet().stream()
                .sorted(Comparator.comparing(it -> it.getKey().name()))
                .forEach(entry -> {
                    GitRemote.Service service = entry.getKey();
                    List<ScmConfiguration> configurations = entry.getValue();

                    ansi.bold().a(service.name()).boldOff().a("\n");
                    configurations.forEach(config -> {
                        String alternateUrls = "";
                        if (!config.alternateUrls().isEmpty()) {
                            alternateUrls = " " + config.alternateUrls();
                        }
                        ansi.a("  - ").a(config.url().toString()).a(alternateUrls).a("\n");
                    });
                });
        return ansi.toString();
    }

    static GitRemote.Service parseService(String serviceName) {
        // Matching ignores case and accepts some underscore spellings, so BitBucket_Cloud and
        // bitbucketcloud both give BitbucketCloud.
        switch (serviceName.toLowerCase()) {
            case "github":
                return GitRemote.Service.GitHub;
            case "gitlab":
                return GitRemote.Service.GitLab;
            case "bitbucket":
                return GitRemote.Service.Bitbucket;
            case "bitbucketcloud":
            case "bitbucket_cloud":
                return GitRemote.Service.BitbucketCloud;
            case "azuredevops":
            case "azure_devops":
            case "azure_dev_ops":
                return GitRemote.Service.AzureDevOps;
            default:
                // Any other text fails with a message shown without cause or stack, suggesting
                // every service name except Unknown.
                throw CommandException.builder("Unable to parse SCM type: " + serviceName)
                        .showCause(false)
                        .showStack(false)
                        .suggest("Use one of: " + Arrays.stream(GitRemote.Service.values())
                                .filter(service -> service != GitRemote.Service.Unknown)
                                .map(Enum::name)
                                .collect(Collectors.joining(", ")))
                        .build();
        }
    }

    @CommandLine.Command(name = "remove", description = "(INCUBATING) Remove an SCM configuration by type and URL")
    public static class Remove extends GlobalConfigCommand {

        /**
         * Both positionals have arity 1, so picocli rejects the command unless both a type and a
         * URL are given.
         */
        @CommandLine.Parameters(index = "0", arity = "1")
        String type;

        @CommandLine.Parameters(index = "1", arity = "1")
        String baseUrl;

        @Override
        public void run() {
            printHeader("Removing an SCM configuration.");
            // Works on a copy, because the stored setting may be null when nothing was ever
            // configured.
            List<ScmConfiguration> configurations = new ArrayList<>();
            List<ScmConfiguration> previousConfigurations = settings.getScmConfigurations().get();
            if (previousConfigurations != null) {
                configurations.addAll(previousConfigurations);
            }

            // Matched as add matches, so a trailing slash does not matter.
            ScmConfiguration removed = new ScmConfiguration(URI.create(baseUrl), parseService(type), Collections.emptyList());
            // Every matching configuration is removed; if none matches, the unchanged list is
            // still written back and printed.
            configurations.removeIf(it -> it.matches(removed));

            editValue(settings.getScmConfigurations(), configurations);

            spec.commandLine().getOut().println(formatConfigurations(configurations));
        }
    }

    @CommandLine.Command(name = "add", description = "(INCUBATING) Add an SCM configuration")
    public static class Add extends GlobalConfigCommand {

        @CommandLine.Parameters(index = "0", arity = "1", description = "The SCM type")
        String type;

        @CommandLine.Parameters(index = "1", arity = "1", description = "The primary SCM URL")
        String baseUrl;

        /**
         * The option may repeat or take several values; when it is absent the field stays null,
         * which run treats as no alternates.
         */
        @CommandLine.Option(names = "--alternate-url", arity = "1..*", description = "Alternate SCM URLs")
        List<String> alternateUrls;

        @Override
        public void run() {
            printHeader("Adding an SCM configuration.");

            List<URI> altUrls = alternateUrls == null ? Collections.emptyList() : alternateUrls.stream().map(URI::create).collect(Collectors.toList());
            ScmConfiguration newConfig = new ScmConfiguration(
                    URI.create(baseUrl),
                    parseService(type),
                    altUrls);

            List<ScmConfiguration> configurations = new ArrayList<>();
            List<ScmConfiguration> previousConfigurations = settings.getScmConfigurations().get();
            if (previousConfigurations != null) {
                // A stored configuration that matches the new one is skipped with a notice, so add
                // replaces it rather than duplicating it. The new configuration always goes last.
                for (ScmConfiguration config : previousConfigurations) {
                    if (config.matches(newConfig)) {
                        spec.commandLine().getOut().println("Replacing existing " + config.service() + " configuration: " + config.url());
                        continue;
                    }
                    configurations.add(config);
                }
            }
            configurations.add(newConfig);
            editValue(settings.getScmConfigurations(), configurations);

            spec.commandLine().getOut().println(formatConfigurations(configurations));
        }
    }

    @CommandLine.Command(name = "show", header = "Displays the configured SCMs")
    public static class Show extends GlobalConfigCommand {
        @Override
        public void run() {
            printHeader("Retrieving the configured SCMs");
            // Show uses the same formatter as add and remove, so all three print the list the same
            // way.
            showValue(settings.getScmConfigurations(), "No SCM is configured.", Scm::formatConfigurations);
        }
    }
}
