package io.moderne.cli.commands.git;

import io.moderne.cli.Repository;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.ui.IndentProgressBar;

import java.nio.file.Path;
import java.util.List;

import picocli.CommandLine;

public abstract class PostRecipeRunCommand extends StandardCommand {
    @CommandLine.Parameters(index = "0", description = "A repository, or a directory that holds repositories.")
    protected Path path;

    protected List<Repository> listRepositories() {
        throw new UnsupportedOperationException();
    }

    protected String recipeRunDirName() {
        throw new UnsupportedOperationException();
    }

    protected void showPartition(IndentProgressBar progressBar, Repository partition) {
        throw new UnsupportedOperationException();
    }

    protected void showMessage(String message) {
        throw new UnsupportedOperationException();
    }

    protected void showMessages(List<String> messages) {
        throw new UnsupportedOperationException();
    }

    public abstract boolean shouldSkipPostRun();
}
