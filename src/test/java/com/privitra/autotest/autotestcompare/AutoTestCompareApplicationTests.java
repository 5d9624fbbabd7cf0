/*
 * Integration tests for the file comparison service, run against the booted application. Most
 * requests go through MockMvc, and one goes over real HTTP on the random port. Each test first
 * uploads a list of required keys and optional key and value mapping files. It then posts two
 * files to /api/comparefile with type row or column and checks the JSON fields same, differences
 * and outcome. /api/compare is tested apart as a line set comparison. Helpers wrap text or
 * in-memory Excel workbooks as multipart parts.
 */
package com.privitra.autotest.autotestcompare;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The controllers keep their uploads between requests, so each test uploads what it relies on.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class AutoTestCompareApplicationTests {

	/**
	 * Sends requests through the servlet layer without a network; used by every test except the
	 * one that reads a failed request's status.
	 */
	@Autowired
	private MockMvc mvc;

	/**
	 * Real HTTP client bound to the random port, so a failing request comes back as an ordinary
	 * response with a status and body.
	 */
	@Autowired
	private TestRestTemplate rest;

	@Test
	void swaggerDocumentsFiveEndpointsWithFormFiles() throws Exception {
		// Checks that the generated API docs list each endpoint with its tag and describe the
		// uploads as form data parameters of type file.
		mvc.perform(get("/v2/api-docs"))
				.andExpect(jsonPath("$.paths['/api/uploadRequiredKeys'].post.tags[0]").value("File Comparison"))
				.andExpect(jsonPath("$.paths['/api/adjustedKeysFile'].post.parameters[0].in").value("formData"))
				.andExpect(jsonPath("$.paths['/api/adjustedValuesFile'].post.parameters[0].type").value("file"))
				.andExpect(jsonPath("$.paths['/api/comparefile'].post.parameters[0].type").value("file"))
				.andExpect(jsonPath("$.paths['/api/compare'].post.tags[0]").value("CSV Comparison"));
		mvc.perform(get("/swagger-ui.html")).andExpect(content().string(containsString("swagger")));
	}

	@Test
	void emptyRequiredKeysUploadKeepsTheKeysBefore() throws Exception {
		// A one-key upload first sets a known key list, so the next two uploads can be checked
		// against it.
		upload("/api/uploadRequiredKeys", "a\n")
				.andExpect(content().contentType("text/plain;charset=UTF-8"))
				.andExpect(content().string("需要比較的欄位已經上傳完成"));
		// An empty file and a request with no part at all both get the same prompt.
		upload("/api/uploadRequiredKeys", "").andExpect(content().string("請上傳一個要比較欄位的文字檔。"));
		mvc.perform(multipart("/api/uploadRequiredKeys")).andExpect(content().string("請上傳一個要比較欄位的文字檔。"));
		// Empty mapping uploads keep mappings left by earlier tests from changing the keys.
		upload("/api/adjustedKeysFile", "");
		upload("/api/adjustedValuesFile", "");
		// Key a matches and key b differs, yet outcome is true because only a is required. That
		// holds only if the empty uploads above left the key list unchanged.
		compare("row", file("file1", "a.csv", "a,1\nb,2\n"), file("file2", "b.csv", "a,1\nb,3\n"))
				.andExpect(jsonPath("$.outcome").value(true));
	}

	@Test
	void rowComparisonMapsKeysAndCleansValuesFirst() throws Exception {
		// Requires id and name; the mapping renames ID to id, and the value rule strips NT$ before
		// comparing.
		upload("/api/uploadRequiredKeys", "id\nname\n");
		upload("/api/adjustedKeysFile", "ID=id\n").andExpect(content().string("Key mapping uploaded successfully"));
		upload("/api/adjustedValuesFile", "NT$\n").andExpect(content().string("Value mapping uploaded successfully"));
		// Traced: ID,1 becomes id with value 1 and matches. NT$100,A becomes "100, A", so CSV
		// values after the key are joined with a comma and space. The line lonely has no value and
		// shows up nowhere. extra differs but is not required, so outcome stays true.
		compare("row", file("file1", "a.csv", "ID,1\nname,NT$100,A\nlonely\nextra,x\n"),
				file("file2", "b.csv", "id,1\nname,100,A\nextra,y\n"))
				.andExpect(content().contentType("application/json;charset=UTF-8"))
				.andExpect(jsonPath("$.same.id").value("1"))
				.andExpect(jsonPath("$.same.name").value("100, A"))
				.andExpect(jsonPath("$.differences.file1.lonely").doesNotExist())
				.andExpect(jsonPath("$.differences.file1.extra").value("x"))
				.andExpect(jsonPath("$.differences.file2.extra").value("y"))
				.andExpect(jsonPath("$.outcome").value(true));
		// A required key found only in file2 is reported under file2 and makes outcome false.
		compare("row", file("file1", "a.csv", "id,1\n"), file("file2", "b.csv", "id,1\nname,A\n"))
				.andExpect(jsonPath("$.differences.file2.name").value("A"))
				.andExpect(jsonPath("$.outcome").value(false));
	}

	@Test
	void columnComparisonReadsCsvAndXlsxColumnsUpToTheFirstRowsWidth() throws Exception {
		// In column mode keys are named Column n from zero, and only the first column is required.
		uploadKeysWithoutMapping("Column 0\n");
		String[][] rows1 = { { "k", "v" }, { "x", "1", "extra" } };
		String[][] rows2 = { { "k", "v" }, { "x", "2" } };
		// The same data as CSV and as XLSX must give identical results.
		MockMultipartFile[][] pairs = {
				{ file("file1", "a.csv", "k,v\nx,1,extra\n"), file("file2", "b.csv", "k,v\nx,2\n") },
				{ excel("file1", "a.xlsx", new XSSFWorkbook(), rows1),
						excel("file2", "b.xlsx", new XSSFWorkbook(), rows2) } };
		for (MockMultipartFile[] pair : pairs) {
			// Cells of a column are joined top to bottom with a space, so Column 0 is "k x". The
			// third cell "extra" is dropped because the first row has only two cells.
			compare("column", pair[0], pair[1])
					.andExpect(jsonPath("$.same['Column 0']").value("k x"))
					.andExpect(jsonPath("$.differences.file1['Column 1']").value("v 1"))
					.andExpect(jsonPath("$.differences.file2['Column 1']").value("v 2"))
					.andExpect(jsonPath("$.differences.file1['Column 2']").doesNotExist())
					.andExpect(jsonPath("$.outcome").value(true));
		}
		// A null row is never created, so the first row in the sheet has its last cell at index 2.
		// That width keeps "v" in Column 2.
		String[][] lower = { null, { "k", null, "v" } };
		compare("column", excel("file1", "a.xlsx", new XSSFWorkbook(), lower),
				excel("file2", "b.xlsx", new XSSFWorkbook(), new String[][] { { "k" } }))
				.andExpect(jsonPath("$.differences.file1['Column 2']").value("v"));
	}

	@Test
	void rowComparisonReadsXlsFiles() throws Exception {
		uploadKeysWithoutMapping("id\n");
		// The null cell leaves a gap, and the expected "A x" shows the blank cell adds nothing to
		// the space-joined value.
		String[][] rows1 = { { "id", "1" }, { "name", "A", null, "x" } };
		String[][] rows2 = { { "id", "1" }, { "name", "A", null, "y" } };
		compare("row", excel("file1", "a.xls", new HSSFWorkbook(), rows1),
				excel("file2", "b.xls", new HSSFWorkbook(), rows2))
				.andExpect(jsonPath("$.same.id").value("1"))
				.andExpect(jsonPath("$.differences.file1.name").value("A x"))
				.andExpect(jsonPath("$.differences.file2.name").value("A y"))
				.andExpect(jsonPath("$.outcome").value(true));
	}

	@Test
	void csvIsReadInTheDetectedCharset() throws Exception {
		// file1 is encoded in Big5 and file2 in UTF-8; equal values in same show both were decoded
		// to the same text.
		uploadKeysWithoutMapping("名稱\n");
		String text = "名稱,台北市政府資訊處理中心\n地址,台北市信義區市府路一號\n";
		compare("row", new MockMultipartFile("file1", "a.csv", null, text.getBytes(Charset.forName("Big5"))),
				file("file2", "b.csv", text))
				.andExpect(jsonPath("$.same['名稱']").value("台北市政府資訊處理中心"))
				.andExpect(jsonPath("$.same['地址']").value("台北市信義區市府路一號"));
	}

	@Test
	void compareFileWithoutASecondFileOrTypeAsksForThem() throws Exception {
		// A missing second file and an empty type both return this message in the error field.
		String error = "請上傳兩個文件並指定比對類型（row/column）。";
		mvc.perform(multipart("/api/comparefile").file(file("file1", "a.csv", "a,1\n")).param("type", "row"))
				.andExpect(jsonPath("$.error").value(error));
		compare("", file("file1", "a.csv", "a,1\n"), file("file2", "b.csv", "a,1\n"))
				.andExpect(jsonPath("$.error").value(error));
	}

	/**
	 * The context is rebuilt before this test, so no required keys have been uploaded yet.
	 */
	@Test
	@DirtiesContext(methodMode = DirtiesContext.MethodMode.BEFORE_METHOD)
	void compareFileBeforeRequiredKeysFailsWithItsMessage() {
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		form.add("file1", namedResource("a.csv"));
		form.add("file2", namedResource("b.csv"));
		form.add("type", "row");
		// The comparison fails without keys, and the server's error response has status 500 and a
		// body that contains the message.
		ResponseEntity<String> response = rest.postForEntity("/api/comparefile", form, String.class);
		assertThat(response.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
		assertThat(response.getBody()).contains("比較檔案前請先上傳需要比較的欄位檔案");
	}

	@Test
	void setComparisonAppliesLineRules() throws Exception {
		// Every line of file2 must equal some line of file1 after the line rules. 1000 matches
		// "1,000,00", 3 matches "3.00", 12.50 matches exactly, and the two other pairs must match
		// through those rules too.
		mvc.perform(multipart("/api/compare")
				.file(file("file1", "a.csv", "1,000,00\n3.00\n1年\n統一編號\n12.50\n"))
				.file(file("file2", "b.csv", "12.50\n戶名\n一年\n3\n1000\n")))
				.andExpect(content().contentType("application/json;charset=UTF-8"))
				.andExpect(jsonPath("$.identical").value(true))
				.andExpect(jsonPath("$.differences").doesNotExist());
	}

	@Test
	void setComparisonReportsOnlyLinesOfTheSecondFile() throws Exception {
		// Only file2 lines without a counterpart in file1 are listed, so only1 is absent. "12.5"
		// has no match because file1 holds no line of that value.
		mvc.perform(multipart("/api/compare")
				.file(file("file1", "a.csv", "same\nonly1\n統一編號 x\n"))
				.file(file("file2", "b.csv", "same\nonly2\n戶名 x\n12.5\n")))
				.andExpect(jsonPath("$.identical").value(false))
				.andExpect(jsonPath("$.differences", containsInAnyOrder("only2", "戶名 x", "12.5")));
	}

	/**
	 * Sets the keys and uploads empty mappings, so no key renaming or value cleaning applies to
	 * the comparison.
	 */
	private void uploadKeysWithoutMapping(String keys) throws Exception {
		upload("/api/uploadRequiredKeys", keys);
		upload("/api/adjustedKeysFile", "");
		upload("/api/adjustedValuesFile", "");
	}

	private ResultActions upload(String path, String text) throws Exception {
		// Every upload endpoint gets its file in a part named file.
		return mvc.perform(multipart(path).file(file("file", "f.txt", text)));
	}

	private ResultActions compare(String type, MockMultipartFile file1, MockMultipartFile file2) throws Exception {
		return mvc.perform(multipart("/api/comparefile").file(file1).file(file2).param("type", type));
	}

	/**
	 * Encodes the text as UTF-8 and leaves the content type null.
	 */
	private static MockMultipartFile file(String param, String fileName, String text) {
		return new MockMultipartFile(param, fileName, null, text.getBytes(StandardCharsets.UTF_8));
	}

	private static ByteArrayResource namedResource(String fileName) {
		// ByteArrayResource has no file name by default; overriding it makes the form encoder send
		// each part as a named file upload.
		return new ByteArrayResource("a,1\n".getBytes(StandardCharsets.UTF_8)) {
			@Override
			public String getFilename() {
				return fileName;
			}
		};
	}

	private static MockMultipartFile excel(String param, String fileName, Workbook workbook, String[][] rows)
			throws IOException {
		// try-with-resources closes the workbook once its bytes are written.
		try (workbook; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			Sheet sheet = workbook.createSheet();
			for (int r = 0; r < rows.length; r++) {
				// A null row is skipped, but later rows keep their index r, so the sheet really
				// has a gap there.
				if (rows[r] == null) {
					continue;
				}
				Row row = sheet.createRow(r);
				for (int c = 0; c < rows[r].length; c++) {
					// A null cell is never created, so cell positions after it keep their column
					// index.
					if (rows[r][c] != null) {
						row.createCell(c).setCellValue(rows[r][c]);
					}
				}
			}
			workbook.write(out);
			return new MockMultipartFile(param, fileName, null, out.toByteArray());
		}
	}
}
