/*
 * Exposes REST endpoints that compare two uploaded files, CSV or Excel, as key-to-text maps built
 * either from rows or from columns. Three upload endpoints fill state held on the controller
 * instance: required keys, a key renaming map and a list of terms stripped from values. The
 * compare endpoint reads that state. A comparison detects each file's charset, parses both files
 * into maps, normalizes keys and values, and splits all keys into an equal group and per-file
 * differences. The outcome flag is true only when every required key landed in the equal group, so
 * required keys must be uploaded before comparing or the compare call throws.
 */
package com.privitra.autotest.autotestcompare.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.mozilla.universalchardet.UniversalDetector;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api")
@Api(value = "File Comparison API", tags = "File Comparison")
public class HashMapMethodController {

    /**
     * Replaced wholesale by uploadRequiredKeys. compareFiles throws while it is empty, and each
     * entry is matched exactly against the normalized keys in the equal group.
     */
    private List<String> requiredKeys = new ArrayList<>();
    /**
     * Maps a raw key to its replacement key and is replaced by uploadKeyMapping; while it is
     * empty, normalizeKey returns every key unchanged.
     */
    private Map<String, String> keyNormalizationMap = new HashMap<>();
    /**
     * Literal terms that normalizeValue removes from every value, in list order; while it is
     * empty, values are only trimmed.
     */
    private List<String> valueNormalizationList = new ArrayList<>();
    
    @RequestMapping(value = "/uploadRequiredKeys", method = RequestMethod.POST)
    @ApiOperation(value = "Upload Required Keys", notes = "Upload a .txt file with required keys for comparison")
    public String uploadRequiredKeys(@ApiParam(value = "file", required = false) @RequestParam(value = "file", required = false) MultipartFile file) throws IOException {
        // A missing or empty upload returns a prompt message and leaves the previously stored keys
        // in place.
        if (file == null || file.isEmpty()) {
            return "請上傳一個要比較欄位的文字檔。" ;
        }

        // Replaces the stored list rather than appending to it, so a second upload drops the keys
        // from the first.
        requiredKeys = readRequiredKeys(file);
        return "需要比較的欄位已經上傳完成" ;
    }

