/*
 * Compares two uploaded text files as sets of lines, so line order and repeated lines don't affect
 * the result. Both files are read as UTF-8, each line is rewritten by fixed text rules, and the
 * normalized sets are tested for equality. When they differ, the response also carries a set of
 * normalized lines. The controller holds no state between requests.
 */
package com.privitra.autotest.autotestcompare.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api")
@Api(value = "CSV Comparison API", tags = "CSV Comparison")
public class SetMethodController {

    /**
     * No HTTP method is set, so any method reaches this mapping. Both files are required, and no
     * charset detection is done.
     */
    @RequestMapping(value = "/compare", produces = "application/json; charset=UTF-8")
    @ApiOperation(value = "Compare two CSV files", notes = "This API compares the contents of two CSV files.")
    public Map<String, Object> compareCsvFiles(
                                               @ApiParam(value = "CSV file-1", required = true) @RequestParam("file1") MultipartFile file1,
                                               @ApiParam(value = "CSV file-2", required = true) @RequestParam("file2") MultipartFile file2) throws IOException {

        // Read both files into sets
        Set<String> file1Set = readCsvToSet(file1, StandardCharsets.UTF_8);
        Set<String> file2Set = readCsvToSet(file2, StandardCharsets.UTF_8);

        // Normalize the sets based on custom rules
        Set<String> normalizedFile1Set = normalizeSet(file1Set);
        // Normalizing can merge distinct lines; for example, "1,000" and "1000" both become
        // "1000".
        Set<String> normalizedFile2Set = normalizeSet(file2Set);
        
        // Prepare the result map
        Map<String, Object> result = new HashMap<>();

        // Compare the normalized sets
        boolean identical = normalizedFile1Set.equals(normalizedFile2Set);
        result.put("identical", identical);

        if (!identical) {
            // Find differences
            Set<String> differences = new HashSet<>(normalizedFile1Set);
            differences.addAll(normalizedFile2Set); // Union of both sets
            // Example: file 1 {a, b} and file 2 {b, c} give {c}, and "a" is not reported.
            differences.removeAll(normalizedFile1Set); // Keep only lines found solely in file 2

            result.put("differences", differences);
        }

        return result;
    }

    private Set<String> normalizeSet(Set<String> inputSet) {
        Set<String> normalizedSet = new HashSet<>();
        for (String value : inputSet) {
            String normalizedValue = applyCustomRules(value);
            normalizedSet.add(normalizedValue);
        }
        return normalizedSet;
    }

    /**
     * Rule order matters: stripping a trailing ",00" before removing all commas turns "1,234,00"
     * into "1234", whereas removing the commas first would give "123400".
     */
    private String applyCustomRules(String value) {
        // Apply the custom rules
        value = value.replaceAll(",00$", ""); // Remove trailing ",00"
        value = value.replaceAll(",", ""); // Remove all commas
        value = value.replaceAll("1年", "一年");
        // Drops a decimal point followed only by zeros at the end, so "12.00" becomes "12" while
        // "12.50" is kept.
        value = value.replaceAll("\\.0+$", "");
        // matches tests the whole value rather than a substring, so a line that has the term among
        // other text is left unchanged.
        if (value.matches("\\b統一編號\\b")) {
            value = "統一編號/戶名";
        } else if (value.matches("\\b戶名\\b")) {
            value = "統一編號/戶名";
        }
        return value;
    }

    private Set<String> readCsvToSet(MultipartFile file, Charset charset) throws IOException {
        Set<String> resultSet = new HashSet<>();

        try (BufferedReader br = new BufferedReader(new InputStreamReader(file.getInputStream(), charset))) {
            String line;
            while ((line = br.readLine()) != null) {
                resultSet.add(line);
            }
        }

        return resultSet;
    }
}
