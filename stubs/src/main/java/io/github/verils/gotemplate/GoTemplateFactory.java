// Stand-in for io.github.verils.gotemplate.GoTemplateFactory of the gotemplate library (not served by any registry).
package io.github.verils.gotemplate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses Go templates limited to plain text, {{.}}, {{.Field}} / {{.a.b}} and
 * {{range <field>}}...{{end}} (ranges may nest).
 */
public class GoTemplateFactory {
    private final Map<String, GoTemplate> templates = new HashMap<>();

    public void parse(String name, String text) throws TemplateParseException {
        List<List<GoTemplate.Node>> stack = new ArrayList<>();
        List<GoTemplate.Node> current = new ArrayList<>();
        List<List<String>> rangeFields = new ArrayList<>();
        int pos = 0;
        while (pos < text.length()) {
            int open = text.indexOf("{{", pos);
            if (open < 0) {
                current.add(new GoTemplate.Text(text.substring(pos)));
                break;
            }
            if (open > pos) {
                current.add(new GoTemplate.Text(text.substring(pos, open)));
            }
            int close = text.indexOf("}}", open + 2);
            if (close < 0) {
                throw new TemplateParseException("template: " + name + ": unclosed action");
            }
            // Trim markers are not stripped, so {{- .x}} reaches field with its dash and is
            // rejected. Go instead trims the adjacent whitespace.
            String action = text.substring(open + 2, close).trim();
            pos = close + 2;
            if (action.equals("end")) {
                if (stack.isEmpty()) {
                    throw new TemplateParseException("template: " + name + ": unexpected {{end}}");
                }
                GoTemplate.Range range = new GoTemplate.Range(rangeFields.remove(rangeFields.size() - 1), current);
                current = stack.remove(stack.size() - 1);
                current.add(range);
            } else if (action.startsWith("range ")) {
                rangeFields.add(field(name, action.substring("range ".length()).trim()));
                stack.add(current);
                current = new ArrayList<>();
            } else {
                current.add(new GoTemplate.Field(field(name, action)));
            }
        }
        if (!stack.isEmpty()) {
            throw new TemplateParseException("template: " + name + ": unexpected EOF, {{range}} is not closed by {{end}}");
        }
        templates.put(name, new GoTemplate(current));
    }

    public GoTemplate getTemplate(String name) throws TemplateNotFoundException {
        GoTemplate template = templates.get(name);
        if (template == null) {
            throw new TemplateNotFoundException("template: " + name + " is not defined");
        }
        return template;
    }

    private static List<String> field(String name, String action) throws TemplateParseException {
        if (action.equals(".")) {
            return Collections.emptyList();
        }
        if (!action.matches("(\\.[A-Za-z_][A-Za-z0-9_]*)+")) {
            throw new TemplateParseException("template: " + name + ": unsupported action {{" + action + "}}");
        }
        return Arrays.asList(action.substring(1).split("\\."));
    }
}
