/*
 * Checks that PdfConverter turns Word, Excel and PowerPoint files into PDFs whose text still holds
 * the source content. It also checks that empty workbooks, presentations with no slides and
 * unsupported extensions are refused without leaving an output file. Sample documents are built on
 * the fly: make writes a plain source and has headless soffice export it, presentation supplies
 * flat ODF slide markup, and pdfText reads a result back through pdftotext. All files sit under
 * one class-wide temporary folder, and each make call takes a fresh subfolder.
 */
package com.melrivex.common.advanced.document.pdfconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melrivex.common.basic.exception.PlainSystemException;
import com.melrivex.common.basic.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Word, Excel and PowerPoint documents through PdfConverter, with the Office stand-in handing the
 * export to LibreOffice.
 */
public class PdfConverterTest {

    /**
     * As a class rule, the folder lives across both tests and is deleted once, after the last one.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /** Makes a document of the given format from a simple source, with LibreOffice. */
    static File make(String sourceName, String content, String format) throws Exception {
        // A fresh subfolder per call keeps one document's source, its converted output, the
        // soffice log and the soffice profile apart from those of every other document.
        File dir = folder.newFolder();
        File source = new File(dir, sourceName);
        FileUtil.writeTextFile(source, content);
        // The user installation points at a profile inside the subfolder, so each conversion gets
        // its own soffice profile. Merged output goes to a log file, so the child never blocks on
        // a full pipe.
        Process process = new ProcessBuilder("soffice", "-env:UserInstallation=" + new File(dir, "profile").toURI(), "--headless",
                "--convert-to", format, "--outdir", dir.getPath(), source.getPath()).redirectErrorStream(true)
                .redirectOutput(new File(dir, "log")).start();
        // A nonzero soffice exit fails the test here, instead of later at a missing output file.
        assertEquals(0, process.waitFor());
        // The source extension is swapped for the format: "p.fodp" with "pptx" keeps "p." and
        // gives "p.pptx". Every caller passes a name that contains a dot.
        return new File(dir, sourceName.substring(0, sourceName.lastIndexOf('.') + 1) + format);
    }

    /**
     * The extracted text is written next to the PDF as "<pdf>.txt". pdftotext must exit with 0
     * before that file is read as UTF-8.
     */
    static String pdfText(File pdf) throws Exception {
        File text = new File(pdf.getPath() + ".txt");
        assertEquals(0, new ProcessBuilder("pdftotext", pdf.getPath(), text.getPath()).start().waitFor());
        return new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Each argument becomes one page holding a single text frame with that text. With no
     * arguments, the presentation body has no pages at all.
     */
    static String presentation(String... slides) {
        StringBuilder pages = new StringBuilder();
        for (String slide : slides) {
            pages.append("<draw:page><draw:frame svg:x=\"2cm\" svg:y=\"2cm\" svg:width=\"20cm\" svg:height=\"3cm\"><draw:text-box><text:p>")
                    .append(slide).append("</text:p></draw:text-box></draw:frame></draw:page>");
        }
        // The namespace declarations and the presentation mimetype let soffice read this single
        // string as a presentation, which is what allows the export to pptx.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document"
                + " xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
                + " xmlns:draw=\"urn:oasis:names:tc:opendocument:xmlns:drawing:1.0\""
                + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\""
                + " xmlns:svg=\"urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0\" office:version=\"1.2\""
                + " office:mimetype=\"application/vnd.oasis.opendocument.presentation\"><office:body><office:presentation>"
                + pages + "</office:presentation></office:body></office:document>";
    }

    @Test
    public void wordExcelAndPowerPointBecomePdf() throws Exception {
        // The Word file comes from plain text, the workbook from CSV and the slides from the flat
        // presentation. expected[i] must survive into the PDF of sources[i].
        File[] sources = {
                make("w.txt", "Word body text\n", "docx"),
                make("x.csv", "fruit,count\nquince,7\n", "xlsx"),
                make("p.fodp", presentation("Slide about rivers"), "pptx")};
        String[] expected = {"Word body text", "quince", "Slide about rivers"};
        for (int i = 0; i < sources.length; i++) {
            // The extension is upper-cased before the check, so "w.docx" is asked about as "DOCX".
            assertTrue(PdfConverter.isSupported(FileUtil.extractFileExtension(sources[i].getName()).toUpperCase()));
            // Index-based names keep the three PDFs in the shared root from overwriting one
            // another.
            File pdf = new File(folder.getRoot(), "out" + i + ".pdf");
            PdfConverter.convert(sources[i], pdf);
            // The extracted text doubles as the failure message, so a mismatch shows what the PDF
            // actually held.
            assertTrue(pdfText(pdf), pdfText(pdf).contains(expected[i]));
        }
    }

    @Test
    public void emptyDocumentsAndOtherExtensionsAreRefused() throws Exception {
        // An empty CSV gives a workbook that holds no data.
        File emptyBook = make("e.csv", "", "xlsx");
        // LibreOffice always writes one slide, so the test takes it out of the presentation
        File oneSlide = make("e.fodp", presentation(), "pptx");
        // noSlides is a copy of the pptx archive in which presentation.xml loses its slide-id
        // list; every other entry is copied byte for byte.
        File noSlides = new File(oneSlide.getParent(), "none.pptx");
        try (ZipFile in = new ZipFile(oneSlide); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(noSlides))) {
            for (ZipEntry entry : Collections.list(in.entries())) {
                byte[] bytes = FileUtil.readBinaryFile(in.getInputStream(entry));
                if (entry.getName().equals("ppt/presentation.xml")) {
                    // The greedy pattern removes everything from the opening list tag to the
                    // closing one. This works only while both tags sit on one line, since "." does
                    // not match line breaks.
                    bytes = new String(bytes, StandardCharsets.UTF_8).replaceAll("<p:sldIdLst>.*</p:sldIdLst>", "").getBytes(StandardCharsets.UTF_8);
                }
                // A new entry carrying only the name means no size or checksum of the old,
                // unedited content is carried over to the rewritten bytes.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(bytes);
            }
        }
        // Each case pairs an input path with its expected message. "a.odt" is never created, so
        // its refusal has to come from the extension alone.
        String[][] cases = {
                {emptyBook.getPath(), "Cannot convert empty excel file to PDF"},
                {noSlides.getPath(), "Cannot convert empty PowerPoint file to PDF"},
                {oneSlide.getParent() + "/a.odt", "Cannot convert file with extension 'odt' to PDF"}};
        for (String[] c : cases) {
            try {
                // In the path overload, the output path is the input path plus ".pdf".
                PdfConverter.convert(c[0], c[0] + ".pdf");
                fail(c[0]);
            } catch (PlainSystemException e) {
                assertEquals(c[1], e.getMessage());
            }
            // A refused conversion must leave no output file behind.
            assertFalse(new File(c[0] + ".pdf").exists());
        }
        // "pdf", asked in lower case, is not a supported source.
        assertFalse(PdfConverter.isSupported("pdf"));
    }
}
