/*
 * Checks the stub's range and field output and which templates it refuses to parse.
 */
package io.github.verils.gotemplate;

import org.junit.jupiter.api.Test;

import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class GoTemplateTest {

    @Test
    void rangesOverListOfMapsWithFieldLookup() throws Exception {
        GoTemplateFactory factory = new GoTemplateFactory();
        factory.parse("study", "{{range .}}{{.name}}={{.size.kb}};{{range .tags}}<{{.}}>{{end}}{{.missing}}|{{end}}");
        StringWriter out = new StringWriter();
        factory.getTemplate("study").execute(List.of(
                Map.of("name", "a", "size", Map.of("kb", 3.0), "tags", List.of("x", "y")),
                Map.of("name", "b", "size", Map.of("kb", 7), "tags", List.of())), out);
        assertThat(out).hasToString("a=3.0;<x><y><no value>|b=7;<no value>|");
    }

    @Test
    void unclosedRangeAndUnknownActionAreParseErrors() {
        GoTemplateFactory factory = new GoTemplateFactory();
        assertThatThrownBy(() -> factory.parse("t", "{{range .}}{{.name}}"))
                .isInstanceOf(TemplateParseException.class);
        // The stub rejects {{if}} as an unknown action, unlike Go templates, which accept it.
        assertThatThrownBy(() -> factory.parse("t", "{{if .x}}{{end}}"))
                .isInstanceOf(TemplateParseException.class);
        assertThatThrownBy(() -> factory.getTemplate("t"))
                .isInstanceOf(TemplateNotFoundException.class);
    }
}
