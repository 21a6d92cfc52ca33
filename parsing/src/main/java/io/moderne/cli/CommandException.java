/*
 * Carries a failure to report to the user: a message, suggestions for fixing it, and flags for
 * partial success, showing the cause, and showing the stack. Both public constructors set
 * partialSuccess to false and the two show flags to true. The builder starts from the same
 * defaults and lets each value be changed before build. Messages given as Object go through
 * String.valueOf, so a null message becomes the text "null".
 */
package io.moderne.cli;

import java.util.Arrays;
import java.util.List;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * A failure to show the user: a message, what to do about it, and how much of the cause to print.
 */
@Getter
public class CommandException extends RuntimeException {
    /**
     * Comes from Arrays.asList, so it is a fixed-size list; adding to it or removing from it
     * throws.
     */
    private final List<String> fixSuggestions;
    private final boolean partialSuccess;
    private final boolean showCause;
    private final boolean showStack;

    public CommandException(Object message, String... fixSuggestions) {
        // No cause. The varargs become the suggestions, and with none given the list is empty.
        this(String.valueOf(message), null, Arrays.asList(fixSuggestions), false, true, true);
    }

    public CommandException(String message, Throwable cause) {
        // Has no suggestions, but keeps the cause so that it can be shown.
        this(message, cause, Arrays.asList(), false, true, true);
    }

    /**
     * Every constructor and the builder end here, so all four fields are set in one place.
     */
    private CommandException(String message, @Nullable Throwable cause, List<String> fixSuggestions,
                             boolean partialSuccess, boolean showCause, boolean showStack) {
        super(message, cause);
        this.fixSuggestions = fixSuggestions;
        this.partialSuccess = partialSuccess;
        this.showCause = showCause;
        this.showStack = showStack;
    }

    public static Builder builder(Object message) {
        return new Builder(String.valueOf(message));
    }

    public static class Builder {
        private final String message;
        private @Nullable Throwable cause;
        /**
         * Starts as an empty list, so build without suggest never stores null.
         */
        private List<String> suggestions = Arrays.asList();
        private boolean partialSuccess;
        private boolean showCause = true;
        private boolean showStack = true;

        Builder(String message) {
            this.message = message;
        }

        /**
         * Replaces any earlier suggestions instead of adding to them.
         */
        public Builder suggest(String... suggestions) {
            this.suggestions = Arrays.asList(suggestions);
            return this;
        }

        public Builder cause(@Nullable Throwable cause) {
            this.cause = cause;
            return this;
        }

        public Builder partialSuccess(boolean partialSuccess) {
            this.partialSuccess = partialSuccess;
            return this;
        }

        public Builder showCause(boolean showCause) {
            this.showCause = showCause;
            return this;
        }

        public Builder showStack(boolean showStack) {
            this.showStack = showStack;
            return this;
        }

        public CommandException build() {
            return new CommandException(message, cause, suggestions, partialSuccess, showCause, showStack);
        }
    }
}
