package io.moderne.cli.parsing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.java.tree.JavaSourceFile;
import org.openrewrite.style.NamedStyles;
import org.openrewrite.xml.tree.Xml;
import org.openrewrite.yaml.style.YamlDefaultStyles;
import org.openrewrite.yaml.tree.Yaml;

/**
 * Detects the styles of the source files with OpenRewrite's autodetectors and adds them to each
 * source file as a {@link NamedStyles} marker. Java and XML styles are detected over all sources;
 * YAML styles per file. OpenRewrite 8.42.0 has no detector for JSON, properties or C#.
 */
public class Autodetections {
    private final Stream<SourceFile> sources;
    private boolean resources;
    private boolean java;
    private final Set<String> styleNames = new TreeSet<>();

    public Autodetections(Stream<SourceFile> sources) {
        this.sources = sources;
    }

    public Autodetections enableResources() {
        resources = true;
        return this;
    }

    /**
     * No C# detector is served, so C# sources get only the resource styles.
     */
    public Autodetections enableCSharp() {
        return enableResources();
    }

    public Autodetections enableAll() {
        resources = true;
        java = true;
        return this;
    }

    /**
     * Consumes the sources and returns them with the detected styles added.
     */
    List<SourceFile> sourceFiles() {
        List<SourceFile> all = sources.collect(Collectors.toList());
        org.openrewrite.java.style.Autodetect.Detector javaDetector = org.openrewrite.java.style.Autodetect.detector();
        org.openrewrite.xml.style.Autodetect.Detector xmlDetector = org.openrewrite.xml.style.Autodetect.detector();
        boolean anyJava = false;
        boolean anyXml = false;
        for (SourceFile sf : all) {
            if (java && sf instanceof JavaSourceFile) {
                javaDetector.sample(sf);
                anyJava = true;
            } else if (resources && sf instanceof Xml.Document) {
                xmlDetector.sample(sf);
                anyXml = true;
            }
        }
        NamedStyles javaStyles = anyJava ? javaDetector.build() : null;
        NamedStyles xmlStyles = anyXml ? xmlDetector.build() : null;

        List<SourceFile> result = new ArrayList<>(all.size());
        for (SourceFile sf : all) {
            NamedStyles styles = null;
            if (sf instanceof JavaSourceFile) {
                styles = javaStyles;
            } else if (sf instanceof Xml.Document) {
                styles = xmlStyles;
            } else if (resources && sf instanceof Yaml.Documents) {
                styles = yamlStyles((Yaml.Documents) sf);
            }
            result.add(withStyles(sf, styles));
        }
        return result;
    }

    /**
     * The names of the styles added by {@link #sourceFiles()}, once it has run.
     */
    Set<String> styleNames() {
        return styleNames;
    }

    private SourceFile withStyles(SourceFile sf, @Nullable NamedStyles styles) {
        if (styles == null) {
            return sf;
        }
        styleNames.add(styles.getName());
        return sf.withMarkers(sf.getMarkers().add(styles));
    }

    private static NamedStyles yamlStyles(Yaml.Documents yaml) {
        return new NamedStyles(Tree.randomId(), "org.openrewrite.yaml.Autodetect", "Auto-detected",
                "Automatically detected styles from a repository's existing code.", Collections.emptySet(),
                Arrays.asList(
                        org.openrewrite.yaml.style.Autodetect.tabsAndIndents(yaml, YamlDefaultStyles.indents()),
                        org.openrewrite.yaml.style.Autodetect.generalFormat(yaml)));
    }
}
