package io.moderne.cli.commands;

import io.moderne.cli.Mod;
import io.moderne.cli.Repository;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.FileInclusion;
import io.moderne.cli.build.step.ext.BazelBuildStep;
import io.moderne.cli.build.step.ext.DotNetBuildStep;
import io.moderne.cli.config.GlobalConfig;
import io.moderne.cli.parsing.LstJarFileFragmentWriter;
import io.moderne.cli.ui.IndentProgressBar;
import io.moderne.stubs.TenantStandIn;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrewrite.jgit.api.Git;
import org.openrewrite.jgit.transport.URIish;
import org.openrewrite.polyglot.RemoteProgressBarReceiver;

import picocli.CommandLine;

import static org.assertj.core.api.Assertions.assertThat;

class BuildTest {
    // one home for all tests, so the child process jar is assembled once
    @TempDir
    static Path home;
    /**
     * Made absolute, so the path still works however the current directory and the stubs folder
     * relate.
     */
    private static final String BAZEL = Paths.get("../stubs/bazel").toAbsolutePath().normalize().toString();

    @TempDir
    Path dir;

    /**
     * Saved per test, so restoreHome can put the real home back.
     */
    private String userHome;
    private final StringWriter out = new StringWriter();
    private final StringWriter err = new StringWriter();

    @BeforeEach
    void setHome() throws Exception {
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        // The home is shared, so this keeps settings written by one test, such as tenant.host,
        // from leaking into the next.
        Files.deleteIfExists(home.resolve(".moderne/cli/moderne.json"));
        // Written after the delete, so each test starts with only the stub Bazel path configured.
        GlobalConfig.getInstance().getBazelExecutable().set(BAZEL);
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", userHome);
    }

    @Test
    void buildsJavaSourcesAndResources() throws Exception {
        // The arguments alternate between a path and its content. The Java source should land in
        // the modjava fragment, and every other file in the native fragment.
        Path repo = repo("app", "src/main/java/demo/Hello.java", "package demo;\n\nclass Hello {\n}\n",
                "Dockerfile", "FROM scratch\n", "app.yml", "a: 1\n", "data.json", "{\"b\": 2}\n", "package.json", "{\"name\": \"app\"}\n");

        // The parent directory is passed, not the repository, so the build has to find the
        // repository under it.
        assertThat(mod("build", dir.toString())).isZero();

        assertThat(out.toString()).contains("build resources").contains("Built 1 of 1 repository.");
        assertThat(fragment(repo.resolve(".moderne/build/modjava")))
                .containsEntry("src/main/java/demo/Hello.java", "package demo;\n\nclass Hello {\n}\n");
        // The Java source must not appear a second time in the native fragment.
        assertThat(fragment(repo.resolve(".moderne/build/native")))
                .containsEntry("Dockerfile", "FROM scratch\n").containsEntry("app.yml", "a: 1\n")
                .containsEntry("data.json", "{\"b\": 2}\n").containsEntry("package.json", "{\"name\": \"app\"}\n")
                .doesNotContainKey("src/main/java/demo/Hello.java");
    }

    @Test
    void buildsBazelWorkspace() throws Exception {
        // The WORKSPACE file makes the repository a Bazel workspace.
        Path repo = repo("ws", "WORKSPACE", "", "BUILD", "java_library(name = \"a\")\n", "A.java", "class A {\n}\n");

        assertThat(mod("build", repo.toString())).isZero();

        assertThat(out.toString()).contains("build with Bazel (//:all)");
        assertThat(fragment(repo.resolve(".moderne/build")))
                .containsEntry("A.java", "class A {\n}\n")
                .hasEntrySatisfying("META-INF/lst.properties", props -> assertThat(props).contains("type=Bazel"));
    }

    @Test
    void laterBuildToolDefersToClaimedDirectory() throws Exception {
        // A BUILD file at the root and a .NET solution in a subdirectory.
        Path repo = repo("mixed", "BUILD", "", "net/App.sln", "");
        try (RemoteProgressBarReceiver receiver = new RemoteProgressBarReceiver(new IndentProgressBar(new PrintWriter(out)))) {
            BuildJob job = new BuildJob(new Repository(repo), dir.resolve("build.log"), receiver);
            // The step is built directly, so hasWork can be checked without running a build.
            BazelBuildStep bazel = new BazelBuildStep(true, BazelBuildStep.DEFAULT_TARGET_EXPRESSION);

            assertThat(bazel.hasWork(job)).isTrue();
            // The stub set as bazel.executable in setHome is expected to report 7.4.1.
            assertThat(bazel.getVersion()).isEqualTo("7.4.1");
            // hasWork records the repository root as claimed by the Bazel step.
            assertThat(job.getClaimedDirectories()).containsEntry(repo, bazel);
            // With true the .NET step skips net/App.sln inside the claimed root; with false it
            // ignores claims and finds work.
            assertThat(new DotNetBuildStep(true, FileInclusion.ALL).hasWork(job)).isFalse();
            assertThat(new DotNetBuildStep(false, FileInclusion.ALL).hasWork(job)).isTrue();
        }
    }

