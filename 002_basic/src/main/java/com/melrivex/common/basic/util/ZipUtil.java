/*
 * Builds ZIP archives from files, directory trees, strings, byte arrays and streams, and either
 * writes them to a file or returns them as bytes. It also extracts a ZIP file into a directory and
 * gzip-compresses or decompresses byte arrays. The path-based entry points turn paths into File
 * objects through toFiles. They then reach doZip, which hands each item to one of two add
 * overloads, and the File overload recurses through directories. Failures are rethrown as
 * SystemException carrying one of the BasicExceptionCode values.
 */
package com.melrivex.common.basic.util;

import com.melrivex.common.basic.constant.BasicExceptionCode;
import com.melrivex.common.basic.exception.SystemException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

/**
 * 压缩工具类
 * 
 */
public class ZipUtil {
	/**
	 * Shared by every copy loop and by the BufferedInputStream wrapper in add.
	 */
	private static final int BUFFER_SIZE = 4096;

	/**
	 * 对整个目录的ZIP压缩
	 * 
	 * @param directory
	 *            目录
	 * @param keepTopDirectory
	 *            是否保留顶层目录
	 * @param zipFileName
	 *            目标文件
	 * @throws SystemException
	 *             errorCode: FILE_NOT_FOUND ZIP_COMPRESS_FAILED
	 */
	public static void zipDirectory(String directory, boolean keepTopDirectory, String zipFileName) {
		// When true, the directory becomes a single entry and every path starts with its name,
		// such as "dir/a.txt". When false, its children go in directly with null names, so they
		// sit at the archive root.
		if (keepTopDirectory)
			zipFiles(new String[] { directory }, null, zipFileName);
		else
			zip(new File(directory).listFiles(), null, zipFileName);
	}

	/**
	 * 对整个目录的ZIP压缩
	 * 
	 * @param directory
	 *            目录
	 * @param keepTopDirectory
	 *            是否保留顶层目录
	 * @throws SystemException
	 *             errorCode: FILE_NOT_FOUND ZIP_COMPRESS_FAILED
	 */
	public static byte[] zipDirectory(String directory, boolean keepTopDirectory) {
		if (keepTopDirectory)
			return zipFiles(new String[] { directory }, null);
		else
			return zip(new File(directory).listFiles(), null);
	}

	/**
	 * 对单个文件的ZIP压缩
	 * 
	 * @param path
	 *            文件
	 * @param zipFileName
	 *            目标文件
	 * @throws SystemException
	 *             errorCode: FILE_NOT_FOUND ZIP_COMPRESS_FAILED
	 */
	public static void zipFile(String path, String zipFileName) {
		zipFiles(new String[] { path }, null, zipFileName);
	}

	/**
	 * 对单个文件的ZIP压缩
	 * 
	 * @param path
	 *            文件
	 * @throws SystemException
	 *             errorCode: FILE_NOT_FOUND ZIP_COMPRESS_FAILED
	 */
	public static byte[] zipFile(String path) {
		return zipFiles(new String[] { path }, null);
	}

	/**
	 * 对文件的ZIP压缩
	 * 
	 * @param paths
	 *            文件
	 * @param entryNames
	 * @param zipFileName
	 *            目标文件
	 * @throws SystemException
	 *             errorCode: FILE_NOT_FOUND ZIP_COMPRESS_FAILED
	 */
	public static void zipFiles(String[] paths, String[] entryNames, String zipFileName) {
		// toFiles runs before the target file is opened, so a missing path throws FILE_NOT_FOUND
		// and no output file is created.
		zip(toFiles(paths), entryNames, zipFileName);
	}

	/**
	 * 对文件的ZIP压缩
	 * 
	 * @param paths
	 *            文件
	 * @param entryNames
	 * @throws SystemException
	 *             errorCode: FILE_NOT_FOUND ZIP_COMPRESS_FAILED
	 */
	public static byte[] zipFiles(String[] paths, String[] entryNames) {
		return zip(toFiles(paths), entryNames);
	}

