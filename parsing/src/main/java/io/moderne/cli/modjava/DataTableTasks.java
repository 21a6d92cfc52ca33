package io.moderne.cli.modjava;

import com.google.gson.JsonObject;

import io.moderne.cli.utils.CsvUtils;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;
import org.openrewrite.polyglot.ProgressBar;

public class DataTableTasks {
    /**
     * Writes the CSV file's header and rows to one sheet, named by the data table's simple name
     * (Excel cuts sheet names at 31 characters, which would leave only the package of a full name).
     */
    public static void toXlsx(JsonObject task, ProgressBar progress) throws Exception {
        String name = task.get("dataTableName").getAsString();
        List<List<String>> records = CsvUtils.read(Paths.get(task.get("csv").getAsString()));
        try (OutputStream out = Files.newOutputStream(Paths.get(task.get("output").getAsString()))) {
            Workbook workbook = new Workbook(out, "mod", "1.0");
            Worksheet sheet = workbook.newWorksheet(name.substring(name.lastIndexOf('.') + 1));
            for (int r = 0; r < records.size(); r++) {
                for (int c = 0; c < records.get(r).size(); c++) {
                    sheet.value(r, c, records.get(r).get(c));
                }
            }
            workbook.finish();
        }
    }
}
