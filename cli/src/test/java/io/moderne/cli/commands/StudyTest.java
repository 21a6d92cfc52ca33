/*
 * Tests the study command over two repositories built in a temporary directory, each with a .git
 * directory and CSV tables under .moderne/run/run1. setUp points user.home into the temporary
 * directory and writes three tables, and tearDown puts the previous home back. Each study call
 * makes a fresh command line, writes both output streams to the shared buffer, and returns the
 * exit code. The tests check the combined CSV and JSON output, the conversion to an xlsx workbook,
 * and what happens when no table is named.
 */
package io.moderne.cli.commands;

import com.google.gson.Gson;

import io.moderne.cli.Mod;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

import static org.assertj.core.api.Assertions.assertThat;

class StudyTest {
    @TempDir
    Path dir;
    String home;
    StringWriter out = new StringWriter();

    @BeforeEach
    void setUp() throws IOException {
        home = System.getProperty("user.home");
        System.setProperty("user.home", dir.resolve("home").toString());
        // Repository a gets Rows with two rows plus a second table, Other. Repository b gets Rows
        // with three rows, one of them a quoted field that contains a comma, so the combined Rows
        // table has 2 + 3 = 5 rows.
        table("a", "org.example.Rows", "name,count\nalpha,1\nbeta,2\n");
        table("a", "org.example.Other", "path\nA.java\n");
        table("b", "org.example.Rows", "name,count\ngamma,3\ndelta,4\n\"eps,ilon\",5\n");
    }

    @AfterEach
    void tearDown() {
        System.setProperty("user.home", home);
    }

    @Test
    void combinesTheTableOfEveryRepository() throws IOException {
        Path csv = dir.resolve("rows.csv");
        assertThat(study("--data-table", "org.example.Rows", "--csv", "-o", csv.toString())).isZero();
        assertThat(out.toString()).contains("a total of 5 rows");
        // Six lines means one header and five rows, so only one of the two files' headers is kept.
        // The field with a comma stays quoted in the output.
        assertThat(Files.readAllLines(csv)).hasSize(6).contains("name,count", "\"eps,ilon\",5");

        // Clears the buffer so that the JSON search below sees only the second run's output.
        out.getBuffer().setLength(0);
        assertThat(study("--data-table", "org.example.Rows", "--json", "name")).isZero();
        String printed = out.toString();
        // Takes the text from the first '[' to the last ']' so that Gson parses only the printed
        // array and not the surrounding messages.
        List<Object> rows = new Gson().fromJson(printed.substring(printed.indexOf('['), printed.lastIndexOf(']') + 1), List.class);
        // Since a row equals a one-entry map, selecting "name" drops the count column from that
        // row.
        assertThat(rows).hasSize(5).contains(Map.of("name", "eps,ilon"));
    }

    @Test
    void convertsToWorkbook() throws IOException {
        Path xlsx = dir.resolve("rows.xlsx");
        assertThat(study("--data-table", "org.example.Rows", "-o", xlsx.toString())).isZero();
        try (ZipFile zip = new ZipFile(xlsx.toFile())) {
            String sheet = new String(zip.getInputStream(zip.getEntry("xl/worksheets/sheet1.xml")).readAllBytes());
            // Splitting on "<row " gives the text before the first row plus one piece per row: 1 +
            // 6, for the header row and five data rows.
            assertThat(sheet.split("<row ")).hasSize(1 + 6);
            // The sheet takes the simple name of the table, so org.example.Rows becomes "Rows".
            assertThat(new String(zip.getInputStream(zip.getEntry("xl/workbook.xml")).readAllBytes())).contains("name=\"Rows\"");
        }
    }

    @Test
    void listsTheTablesWhenNoneIsNamed() {
        // With no --data-table the command exits with 1, but first it lists every table it found
        // across the repositories.
        assertThat(study()).isEqualTo(1);
        assertThat(out.toString()).contains("> org.example.Rows", "> org.example.Other", "Data table name must be provided.");
    }

    private void table(String repository, String name, String csv) throws IOException {
        Path root = dir.resolve("repos").resolve(repository);
        Files.createDirectories(root.resolve(".git"));
        Files.writeString(Files.createDirectories(root.resolve(".moderne/run/run1")).resolve(name + ".csv"), csv);
    }

    private int study(String... args) {
        CommandLine mod = Mod.commandLine();
        // Both streams go to the same buffer, so assertions can match error messages such as the
        // one at the end of listsTheTablesWhenNoneIsNamed.
        mod.setOut(new PrintWriter(out));
        mod.setErr(new PrintWriter(out));
        // Two extra slots hold the subcommand name and the repositories root, which come before
        // the caller's arguments.
        String[] all = new String[args.length + 2];
        all[0] = "study";
        all[1] = dir.resolve("repos").toString();
        System.arraycopy(args, 0, all, 2, args.length);
        return mod.execute(all);
    }
}