    @Test
    void dotnetFailurePointsAtLog() throws Exception {
        repo("sol", "App.sln", "Microsoft Visual Studio Solution File\n");

        // A failing build step makes the command exit with 1.
        assertThat(mod("build", dir.toString())).isEqualTo(1);

        // The log location is given relative to the repository.
        assertThat(out.toString()).contains("The dotnet build failed.")
                .contains("Examine the log output at .moderne/build/build.log");
        assertThat(err.toString()).contains("Built 0 of 1 repository; 1 had build steps that failed.");
    }

    @Test
    void failedDownloadIsReportedAndRepositoryStepsWinOverGlobal() throws Exception {
        // An origin remote and a commit give this repository the origin, path, branch and
        // changeset that the build record in data.json matches.
        Path cached = repo("cached", "app.yml", "a: 1\n");
        String head;
        String branch;
        try (Git git = Git.open(cached.toFile())) {
            git.remoteAdd().setName("origin").setUri(new URIish("https://github.com/org/cached.git")).call();
            git.add().addFilepattern(".").call();
            head = git.commit().setMessage("init").setSign(false).call().name();
            branch = git.getRepository().getBranch();
        }
        // A repository-level build.steps that lists only ResourceBuildStep is expected to win over
        // the global BazelBuildStep, even though a BUILD file is present.
        Path own = repo("own", "BUILD", "", "app.yml", "a: 1\n", ".moderne/moderne.json", "{\"build.steps\": [\"ResourceBuildStep\"]}");
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path data = Files.writeString(dir.resolve("data.json"), "{\"latestBuilds\": [{\"origin\": \"github.com\", \"path\": \"org/cached\", " +
                "\"branch\": \"" + branch + "\", \"changeset\": \"" + head + "\", \"ingested\": \"2024-12-01T10:00:00Z\", " +
                "\"asts\": [{\"url\": \"http://localhost:" + port + "/files\", \"location\": \"org.example:cached:jar:ast:1.0\"}]}]}");
        TenantStandIn.main(new String[]{data.toString(), Integer.toString(port)});
        Files.writeString(home.resolve(".moderne/cli/moderne.json"), "{\"tenant.host\": \"http://localhost:" + port + "\", " +
                "\"build.steps\": [\"BazelBuildStep\"], \"bazel.executable\": \"" + BAZEL + "\"}");

        assertThat(mod("build", dir.toString())).isEqualTo(1);

        // The artifact coordinate org.example:cached:jar:ast:1.0 maps to the path
        // /files/org/example/cached/1.0/cached-1.0-ast.jar, which returns 404.
        assertThat(out.toString()).contains("HTTP 404", "/files/org/example/cached/1.0/cached-1.0-ast.jar").contains("build resources").doesNotContain("build with Bazel");
        // Only own is built; cached counts as the failed repository.
        assertThat(err.toString()).contains("Built 1 of 2 repositories; 1 had build steps that failed.");
        assertThat(fragment(own.resolve(".moderne/build/native"))).containsEntry("app.yml", "a: 1\n");
    }

    @Test
    void saysWhenThereIsNoRepository() {
        // The temp directory has no repositories, so the command exits with 1.
        assertThat(mod("build", dir.toString())).isEqualTo(1);
        assertThat(err.toString()).contains("No git repositories found at " + dir);
    }

    /**
     * Each path and its content are read as a pair at i and i + 1, so an odd count of arguments
     * throws ArrayIndexOutOfBoundsException.
     */
    private Path repo(String name, String... pathsAndTexts) throws Exception {
        Path repo = dir.resolve(name);
        Git.init().setDirectory(repo.toFile()).call().close();
        for (int i = 0; i < pathsAndTexts.length; i += 2) {
            Path file = repo.resolve(pathsAndTexts[i]);
            Files.createDirectories(file.getParent());
            Files.writeString(file, pathsAndTexts[i + 1]);
        }
        return repo;
    }

    private int mod(String... args) {
        // A fresh command line on each call, wired to this test's writers; out and err build up
        // across calls within one test.
        CommandLine commandLine = Mod.commandLine();
        commandLine.setOut(new PrintWriter(out));
        commandLine.setErr(new PrintWriter(err));
        return commandLine.execute(args);
    }

    /**
     * Requires exactly one jar in the directory and returns its entries as a mutable map from path
     * to content.
     */
    private static Map<String, String> fragment(Path dir) throws Exception {
        try (Stream<Path> files = Files.list(dir)) {
            List<Path> jars = files.filter(f -> f.toString().endsWith(".jar")).collect(Collectors.toList());
            assertThat(jars).hasSize(1);
            return new HashMap<>(LstJarFileFragmentWriter.read(jars.get(0)));
        }
    }
}
