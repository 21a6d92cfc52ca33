package io.moderne.cli.commands.git;

import io.moderne.cli.CommandException;
import io.moderne.cli.Links;
import io.moderne.cli.Repository;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.ui.IndentProgressBar;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

/**
 * A command that works on the results of a recipe run in the repositories under a path. When the
 * command does not skip it, the post-run step names the recipe run that was used.
 */
public abstract class PostRecipeRunCommand extends StandardCommand {
    @CommandLine.Parameters(index = "0", description = "A repository, or a directory that holds repositories.")
    protected Path path;

    @CommandLine.Option(names = "--recipe-run", description = "The recipe run to use. Defaults to the newest one.")
    @Nullable
    String recipeRun;

    protected List<Repository> listRepositories() {
        List<Repository> repositories = Repository.findAll(path);
        if (repositories.isEmpty()) {
            throw new CommandException("No git repositories found in " + Links.link(path),
                    "Name a git repository or a directory that holds git repositories");
        }
        return repositories;
    }

    /**
     * The named recipe run, else the most recently modified run directory of any repository.
     */
    protected String recipeRunDirName() {
        if (recipeRun != null) {
            return recipeRun;
        }
        Path newest = null;
        FileTime newestTime = null;
        for (Repository repository : listRepositories()) {
            for (Repository partition : repository.getPartitions()) {
                Path runs = partition.recipeRunDir("");
                if (!Files.isDirectory(runs)) {
                    continue;
                }
                try (Stream<Path> dirs = Files.list(runs)) {
                    for (Path dir : (Iterable<Path>) dirs.filter(Files::isDirectory)::iterator) {
                        FileTime time = Files.getLastModifiedTime(dir);
                        if (newestTime == null || time.compareTo(newestTime) > 0) {
                            newest = dir;
                            newestTime = time;
                        }
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        if (newest == null) {
            throw new CommandException("No recipe run found in the repositories in " + Links.link(path),
                    "Run a recipe on these repositories first");
        }
        recipeRun = newest.getFileName().toString();
        return recipeRun;
    }

    protected void showPartition(IndentProgressBar progressBar, Repository partition) {
        progressBar.intermediateResult(partition.toString());
    }

    protected void showMessage(String message) {
        spec.commandLine().getOut().println(message);
    }

    protected void showMessages(List<String> messages) {
        messages.forEach(this::showMessage);
    }

    public abstract boolean shouldSkipPostRun();

    /**
     * Runs after a successful {@link #run()} unless {@link #shouldSkipPostRun()}; it writes to the
     * error stream, so that data printed to the output stays as it is.
     */
    public void postRun() {
        spec.commandLine().getErr().println("Recipe run " + recipeRun + " (choose another with --recipe-run)");
    }
}
