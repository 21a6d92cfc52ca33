/*
 * Builds an OpenRewrite parsing context whose listener drives a progress bar, and whose Java
 * parser downloads its classpath into a rewrite-classpath folder under the CLI configuration root.
 */
package io.moderne.cli.parsing;

import io.moderne.cli.config.ConfigurationDirectory;

import java.util.function.Consumer;

import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.Parser;
import org.openrewrite.SourceFile;
import org.openrewrite.java.JavaParserExecutionContextView;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.tree.ParsingEventListener;
import org.openrewrite.tree.ParsingExecutionContextView;

public class ProgressExecutionContext {

    public static ParsingExecutionContextView build(ProgressBar progressBar) {
        // This overload discards every error, so callers that need failures reported should pass
        // their own handler to the two-argument form.
        return build(t -> {
        }, progressBar);
    }

    public static ParsingExecutionContextView build(Consumer<Throwable> onError, ProgressBar progressBar) {
        InMemoryExecutionContext executionContext = new InMemoryExecutionContext(onError);
        // Both views wrap the same in-memory context, so this download target stays in effect
        // through the returned parsing view.
        JavaParserExecutionContextView.view(executionContext)
                .setParserClasspathDownloadTarget(ConfigurationDirectory.getRootDir().resolve("rewrite-classpath").toFile());

        return ParsingExecutionContextView.view(executionContext)
                .setParsingListener(new ParsingEventListener() {
                    @Override
                    public void intermediateMessage(String message) {
                        progressBar.intermediateResult(message);
                    }

                    @Override
                    public void startedParsing(Parser.Input input) {
                        // Shows the path of the file being parsed, while parsed advances the bar
                        // once per finished file.
                        progressBar.setExtraMessage(input.getPath().toString());
                    }

                    @Override
                    public void parsed(Parser.Input input, SourceFile sourceFile) {
                        progressBar.step();
                    }
                });
    }
}
