/*
 * Writes a fragment from three parsed sources, one of them invalid JSON. It then checks that the
 * result is a single jar whose entries give back each source's exact text and whose lst.properties
 * records provenance and counts.
 */
package io.moderne.cli.parsing;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrewrite.Parser;
import org.openrewrite.SourceFile;
import org.openrewrite.json.JsonParser;
import org.openrewrite.marker.LstProvenance;
import org.openrewrite.yaml.YamlParser;

import static org.assertj.core.api.Assertions.assertThat;

class LstJarFileFragmentWriterTest {

    @Test
    void writesReadableFragment(@TempDir Path dir) throws Exception {
        String yaml = "a:\n    b: 1\n";
        String json = "{\"k\": [1, 2]}";
        // The third text is unterminated JSON, so its parse yields an error source. That source
        // still has to be written with its text intact.
        Stream<SourceFile> sources = Stream.of(
                parse(new YamlParser(), yaml, "conf/app.yml"),
                parse(new JsonParser(), json, "data.json"),
                parse(new JsonParser(), "{\"broken\"", "broken.json"));
        Path out = dir.resolve("out");

        new LstJarFileFragmentWriter("1.0", "2", LstProvenance.Type.Cli)
                .write(new Autodetections(sources).enableResources(), dir, out);

        List<Path> fragments = Files.list(out).collect(Collectors.toList());
        // All three sources must go into one fragment, named with a .jar ending.
        assertThat(fragments).singleElement().satisfies(f -> assertThat(f.getFileName().toString()).endsWith(".jar"));
        // Maps entry names to text, so the assertions compare the exact original text, including
        // the YAML's trailing newline.
        Map<String, String> entries = LstJarFileFragmentWriter.read(fragments.get(0));
        assertThat(entries).containsEntry("conf/app.yml", yaml)
                .containsEntry("data.json", json)
                .containsEntry("broken.json", "{\"broken\"");
        Properties props = new Properties();
        props.load(new StringReader(entries.get("META-INF/lst.properties")));
        // root is the directory passed to write. sourceFiles counts the error source along with
        // the two good ones, and styles must name only the YAML autodetected style.
        assertThat(props).containsEntry("type", "Cli")
                .containsEntry("cliVersion", "1.0")
                .containsEntry("astWriteVersion", "2")
                .containsEntry("root", dir.toString())
                .containsEntry("sourceFiles", "3")
                .containsEntry("parseErrors", "1")
                .containsEntry("styles", "org.openrewrite.yaml.Autodetect")
                .containsKey("timestamp");
    }

    private static SourceFile parse(Parser parser, String text, String path) {
        // Takes the first source the parser returns and gives it the relative path that becomes
        // its entry name in the jar.
        return parser.parse(text).findFirst().orElseThrow().withSourcePath(Paths.get(path));
    }
}
