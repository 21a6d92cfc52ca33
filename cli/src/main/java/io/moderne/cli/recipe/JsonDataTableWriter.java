package io.moderne.cli.recipe;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import io.moderne.cli.ui.IndentProgressBar;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

/**
 * Appends a data table's rows to one JSON array in a file, each row an object of the chosen fields
 * (all columns when none are chosen) with string values. The array is closed after every append,
 * and the next append reopens it.
 */
public class JsonDataTableWriter implements DataTableWriter {
    private static final String CLOSE = "\n]\n";

    private final Path outputFile;
    private final List<String> fields;

    public JsonDataTableWriter(Path outputFile, IndentProgressBar progressBar, List<String> fields) {
        this.outputFile = outputFile;
        this.fields = fields;
    }

    @Override
    public int append(RepositoryStoredDataTable dataTable) throws IOException {
        List<String> header = dataTable.getHeader();
        StringBuilder json = new StringBuilder();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        for (List<String> row : dataTable.getRows()) {
            JsonObject object = new JsonObject();
            for (String field : fields.isEmpty() ? header : fields) {
                int column = header.indexOf(field);
                if (column >= 0 && column < row.size()) {
                    object.addProperty(field, row.get(column));
                }
            }
            json.append(json.length() > 0 ? ",\n" : "\n").append(gson.toJson(object));
        }
        try (FileChannel channel = FileChannel.open(outputFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            long end = channel.size() - CLOSE.length();
            if (end < 0) {
                json.insert(0, '[');
            } else {
                // drop the closing bracket; "[" alone is an array without elements
                channel.truncate(end);
                if (end > 1 && json.length() > 0) {
                    json.insert(0, ',');
                }
            }
            channel.position(channel.size());
            channel.write(ByteBuffer.wrap(json.append(CLOSE).toString().getBytes(StandardCharsets.UTF_8)));
        }
        return dataTable.getRows().size();
    }
}
