// Stand-in for io.github.verils.gotemplate.TemplateParseException of the gotemplate library (not served by any registry).
package io.github.verils.gotemplate;

public class TemplateParseException extends Exception {
    public TemplateParseException(String message) {
        super(message);
    }
}
