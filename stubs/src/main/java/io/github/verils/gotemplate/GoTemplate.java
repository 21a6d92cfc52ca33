// Stand-in for io.github.verils.gotemplate.GoTemplate of the gotemplate library (not served by any registry).
package io.github.verils.gotemplate;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

public class GoTemplate {
    interface Node {
        void execute(Object dot, Writer writer) throws TemplateExecutionException, IOException;
    }

    private final List<Node> nodes;

    GoTemplate(List<Node> nodes) {
        this.nodes = nodes;
    }

    public void execute(Object data, Writer writer) throws TemplateExecutionException, IOException {
        execute(nodes, data, writer);
    }

    private static void execute(List<Node> nodes, Object dot, Writer writer) throws TemplateExecutionException, IOException {
        for (Node node : nodes) {
            node.execute(dot, writer);
        }
    }

    static Object lookup(List<String> path, Object dot) throws TemplateExecutionException {
        Object value = dot;
        for (String key : path) {
            // Fields resolve only through Maps here, while Go templates also read struct fields.
            if (!(value instanceof Map)) {
                throw new TemplateExecutionException("can't evaluate field " + key + " in " +
                        (value == null ? "nil" : value.getClass().getSimpleName()));
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    static class Text implements Node {
        private final String text;

        Text(String text) {
            this.text = text;
        }

        @Override
        public void execute(Object dot, Writer writer) throws IOException {
            writer.write(text);
        }
    }

    static class Field implements Node {
        private final List<String> path;

        Field(List<String> path) {
            this.path = path;
        }

        @Override
        public void execute(Object dot, Writer writer) throws TemplateExecutionException, IOException {
            Object value = lookup(path, dot);
            // Go prints a missing map entry as <no value>
            writer.write(value == null ? "<no value>" : value.toString());
        }
    }

    static class Range implements Node {
        private final List<String> path;
        private final List<Node> body;

        Range(List<String> path, List<Node> body) {
            this.path = path;
            this.body = body;
        }

        @Override
        public void execute(Object dot, Writer writer) throws TemplateExecutionException, IOException {
            Object value = lookup(path, dot);
            if (value == null) {
                return;
            }
            // A Map is not Iterable, so ranging over one throws here, unlike Go templates, which
            // range over a map's values in key order.
            if (!(value instanceof Iterable)) {
                throw new TemplateExecutionException("range can't iterate over " + value);
            }
            for (Object element : (Iterable<?>) value) {
                GoTemplate.execute(body, element, writer);
            }
        }
    }
}
