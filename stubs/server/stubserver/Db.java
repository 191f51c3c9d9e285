/*
 * Part of the stand-in server for the app's web API and OSS store (see README): the state it
 * keeps in memory, tables of rows seeded from a plain data file (stubs/data.txt).
 */
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class Db {
    static final int PAGE_SIZE = 10;
    private final Map<String, List<Map<String, String>>> tables = new HashMap<>();
    private final Map<String, Integer> lastId = new HashMap<>();

    /** Each line of the file: a table name, then tab-separated key=value fields; # starts a comment. */
    Db(Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\t");
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 1; i < fields.length; i++) {
                int eq = fields[i].indexOf('=');
                row.put(fields[i].substring(0, eq), fields[i].substring(eq + 1));
            }
            insert(fields[0], row);
        }
    }

    synchronized List<Map<String, String>> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** Adds row, giving it the next id of its table unless it has one. */
    synchronized Map<String, String> insert(String table, Map<String, String> row) {
        int id = row.containsKey("id") ? Integer.parseInt(row.get("id")) : lastId.getOrDefault(table, 0) + 1;
        lastId.put(table, Math.max(id, lastId.getOrDefault(table, 0)));
        row.put("id", String.valueOf(id));
        table(table).add(row);
        return row;
    }

    synchronized List<Map<String, String>> where(String table, Predicate<Map<String, String>> test) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> row : table(table)) {
            if (test.test(row)) {
                found.add(row);
            }
        }
        return found;
    }

    /** The first row whose key holds value, or null. */
    Map<String, String> find(String table, String key, String value) {
        List<Map<String, String>> found = where(table, r -> value.equals(r.get(key)));
        return found.isEmpty() ? null : found.get(0);
    }

    /** Page page (from 1; "" is 1) of rows, newest (highest id) first. */
    static <T> List<T> page(List<T> rows, String page, boolean newestFirst) {
        List<T> ordered = new ArrayList<>(rows);
        if (newestFirst) {
            java.util.Collections.reverse(ordered);
        }
        int n = page.isEmpty() ? 1 : Math.max(1, Integer.parseInt(page));
        int from = Math.min(ordered.size(), (n - 1) * PAGE_SIZE);
        return new ArrayList<>(ordered.subList(from, Math.min(ordered.size(), from + PAGE_SIZE)));
    }
}
