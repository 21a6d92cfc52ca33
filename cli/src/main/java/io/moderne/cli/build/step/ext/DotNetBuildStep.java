/*
 * Creates DotNet tools through the superclass's findTools. It supplies a filter for files ending
 * in .sln or .csproj, and a factory that receives the directory and the matched file and points
 * dotnet at the directory's solution, or else at that file.
 */
package io.moderne.cli.build.step.ext;

import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.FileInclusion;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/**
 * Hands each directory with a solution (*.sln), or else a project (*.csproj), to dotnet.
 */
public class DotNetBuildStep extends ExternalBuildToolStep<DotNet> {
    public DotNetBuildStep(boolean deferToPriorBuildTool, FileInclusion inclusion) {
        super(deferToPriorBuildTool);
    }

    @Override
    protected List<DotNet> findTools(BuildJob buildJob) throws IOException {
        return findTools(buildJob, file -> file.toString().endsWith(".sln") || file.toString().endsWith(".csproj"),
                (dir, buildFile) -> new DotNet(buildJob.getRootDir(), dir, solution(dir, buildFile)));
    }

    private static Path solution(Path dir, Path buildFile) {
        try (Stream<Path> files = Files.list(dir)) {
            // Sorting keeps the choice stable: with a.sln and b.sln present, a.sln is used. A lone
            // app.csproj is used as it is, and so is the matched file when listing the directory
            // fails.
            return files.filter(file -> file.toString().endsWith(".sln")).sorted().findFirst().orElse(buildFile);
        } catch (IOException e) {
            return buildFile;
        }
    }

    @Override
    public String getDisplayName() {
        return "build with dotnet";
    }
}
