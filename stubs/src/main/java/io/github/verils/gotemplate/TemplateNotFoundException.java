// Stand-in for io.github.verils.gotemplate.TemplateNotFoundException of the gotemplate library (not served by any registry).
package io.github.verils.gotemplate;

public class TemplateNotFoundException extends Exception {
    public TemplateNotFoundException(String message) {
        super(message);
    }
}
