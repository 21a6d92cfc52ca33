// Stand-in for io.github.verils.gotemplate.TemplateExecutionException of the gotemplate library (not served by any registry).
package io.github.verils.gotemplate;

public class TemplateExecutionException extends Exception {
    public TemplateExecutionException(String message) {
        super(message);
    }
}