	/**
	 * 压缩到文件
	 * 
	 * @param contents
	 * @param entryNames
	 * @param zipFileName
	 * @throws SystemException
	 *             errorCode: ZIP_COMPRESS_FAILED
	 */
	public static void zip(Object[] contents, String[] entryNames, String zipFileName) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(zipFileName);
			doZip(out, contents, entryNames);
		} catch (Exception e) {
			// Every failure is wrapped in ZIP_COMPRESS_FAILED, including the unsupported-content
			// RuntimeException from doZip.
			throw new SystemException(BasicExceptionCode.ZIP_COMPRESS_FAILED, e);
		} finally {
			Closer.close(out);
		}
	}

	/**
	 * 压缩到字节数组
	 * 
	 * @param contents
	 * @param entryNames
	 * @return
	 * @throws SystemException
	 *             errorCode: ZIP_COMPRESS_FAILED
	 */
	public static byte[] zip(Object[] contents, String[] entryNames) {
		ByteArrayOutputStream out = null;
		try {
			out = new ByteArrayOutputStream();
			doZip(out, contents, entryNames);
			// doZip has already closed the ZipOutputStream, so the finished archive with its
			// central directory is in the buffer.
			return out.toByteArray();
		} catch (Exception e) {
			throw new SystemException(BasicExceptionCode.ZIP_COMPRESS_FAILED, e);
		} finally {
			Closer.close(out);
		}
	}

	/**
	 * contents and entryNames are read in parallel by index. entryNames may be null only when
	 * every item is a File, since each other kind reads its name from entryNames[i].
	 */
	private static void doZip(OutputStream out, Object[] contents, String[] entryNames) throws IOException {
		ZipOutputStream zout = new ZipOutputStream(out);
		try {
			// Entry names are written as UTF-8, so non-ASCII file names keep their characters.
			zout.setEncoding("UTF-8");
			for (int i = 0; i < contents.length; i++) {
				Object content = contents[i];
				if (content instanceof File)
					add(zout, (File) content, entryNames == null ? null : entryNames[i]);
				else if (content instanceof String)
					add(zout, new ByteArrayInputStream(((String) content).getBytes("UTF-8")), entryNames[i]);
				else if (content instanceof byte[])
					add(zout, new ByteArrayInputStream((byte[]) content), entryNames[i]);
				else if (content instanceof InputStream)
					add(zout, (InputStream) content, entryNames[i]);
				else if (content instanceof Readable)
					add(zout, ((Readable) content).getInputStream(), entryNames[i]);
				else
					throw new RuntimeException("unsupported zip content");
			}
		} finally {
			// Closing the ZipOutputStream writes the archive trailer. This must happen before the
			// caller reads or closes the underlying stream.
			zout.close();
		}
	}

	/**
	 * ZIP解压缩
	 * 
	 * @param zipFileName
	 *            zip文件
	 * @param dirName
	 *            目标目录
	 * @throws SystemException
	 *             errorCode: ZIP_DECOMPRESS_FAILED
	 */
	public static void unzip(String zipFileName, String dirName) {
		ZipFile zipFile = null;
		InputStream in = null;
		FileOutputStream out = null;
		try {
			zipFile = new ZipFile(zipFileName);
			Enumeration<ZipEntry> entries = zipFile.getEntries();
			byte[] buffer = new byte[BUFFER_SIZE];
			// The canonical form of the target is computed once and used to check that every entry
			// stays inside it.
			String targetDir = new File(dirName).getCanonicalPath();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(dirName + File.separator + entry.getName());
				// reject entries that would be extracted outside the target directory
				String filePath = file.getCanonicalPath();
				// The separator is appended so a sibling with a shared prefix is rejected. With
				// target /data/out, an entry resolving to /data/outside/x starts with "/data/out"
				// but not "/data/out/". An entry like "../x" resolves to /data/x and fails the
				// same test.
				if (!filePath.equals(targetDir) && !filePath.startsWith(targetDir + File.separator))
					throw new IOException("zip entry outside target directory: " + entry.getName());
				if (entry.isDirectory())
					file.mkdirs();
				else {
					// Parent folders are created here because an archive may list a file without a
					// separate entry for its directory.
					file.getParentFile().mkdirs();
					in = zipFile.getInputStream(entry);
					out = new FileOutputStream(file);
					for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
						out.write(buffer, 0, n);
					}
					// Streams are closed after each entry, so open handles do not build up across
					// a large archive.
					Closer.close(in, out);
				}
			}
		} catch (Throwable e) {
			// Closes whatever the failing entry still holds. Files extracted before the failure
			// stay on disk.
			Closer.close(in, out);
			throw new SystemException(BasicExceptionCode.ZIP_DECOMPRESS_FAILED, e);
		} finally {
			if (zipFile != null) {
				try {
					// Errors on close are ignored so they cannot hide the exception already being
					// thrown.
					zipFile.close();
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * Only checks that each path exists. Whether it is a file or a directory is decided later, in
	 * add.
	 */
	private static File[] toFiles(String[] paths) {
		File[] files = new File[paths.length];
		for (int i = 0; i < paths.length; i++) {
			files[i] = new File(paths[i]);
			if (!files[i].exists())
				throw new SystemException(BasicExceptionCode.FILE_NOT_FOUND, paths[i]);
		}
		return files;
	}

	/**
	 * Without a name, the file's own name is used. A directory gets an "name/" entry, and then
	 * each child is added under "name/child". For example, folder "a" holding b.txt yields "a/"
	 * and "a/b.txt".
	 */
	private static void add(ZipOutputStream out, File file, String entryName) throws IOException {
		if (entryName == null) {
			entryName = file.getName();
		}
		if (file.isFile()) {
			add(out, new FileInputStream(file), entryName);
		} else {
			out.putNextEntry(new ZipEntry(entryName + "/"));
			File[] subFiles = file.listFiles();
			for (int i = 0; i < subFiles.length; i++)
				add(out, subFiles[i], entryName + "/" + subFiles[i].getName());
		}
	}

	private static void add(ZipOutputStream out, InputStream in, String entryName) throws IOException {
		try {
			// Streams that are already buffered are not wrapped a second time.
			if (!(in instanceof BufferedInputStream))
				in = new BufferedInputStream(in, BUFFER_SIZE);
			out.putNextEntry(new ZipEntry(entryName));
			byte[] buffer = new byte[BUFFER_SIZE];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
		} finally {
			// The input is closed whether or not the copy succeeds. Streams passed in by callers,
			// including those from Readable, are therefore consumed and closed here.
			Closer.close(in);
		}
	}

	/**
	 * 字节数组压缩
	 * 
	 * @param bytes
	 * @return
	 * @throws SystemException
	 *             errorCode: IO
	 */
	public static byte[] zipBytes(byte[] bytes) {
		// Produces gzip data, not a ZIP archive. The matching reader is unzipBytes.
		GZIPOutputStream zout = null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			zout = new GZIPOutputStream(out);
			zout.write(bytes);
			// Closing writes the gzip trailer before the bytes are taken. Without it, toByteArray
			// would return a truncated stream.
			zout.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new SystemException(BasicExceptionCode.IO, e);
		} finally {
			Closer.close(zout);
		}
	}

	/**
	 * 字节数组解压缩
	 * 
	 * @param bytes
	 * @return
	 * @throws SystemException
	 *             errorCode: IO
	 */
	public static byte[] unzipBytes(byte[] bytes) {
		GZIPInputStream zin = null;
		ByteArrayOutputStream out = null;
		try {
			// GZIPInputStream reads the gzip header in its constructor, so non-gzip input fails
			// here with the IO code.
			zin = new GZIPInputStream(new ByteArrayInputStream(bytes));
			out = new ByteArrayOutputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			int len = 0;
			while ((len = zin.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new SystemException(BasicExceptionCode.IO, e);
		} finally {
			Closer.close(zin, out);
		}

	}

	/**
	 * For test
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		// Round-trips a mixed ASCII and Chinese string through zipBytes and unzipBytes to check
		// that it comes back unchanged.
		String text = "This is a 测试";
		byte[] bytes = zipBytes(text.getBytes("UTF-8"));
		String test = new String(unzipBytes(bytes), "UTF-8");
		System.out.println(test);

		String path = "L:/workspace/QS-301-ecp/sql/ecp.sql";
		text = FileUtil.readTextFile(path);
		bytes = zipBytes(text.getBytes("UTF-8"));
		test = new String(unzipBytes(bytes), "UTF-8");
		System.out.println(test.length());
		System.out.println(bytes.length);
	}

	/**
	 * Lets a caller supply content whose stream is created only when doZip reaches that item. add
	 * closes the stream after copying.
	 */
	public interface Readable {
		public InputStream getInputStream();
	}
}