    private List<String> readRequiredKeys(MultipartFile file) throws IOException {
        List<String> keys = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(file.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Each line, blank ones included, is trimmed and kept as one key.
                keys.add(line.trim());
            }
        }
        return keys;
    }

    /**
     * No HTTP method is set, so this mapping answers any method. The parameters are declared
     * optional so that a missing one reaches the check below and gets a JSON error instead of a
     * framework error.
     */
    @RequestMapping(value = "/comparefile", produces = "application/json; charset=UTF-8")
    @ApiOperation(value = "Compare two files (CSV or Excel)", notes = "This API compares the contents of two files.")
    public Map<String, Object> compareFiles(
                           @ApiParam(value = "File-1", required = true) @RequestParam(value = "file1", required = false) MultipartFile file1,
                           @ApiParam(value = "File-2", required = true) @RequestParam(value = "file2", required = false) MultipartFile file2,
                           @ApiParam(value = "Comparison type (row/column)", required = true) @RequestParam(value = "type", required = false) String type) throws IOException {
    	Map<String, Object> response = new HashMap<>();
    	
        if (file1 == null || file2 == null || type == null || type.isEmpty()) {
            response.put("error", "請上傳兩個文件並指定比對類型（row/column）。") ;
        	return response;
        }

        // The charset is detected per file but used only on the CSV path; Excel parsing ignores
        // it.
        Charset charset1 = detectCharset(file1);
        Charset charset2 = detectCharset(file2);

        Map<String, String> file1Map = readFileToMap(file1, type, charset1);
        Map<String, String> file2Map = readFileToMap(file2, type, charset2);

        // The result holds a "same" map and a "differences" map with "file1" and "file2" entries;
        // the cast below relies on that layout.
        Map<String, Object> result = computeSymmetricDifference(file1Map, file2Map);
        Map<String, String> same = (Map<String, String>) result.get("same");
        
        
        // This check runs after both files are parsed and compared, and the exception ends the
        // request without returning the result map.
        if (requiredKeys.isEmpty()) { // 如果要比較的欄位文字檔為空
            throw new IllegalArgumentException("比較檔案前請先上傳需要比較的欄位檔案");
        }

        // Required keys are not normalized, so they must equal keys as they are after key mapping.
        // Example: required [A, B] with same holding only A gives false.
        boolean outcome = requiredKeys.stream().allMatch(same::containsKey);
        result.put("outcome", outcome);

        return result;
    }

    /**
     * Feeds the file's bytes to the universal detector and then asks for its guess. It opens its
     * own stream, separate from the one that is later parsed.
     */
    private Charset detectCharset(MultipartFile file) throws IOException {
        byte[] buf = new byte[4096];
        UniversalDetector detector = new UniversalDetector(null);

        try (InputStream inputStream = file.getInputStream()) {
            int nread;
            // Reads in 4096-byte blocks and stops early once the detector reports it is done, so a
            // large file need not be read whole.
            while ((nread = inputStream.read(buf)) > 0 && !detector.isDone()) {
                detector.handleData(buf, 0, nread);
            }
            detector.dataEnd();
        }

        String encoding = detector.getDetectedCharset();
        detector.reset();

        // An encoding that could not be detected falls back to UTF-8.
        return encoding != null ? Charset.forName(encoding) : StandardCharsets.UTF_8;
    }

    private Map<String, String> readFileToMap(MultipartFile file, String type, Charset charset) throws IOException {
        String fileName = file.getOriginalFilename();
        // The extension test is case-sensitive and a null name counts as CSV, so "DATA.XLSX" is
        // parsed as text.
        if (fileName != null && (fileName.endsWith(".xlsx") || fileName.endsWith(".xls"))) {
            return readExcelToMap(file, type);
        } else {
            return readCsvToMap(file, type, charset);
        }
    }

    /**
     * Splits each line on every comma, with no quote handling, then builds the map in row or
     * column shape; an unrecognized type yields an empty map.
     */
    private Map<String, String> readCsvToMap(MultipartFile file, String type, Charset charset) throws IOException {
        Map<String, String> resultMap = new LinkedHashMap<>();

        try (BufferedReader br = new BufferedReader(new InputStreamReader(file.getInputStream(), charset))) {
            List<List<String>> data = new ArrayList<>();
            String line;
            while ((line = br.readLine()) != null) {
                // String.split drops trailing empty fields, so "x," becomes one field and that
                // line is skipped in row mode.
                data.add(Arrays.asList(line.split(",")));
            }

            if ("row".equalsIgnoreCase(type)) {
                for (List<String> row : data) {
                    if (row.size() > 1) {
                        // The first field is the key and the rest are joined with ", ", so "A,1,2"
                        // gives A -> "1, 2". A repeated key overwrites the earlier value but keeps
                        // its first position.
                        resultMap.put(row.get(0), String.join(", ", row.subList(1, row.size())));
                    }
                }
            } else if ("column".equalsIgnoreCase(type) && !data.isEmpty()) {
                // The width of the first line decides how many columns are built; fields beyond
                // that width in later lines are ignored.
                int numCols = data.get(0).size();
                for (int col = 0; col < numCols; col++) {
                    StringBuilder colData = new StringBuilder();
                    for (List<String> row : data) {
                        if (col < row.size()) {
                            colData.append(row.get(col)).append(" ");
                        }
                    }
                    // Example: lines "a,b" and "c,d" give Column 0 -> "a c" and Column 1 -> "b d".
                    // A short line adds nothing to the columns it lacks.
                    resultMap.put("Column " + col, colData.toString().trim());
                }
            }
        }

        return resultMap;
    }

    /**
     * Reads only the first sheet and uses each cell's toString text, building the same row or
     * column shapes as the CSV reader but from POI cells.
     */
    private Map<String, String> readExcelToMap(MultipartFile file, String type) throws IOException {
        Map<String, String> resultMap = new LinkedHashMap<>();

        try (Workbook workbook = WorkbookFactory.create(file.getInputStream())) {
            Sheet sheet = workbook.getSheetAt(0);

            if ("row".equalsIgnoreCase(type)) {
                for (Row row : sheet) {
                    // The loop runs to the last column, so values after an empty cell are kept.
                    // Values here are joined with a single space, while the CSV reader joins
                    // them with ", ".
                    if (row.getPhysicalNumberOfCells() > 1) {
                        Cell keyCell = row.getCell(0);
                        StringBuilder rowData = new StringBuilder();
                        for (int i = 1; i < row.getLastCellNum(); i++) {
                            Cell cell = row.getCell(i);
                            if (cell != null) {
                                rowData.append(cell.toString()).append(" ");
                            }
                        }
                        // A row whose first cell is absent is skipped even if its other cells hold
                        // values.
                        if (keyCell != null) {
                            resultMap.put(keyCell.toString(), rowData.toString().trim());
                        }
                    }
                }
            } else if ("column".equalsIgnoreCase(type) && sheet.getPhysicalNumberOfRows() > 0) {
                // The column count comes from the last column of the first row in the sheet.
                int numCols = sheet.getRow(sheet.getFirstRowNum()).getLastCellNum();
                for (int col = 0; col < numCols; col++) {
                    StringBuilder colData = new StringBuilder();
                    // The sheet iterator visits only rows that exist, and a missing cell adds
                    // nothing, so gaps leave no placeholder in the joined text.
                    for (Row row : sheet) {
                        Cell cell = row.getCell(col);
                        if (cell != null) {
                            colData.append(cell.toString()).append(" ");
                        }
                    }
                    resultMap.put("Column " + col, colData.toString().trim());
                }
            }
        }

        return resultMap;
    }

    /**
     * Unions the keys of both normalized maps and puts each key into same when both sides hold
     * equal values, or into the per-file diff maps otherwise. Example: {A:1, B:2} against {A:1,
     * B:3, C:4} gives same {A:1}, file1 {B:2} and file2 {B:3, C:4}.
     */
    private Map<String, Object> computeSymmetricDifference(Map<String, String> map1, Map<String, String> map2) {
        Map<String, Object> result = new LinkedHashMap<>();
        Map<String, String> same = new LinkedHashMap<>();
        Map<String, Map<String, String>> differences = new LinkedHashMap<>();
        Map<String, String> file1Diffs = new LinkedHashMap<>();
        Map<String, String> file2Diffs = new LinkedHashMap<>();

        Map<String, String> normalizedMap1 = normalizeMap(map1);
        Map<String, String> normalizedMap2 = normalizeMap(map2);

        // A HashSet drives the loop, so the output maps follow hash order rather than file order.
        Set<String> allKeys = new HashSet<>(normalizedMap1.keySet());
        allKeys.addAll(normalizedMap2.keySet());

        for (String key : allKeys) {
            String valueInFile1 = normalizedMap1.get(key);
            String valueInFile2 = normalizedMap2.get(key);

            if (valueInFile1 != null && valueInFile2 != null && valueInFile1.equals(valueInFile2)) {
                same.put(key, valueInFile1);
            } else {
                // A key missing from one side lands only in the other side's diff map.
                if (valueInFile1 != null) {
                    file1Diffs.put(key, valueInFile1);
                }
                if (valueInFile2 != null) {
                    file2Diffs.put(key, valueInFile2);
                }
            }
        }

        differences.put("file1", file1Diffs);
        differences.put("file2", file2Diffs);

        result.put("same", same);
        result.put("differences", differences);
        return result;
    }

    /**
     * Two raw keys that map to the same name collapse into one entry here, and the later entry's
     * value wins.
     */
    private Map<String, String> normalizeMap(Map<String, String> inputMap) {
        Map<String, String> normalizedMap = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : inputMap.entrySet()) {
            String normalizedKey = normalizeKey(entry.getKey());
            String normalizedValue = normalizeValue(entry.getValue());
            normalizedMap.put(normalizedKey, normalizedValue);
        }
        return normalizedMap;
    }

    /**
     * Unlike the required-keys upload, this file is mandatory and is not checked for emptiness;
     * the whole mapping is replaced.
     */
    @RequestMapping(value = "/adjustedKeysFile", method = RequestMethod.POST)
    @ApiOperation(value = "Upload Key Mapping", notes = "Upload a .txt file with key mappings for normalization")
    public String uploadKeyMapping(@RequestParam("file") MultipartFile file) throws IOException {
        keyNormalizationMap = readKeyMapping(file);
        return "Key mapping uploaded successfully";
    }

    private Map<String, String> readKeyMapping(MultipartFile file) throws IOException {
        Map<String, String> map = new HashMap<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(file.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Only lines with exactly one "=" and text after it split into two parts, so
                // "a=b=c" and "a=" are ignored. A repeated left side keeps its last mapping.
                String[] parts = line.split("=");
                if (parts.length == 2) {
                    map.put(parts[0].trim(), parts[1].trim());
                }
            }
        }
        return map;
    }

    @RequestMapping(value = "/adjustedValuesFile", method = RequestMethod.POST)
    @ApiOperation(value = "Upload Value Mapping", notes = "Upload a .txt file with values to normalize")
    public String uploadValueMapping(@RequestParam("file") MultipartFile file) throws IOException {
        // Replaces the whole term list, with each trimmed line becoming one term.
        valueNormalizationList = readValueMapping(file);
        return "Value mapping uploaded successfully";
    }

    private List<String> readValueMapping(MultipartFile file) throws IOException {
        List<String> list = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(file.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                list.add(line.trim());
            }
        }
        return list;
    }

    private String normalizeKey(String key) {
        // Uses an exact, single-step lookup on the raw key: mappings are not chained, and unmapped
        // keys pass through unchanged.
        return keyNormalizationMap.getOrDefault(key, key);
    }

    private String normalizeValue(String value) {
        if (value == null) {
            return null;
        }

        // Terms are removed literally, not as regex, and in list order, so an earlier removal can
        // create a match for a later term. Example: the term "元" turns "100元 " into "100".
        for (String term : valueNormalizationList) {
            value = value.replace(term, "");
        }
        return value.trim();
    }
}
