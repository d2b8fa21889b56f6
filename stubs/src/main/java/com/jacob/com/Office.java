/*
 * Stand-in for Microsoft Word, Excel and PowerPoint over COM, which can't be had here. Its
 * objects answer what the PDF converters walk: Documents.Open / ExportAsFixedFormat; Workbooks.Open,
 * Worksheets, Count, Item, Cells, SpecialCells(11), Address, Value, ExportAsFixedFormat;
 * Presentations.Open, Slides.Count, SaveAs; Close and Quit. Sheets, cells and slides are read from
 * the document's own Office Open XML parts (other formats are first converted to them), and the
 * PDF export is done by LibreOffice (soffice --headless --convert-to pdf, with a profile of its
 * own for each call).
 */
package com.jacob.com;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class Office {

	private static final Pattern SHEET_ENTRY = Pattern.compile("xl/worksheets/sheet(\\d+)\\.xml");
	private static final Pattern CELL = Pattern.compile("<c r=\"([A-Z]+)(\\d+)\"([^>]*?)(?:/>|>(.*?)</c>)", Pattern.DOTALL);
	private static final Pattern VALUE = Pattern.compile("<v>(.*?)</v>|<t[^>]*>(.*?)</t>", Pattern.DOTALL);
	private static final Pattern SHARED_STRING = Pattern.compile("<si>(.*?)</si>", Pattern.DOTALL);
	private static final Pattern TEXT = Pattern.compile("<t[^>]*>(.*?)</t>", Pattern.DOTALL);

	private Office() {
	}

	/** The application object for "Word.Application", "Excel.Application" or "PowerPoint.Application". */
	public static Dispatch application(String programId) {
		if (programId.equals("Word.Application"))
			return new Application("Documents", "docx");
		if (programId.equals("Excel.Application"))
			return new Application("Workbooks", "xlsx");
		if (programId.equals("PowerPoint.Application"))
			return new Application("Presentations", "pptx");
		throw new IllegalArgumentException("No such application: " + programId);
	}

	public static Object invoke(Dispatch dispatch, String name, Object[] args) {
		return dispatch.invoke(name, args);
	}

	private static class Application extends Dispatch {
		private final String collection;
		private final String format;

		Application(String collection, String format) {
			this.collection = collection;
			this.format = format;
		}

		@Override
		protected Object invoke(String name, Object[] args) {
			if (name.equals(collection))
				return new Documents(format);
			// SetVisible and Quit do nothing here, whereas Office's Quit closes the application.
			if (name.equals("SetVisible") || name.equals("Quit"))
				return null;
			return super.invoke(name, args);
		}
	}

	private static class Documents extends Dispatch {
		private final String format;

		Documents(String format) {
			this.format = format;
		}

		@Override
		protected Object invoke(String name, Object[] args) {
			if (!name.equals("Open"))
				return super.invoke(name, args);
			String src = (String) args[0];
			if (!new File(src).isFile())
				throw new IllegalStateException("Cannot open " + src);
			return new Document(src, format);
		}
	}

	private static class Document extends Dispatch {
		private final String src;
		private final String format;

		Document(String src, String format) {
			this.src = src;
			this.format = format;
		}

		@Override
		protected Object invoke(String name, Object[] args) {
			try {
				switch (name) {
				case "ExportAsFixedFormat":
					// Word passes the file first, Excel the format first
					toPdf(src, (String) (args[0] instanceof String ? args[0] : args[1]));
					return null;
				case "SaveAs":
					// The file-format argument is ignored, and the output is always PDF.
					// PowerPoint's SaveAs writes the format its second argument names.
					toPdf(src, (String) args[0]);
					return null;
				case "Worksheets":
					return new Sheets(readSheets(openXml(src, format)));
				case "Slides":
					return new Count(countSlides(openXml(src, format)));
				// Close does nothing here, whereas Office closes the document.
				case "Close":
					return null;
				default:
					return super.invoke(name, args);
				}
			} catch (IOException | InterruptedException e) {
				throw new IllegalStateException(name + " failed on " + src, e);
			}
		}
	}

	/** A collection that only tells its size. */
	private static class Count extends Dispatch {
		final int count;

		Count(int count) {
			this.count = count;
		}

		@Override
		protected Object invoke(String name, Object[] args) {
			return name.equals("Count") ? count : super.invoke(name, args);
		}
	}

	private static class Sheets extends Count {
		private final List<String[]> lastCells;

		Sheets(List<String[]> lastCells) {
			super(lastCells.size());
			this.lastCells = lastCells;
		}

		@Override
		protected Object invoke(String name, Object[] args) {
			if (name.equals("Item")) {
				final String[] lastCell = lastCells.get(((Number) args[0]).intValue() - 1);
				// Properties ignores arguments, so SpecialCells gives the last-cell result
				// whatever type is passed. Excel's SpecialCells picks cells by its type argument.
				return new Properties("Cells", new Properties("SpecialCells", new Properties("Address", lastCell[0], "Value", lastCell[1])));
			}
			return super.invoke(name, args);
		}
	}

	/** An object whose members each give a fixed value, ignoring their arguments. */
	private static class Properties extends Dispatch {
		private final Object[] pairs;

		Properties(Object... pairs) {
			this.pairs = pairs;
		}

		@Override
		protected Object invoke(String name, Object[] args) {
			for (int i = 0; i < pairs.length; i += 2) {
				if (pairs[i].equals(name))
					return pairs[i + 1];
			}
			return super.invoke(name, args);
		}
	}

	/**
	 * For each sheet, the address of its last used cell (the last used row and column, "$A$1" when
	 * empty) and that cell's value ("" when it has none).
	 */
	static List<String[]> readSheets(File xlsx) throws IOException {
		List<String[]> sheets = new ArrayList<>();
		try (ZipFile zip = new ZipFile(xlsx)) {
			List<String> shared = new ArrayList<>();
			ZipEntry sharedEntry = zip.getEntry("xl/sharedStrings.xml");
			if (sharedEntry != null) {
				Matcher m = SHARED_STRING.matcher(read(zip, sharedEntry));
				while (m.find())
					shared.add(joinText(m.group(1)));
			}
			TreeMap<Integer, ZipEntry> entries = new TreeMap<>();
			for (ZipEntry entry : Collections.list(zip.entries())) {
				Matcher m = SHEET_ENTRY.matcher(entry.getName());
				if (m.matches())
					entries.put(Integer.valueOf(m.group(1)), entry);
			}
			// Sheets are taken in the order of the number in their sheetN.xml part names. Excel's
			// Worksheets collection follows the tab order, which can differ from that numbering.
			for (ZipEntry entry : entries.values()) {
				int lastRow = 1, lastColumn = 1;
				Map<String, String> values = new HashMap<>();
				Matcher cell = CELL.matcher(read(zip, entry));
				while (cell.find()) {
					String content = cell.group(4);
					Matcher value = VALUE.matcher(content == null ? "" : content);
					if (!value.find())
						continue;
					String text = value.group(1) != null ? value.group(1) : value.group(2);
					if (cell.group(3).contains("t=\"s\""))
						text = shared.get(Integer.parseInt(text));
					int row = Integer.parseInt(cell.group(2)), column = columnNumber(cell.group(1));
					lastRow = Math.max(lastRow, row);
					lastColumn = Math.max(lastColumn, column);
					values.put(cell.group(1) + row, text);
				}
				String column = columnName(lastColumn);
				String value = values.get(column + lastRow);
				sheets.add(new String[] {"$" + column + "$" + lastRow, value == null ? "" : value});
			}
		}
		return sheets;
	}

	/** The slides the presentation lists. */
	static int countSlides(File pptx) throws IOException {
		try (ZipFile zip = new ZipFile(pptx)) {
			Matcher m = Pattern.compile("<p:sldId ").matcher(read(zip, zip.getEntry("ppt/presentation.xml")));
			int count = 0;
			while (m.find())
				count++;
			return count;
		}
	}

	private static String joinText(String xml) {
		StringBuilder sb = new StringBuilder();
		Matcher m = TEXT.matcher(xml);
		while (m.find())
			sb.append(m.group(1));
		return sb.toString();
	}

	private static int columnNumber(String name) {
		int n = 0;
		for (char c : name.toCharArray())
			n = n * 26 + (c - 'A' + 1);
		return n;
	}

	private static String columnName(int n) {
		StringBuilder sb = new StringBuilder();
		for (; n > 0; n = (n - 1) / 26)
			sb.insert(0, (char) ('A' + (n - 1) % 26));
		return sb.toString();
	}

	private static String read(ZipFile zip, ZipEntry entry) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = zip.getInputStream(entry)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;)
				out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** The document in the Office Open XML format given, converted into a temp file when needed. */
	private static File openXml(String src, String format) throws IOException, InterruptedException {
		if (src.toLowerCase().endsWith("." + format))
			return new File(src);
		File converted = File.createTempFile("office", "." + format);
		converted.deleteOnExit();
		soffice(src, format, converted);
		return converted;
	}

	private static void toPdf(String src, String dest) throws IOException, InterruptedException {
		soffice(src, "pdf", new File(dest));
	}

	/** Converts src with LibreOffice into dest, in a profile and output folder of its own. */
	private static void soffice(String src, String format, File dest) throws IOException, InterruptedException {
		File work = Files.createTempDirectory("soffice").toFile();
		try {
			File out = new File(work, "out");
			Process process = new ProcessBuilder("soffice", "-env:UserInstallation=" + new File(work, "profile").toURI(),
					"--headless", "--norestore", "--convert-to", format, "--outdir", out.getPath(), src)
					.redirectErrorStream(true).redirectOutput(new File(work, "log")).start();
			int exit = process.waitFor();
			String name = new File(src).getName();
			File result = new File(out, name.substring(0, name.lastIndexOf('.') + 1) + format);
			if (exit != 0 || !result.isFile())
				throw new IOException("LibreOffice could not convert " + src + ": "
						+ new String(Files.readAllBytes(new File(work, "log").toPath()), StandardCharsets.UTF_8));
			Files.move(result.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			delete(work);
		}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				delete(child);
		}
		file.delete();
	}
}
