/*
 * Answers queries by reading every index under the recipes folder afresh on each call, so no index
 * content is held in memory. Recipes reach an index from two sources: this instance's in-memory
 * list, filled by installNupkg and installNpm, and the recipe.staged file that the static stage
 * appends to. save merges both sources into the index and then empties both. uninstall and clear
 * touch only saved index files, so anything still staged survives them and is indexed by a later
 * save.
 */
package io.moderne.cli.recipe;

import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.utils.FileUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Value;

import org.openrewrite.Recipe;
import org.openrewrite.config.RecipeDescriptor;
import org.openrewrite.maven.tree.GroupArtifactVersion;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;
import org.openrewrite.remote.InstallableRemotingRecipe;

/**
 * The recipes installed for the CLI: one directory per install under {@code <config>/recipes}, whose
 * {@code recipe.index} lists the install's recipes, one line each: group, artifact, version, recipe name
 * and display name, separated by tabs. An install stages its recipes first (in memory, or in the install
 * directory's {@code recipe.staged} file when the child process installs) and {@link #save} indexes them.
 */
public class RecipeMarketplace {
    private static final String INDEX = "recipe.index";
    private static final String STAGED = "recipe.staged";

    /**
     * Lines staged by installNupkg or installNpm on this instance; only a save on the same
     * instance writes them.
     */
    private final List<String> staged = new ArrayList<>();

    @Value
    public static class InstalledRecipe {
        String groupId;
        String artifactId;
        String version;
        String name;
        String displayName;
    }

    /**
     * Creates <config>/recipes/<id> if it is missing and returns it; an existing directory is
     * accepted, so repeated calls for one id are harmless.
     */
    public static Path installDir(String id) {
        return FileUtils.createDirectoriesIfNotExists(ConfigurationDirectory.dotModerne().resolve("recipes").resolve(id));
    }

    /**
     * Stages the recipes of one artifact in an install directory, to be indexed by the save that ends the install.
     */
    public static void stage(Path installDir, String groupId, String artifactId, String version, Collection<RecipeDescriptor> recipes) {
        // CREATE and APPEND let several stage calls for one install add to the same file. For
        // example, two artifacts staged one after the other leave both sets of lines.
        write(installDir.resolve(STAGED), recipes.stream()
                .map(r -> line(groupId, artifactId, version, r.getName(), r.getDisplayName()))
                .collect(Collectors.toList()), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /**
     * The index gets the in-memory lines first, then the staged file's lines, and whatever it held
     * before is replaced. The staged file is looked up as recipe.staged next to the given index
     * path, so the index must sit in its install directory.
     */
    public void save(Path index) {
        List<String> lines = new ArrayList<>(staged);
        Path stagedFile = index.resolveSibling(STAGED);
        if (Files.exists(stagedFile)) {
            lines.addAll(read(stagedFile));
        }
        write(index, lines);
        // Reached only after the write succeeded. A failing write throws and leaves both staged
        // sources in place.
        staged.clear();
        try {
            Files.deleteIfExists(stagedFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Removes an artifact from every saved index; a blank group matches any group.
     */
    public void uninstall(String groupId, String artifactId) {
        // Rewrites each index even when nothing in it matched; staged files are not read or
        // changed.
        for (Path index : indexes()) {
            write(index, read(index).stream()
                    .filter(line -> {
                        InstalledRecipe r = parse(line);
                        // Example: uninstall("", "a") drops g:a:1 and h:a:1 but keeps g:b:1.
                        // uninstall("g", "a") would keep h:a:1.
                        return !(r.getArtifactId().equals(artifactId) && (groupId.isBlank() || r.getGroupId().equals(groupId)));
                    })
                    .collect(Collectors.toList()));
        }
    }

    public void clear() {
        try {
            for (Path index : indexes()) {
                // Deletes only the index files, leaving install directories and their staged
                // files. An IOException stops the loop, so later indexes remain.
                Files.delete(index);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Every recipe of every saved index, ordered by group, artifact, version and name.
     */
    public List<InstalledRecipe> installed() {
        // The sort makes the result independent of directory listing order. Versions compare as
        // strings, so "10" sorts before "9".
        return indexes().stream()
                .flatMap(index -> read(index).stream())
                .map(RecipeMarketplace::parse)
                .sorted(Comparator.comparing(InstalledRecipe::getGroupId).thenComparing(InstalledRecipe::getArtifactId)
                        .thenComparing(InstalledRecipe::getVersion).thenComparing(InstalledRecipe::getName))
                .collect(Collectors.toList());
    }

    public Map<ResolvedGroupArtifactVersion, Integer> countByArtifact() {
        // A LinkedHashMap keeps the sorted order that installed() produced.
        Map<ResolvedGroupArtifactVersion, Integer> counts = new LinkedHashMap<>();
        for (InstalledRecipe r : installed()) {
            // Repository and dated snapshot version are left null, so rows from different indexes
            // with equal group, artifact and version merge into one key.
            counts.merge(new ResolvedGroupArtifactVersion(null, r.getGroupId(), r.getArtifactId(), r.getVersion(), null), 1, Integer::sum);
        }
        return counts;
    }

    public void installNupkg(GroupArtifactVersion gav, InstallableRemotingRecipe recipe, String jobId, Path index) {
        // Stages in memory only; the recipes reach an index through the next save on this same
        // instance.
        stage(gav, recipe);
    }

    public void installNpm(GroupArtifactVersion gav, InstallableRemotingRecipe recipe, String jobId, Path index) {
        stage(gav, recipe);
    }

    private void stage(GroupArtifactVersion gav, InstallableRemotingRecipe recipe) {
        for (Recipe r : recipe.getRecipes()) {
            // The version comes from the recipe package itself, not from gav.
            staged.add(line(gav.getGroupId(), gav.getArtifactId(), recipe.getRecipePV().getVersion(), r.getName(), r.getDisplayName()));
        }
    }

    /**
     * Looks only at directories directly under recipes. A missing recipes folder gives an empty
     * list, and directories without an index are skipped.
     */
    private static List<Path> indexes() {
        Path root = ConfigurationDirectory.dotModerne().resolve("recipes");
        if (!Files.isDirectory(root)) {
            return new ArrayList<>();
        }
        try (Stream<Path> dirs = Files.list(root)) {
            return dirs.map(dir -> dir.resolve(INDEX)).filter(Files::exists).collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A null becomes an empty field, and each run of tabs or line breaks inside a value becomes
     * one space. This keeps every recipe on one line with exactly five fields for parse; e.g.
     * display name "A\tB" becomes "A B".
     */
    private static String line(String... fields) {
        List<String> cleaned = new ArrayList<>();
        for (String field : fields) {
            cleaned.add(field == null ? "" : field.replaceAll("[\t\r\n]+", " "));
        }
        return String.join("\t", cleaned);
    }

    private static InstalledRecipe parse(String line) {
        // Limit -1 keeps trailing empty fields, so a line ending in an empty display name still
        // splits into five elements. A line with fewer fields throws
        // ArrayIndexOutOfBoundsException.
        String[] f = line.split("\t", -1);
        return new InstalledRecipe(f[0], f[1], f[2], f[3], f[4]);
    }

    private static List<String> read(Path file) {
        try {
            // Files.readAllLines and Files.write both default to UTF-8, so reads match writes.
            return Files.readAllLines(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * With no options, Files.write creates or truncates the file; stage passes CREATE and APPEND
     * instead.
     */
    private static void write(Path file, List<String> lines, StandardOpenOption... options) {
        try {
            Files.write(file, lines, options);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
