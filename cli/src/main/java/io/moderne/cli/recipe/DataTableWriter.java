/*
 * Adds one repository's data table rows to an output and returns how many were added.
 */
package io.moderne.cli.recipe;

import java.io.IOException;

public interface DataTableWriter {
    int append(RepositoryStoredDataTable dataTable) throws IOException;
}
