/*
 * Packs a file or directory tree into a jar and unpacks a jar into a directory. unJar streams each
 * entry to disk, refusing any entry that would resolve outside the target directory, then writes
 * the manifest separately. jar walks the source tree through the recursive compress helper, which
 * names entries relative to the source root, and can delete the source after the jar is finished.
 */
package kd.bos.mc.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import kd.bos.mc.mode.MCFile;

public class JarUtils {

	private JarUtils() {
		throw new UnsupportedOperationException("utility class");
	}

	/** 解压文件 */
	public static void unJar(File file, String unJarFilePath) throws IOException {

		//构造目标文件夹,存放jar包内容
		try (JarInputStream in = new JarInputStream(new BufferedInputStream(Files.newInputStream(file.toPath())))) {
			JarEntry entry;
			// 保持目录结构
			File desDir = new MCFile(unJarFilePath).getFile();
			if (!desDir.exists()) {
				desDir.mkdirs();
			}
			// Canonical form resolves ".." and links, so the containment check below compares real
			// locations.
			String desDirCanonical = desDir.getCanonicalPath();
			byte[] bytes = new byte[1024];
			int len;
			while ((entry = in.getNextJarEntry()) != null) {
				// 将压缩文件内容输出到指定的目录
				File desTemp = new File(desDir.getAbsoluteFile() + File.separator + entry.getName());
				// 不允许条目落在目标目录之外
				String desTempCanonical = desTemp.getCanonicalPath();
				// An entry such as "../x" resolves outside desDir and aborts the whole extraction
				// with an IOException; entries already written stay on disk.
				if (!desTempCanonical.equals(desDirCanonical)
						&& !desTempCanonical.startsWith(desDirCanonical + File.separator)) {
					throw new IOException("Illegal jar entry: " + entry.getName());
				}
				if (entry.isDirectory()) {
					if (!desTemp.exists()) {
						desTemp.mkdirs();
					}
				} else {
					// 该文件是文件,如果这个文件所在的目录不存在，需要创建
					File parentDir = new File(desTemp.getParent());
					if (!parentDir.exists()) {
						parentDir.mkdirs();
					}
					// 文件需要创建
					try (BufferedOutputStream out = new BufferedOutputStream(Files.newOutputStream(desTemp.toPath()))) {
						// read returns -1 at the end of the current entry, not the end of the jar,
						// so this copies exactly one entry.
						while ((len = in.read(bytes, 0, bytes.length)) != -1) {
							out.write(bytes, 0, len);
						}
						out.flush();
					}
				}
				in.closeEntry();
			}
			// JarInputStream takes the manifest for itself and does not return it as an entry, so
			// it is rewritten here to keep the extracted tree complete.
			Manifest manifest = in.getManifest();
			if (manifest != null) {
				File manifestFile = new MCFile(desDir.getAbsoluteFile() + File.separator + "META-INF/MANIFEST.MF").getFile();
				if (!manifestFile.getParentFile().exists()) {
					manifestFile.getParentFile().mkdirs();
				}
				try (BufferedOutputStream out = new BufferedOutputStream(Files.newOutputStream(manifestFile.toPath()))) {
					manifest.write(out);
				}
			}
		}

	}

	/**
	 * 压缩文件.
	 *
	 * @param file 文件或者文件夹
	 * @param jarFilePath 压缩后的文件路径
	 * @param keepSrcFile 是否保留源文件
	 */
	public static void jar(final File file, String jarFilePath, boolean keepSrcFile) throws Exception {
		File jarFile = new MCFile(jarFilePath).getFile();
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jarFile.toPath()))) {
			String path = file.getAbsolutePath();
			compress("", path, out);
			out.finish();
			// Deletion runs only after finish succeeded, so a failed compression leaves the source
			// in place.
			if (!keepSrcFile) {
				if (file.isDirectory()) {
					org.apache.commons.io.FileUtils.deleteDirectory(file);
				} else {
					org.apache.commons.io.FileUtils.delete(file);
				}
			}
		}
	}

	/**
	 * 压缩文件或者文件夹
	 *
	 * @param parentFilePath 上级条目名称
	 * @param filePath 文件或者文件夹路径
	 * @param out JarOutputStream
	 */
	private static void compress(String parentFilePath, String filePath, JarOutputStream out) throws IOException {
		// Directories produce no entries of their own, and empty ones are skipped entirely, so
		// they are absent from the jar.
		File file = new MCFile(filePath).getFile();
		if (!file.exists()) {
			return;
		}
		String fileName = file.getName();
		String jarEntryName = parentFilePath + "/" + fileName;
		if (parentFilePath.isEmpty()) {
			jarEntryName = fileName;
		}
		if (file.isDirectory()) { //假如是一个路径,则递归继续压缩
			File[] childFiles = file.listFiles();
			if (childFiles == null || childFiles.length == 0) {
				return;
			}
			for (File childFile : childFiles) {
				compress(jarEntryName, childFile.getAbsolutePath(), out);
			}
		} else {
			//假如是一个文件,则直接压缩
			int len = -1;
			byte[] buffer = new byte[1024];
			// Drops the first path segment, the source root's own name, e.g. "app/lib/a.class"
			// becomes "lib/a.class"; a lone file has no "/" so indexOf gives -1 and the name stays
			// whole.
			jarEntryName = jarEntryName.substring(jarEntryName.indexOf("/") + 1);
			try (InputStream in = new BufferedInputStream(Files.newInputStream(file.toPath()))) {
				JarEntry entry = new JarEntry(jarEntryName);
				out.putNextEntry(entry);
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			}
		}
	}

}
