/*
 * Shared machinery for backup runs: folder checks, copying files and directory trees into a
 * ZipOutputStream, running pg_dump into the archive, and the cancel, status and zip-file access
 * used by callers on other threads. Subclasses supply the JDBC connection, the user name and the
 * connection fields. processStatus is the one point of coordination: the run thread reports
 * progress and polls isCanceling(), while cancel() flags it and waits. zipFile is set by the run
 * and read or deleted by getZipFile(), cancel() and deleteZipFile().
 */
package com.torlelin.manager.commons;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

public abstract class BackupExecutorBase {

	protected Logger logger;

	protected String databaseUrl;
	protected String databaseUsername;
	protected String databasePassword;

	protected String pgDumpFullPath;

	protected File zipFile;
	
	/**
	 * Volatile so that a thread calling cancel() or getStatus() sees the same ProcessStatus
	 * instance the run thread updates.
	 */
	protected volatile ProcessStatus processStatus = new ProcessStatus();

	//-------------------------------------------------------------------------
	// Abstract methods
	//-------------------------------------------------------------------------
	
	public ProcessStatus getStatus() {
		// Returns a copy from cloneMe(), so callers read a snapshot instead of the live object.
		return processStatus.cloneMe();
	}
	
	protected abstract Connection getConnection() throws SQLException;
	
	protected abstract String getCurrentUserName();

	//-------------------------------------------------------------------------
	// Protected methods
	//-------------------------------------------------------------------------

	protected boolean dirExistAndRedable(File file) {
		// True only for an existing, readable directory; a readable plain file gives false.
		return file.exists() && file.isDirectory() && file.canRead();
	}

	protected boolean dirExistAndRedable(String dir) {
		return dirExistAndRedable(new File(dir));
	}

	protected void checkDirExistAndRedable(File file) throws IOException {
		if (!dirExistAndRedable(file)) {
			throw new IOException(file + " does not exists or is not redable.");
		}
	}

	/**
	 * Returns the source file's length rather than the compressed size, so progress is measured in
	 * uncompressed bytes.
	 */
	protected long addFile(ZipOutputStream zipOut, String entryName, File file) throws IOException {
		zipOut.putNextEntry(new ZipEntry(entryName));
		FileUtils.copyFile(file, zipOut);
		zipOut.closeEntry();
		return file.length();
	}

	/**
	 * Adds each file flat under zipDir, so zipDir "logs" and file app.log give entry
	 * "logs/app.log"; a null zipDir puts the file at the archive root. Progress is set after every
	 * file as processedSize*100/totalSize, so 50 of 200 bytes gives 25.0. A pending cancel stops
	 * the loop before the next file, and the return value counts only the files actually added.
	 */
	protected long addFiles(ZipOutputStream zipOut, String zipDir, List<File> files, long totalSize, long processedSize) throws IOException {
		long result = 0;
		for (File file : files) {
			if (processStatus.isCanceling()) {
				break;
			}
			String entryName = file.getName();
			if (zipDir != null) {
				entryName = zipDir + (zipDir.endsWith("/") ? "" : "/") + entryName;
			}
			long size = addFile(zipOut, entryName, file);
			result += size;
			processedSize += size;
			double progress = (double) (processedSize * 100l) / totalSize;
			processStatus.setProgress(progress);
			logger.debug("[{}] added, ({}/{}) {}% completed.", file.getAbsolutePath(), processedSize, totalSize, progress);
		}
		return result;
	}

	/**
	 * Recurses into subfolders, using the joined entry name as the new zipDir. Excludes apply only
	 * at this level, because the recursive call passes none. Folders get no entry of their own, so
	 * an empty subfolder leaves no trace in the zip. Progress is set once per folder, after its
	 * contents, and cancel is not checked inside this method.
	 */
	protected long addDirectory(ZipOutputStream zipOut, String zipDir, File directory, long totalSize, long processedSize, String... exclude) throws IOException {
		long result = 0;
		List<String> excludeList = new ArrayList<String>();
		if (exclude != null) {
			excludeList.addAll(Arrays.asList(exclude));
		}
		List<Path> paths;
		try (Stream<Path> list = Files.list(directory.toPath())) {
			paths = list.collect(Collectors.toList());
		}
		for (Path path : paths) {
			File file = path.toFile();
			String entryName = file.getName();
			if (zipDir != null) {
				entryName = zipDir + (zipDir.endsWith("/") ? "" : "/") + entryName;
			}
			// The match is against the full entry name, such as "upload/work", not against the
			// bare file name.
			if (excludeList.contains(entryName)) {
				logger.trace("Excluding {}: {}", entryName, file);
				continue;
			}
			long size = 0;
			if (file.isDirectory()) {
				size = addDirectory(zipOut, entryName, file, totalSize, processedSize);
			} else if (file.isFile()) {
				size = addFile(zipOut, entryName, file);
			}
			result += size;
			processedSize += size;
		}
		
		double progress = (double) (processedSize * 100l) / totalSize;
		processStatus.setProgress(progress);
		logger.debug("[{}] added, ({}/{}) {}% completed.", directory.getAbsolutePath(), processedSize, totalSize, progress);
		
		return result;
	}
	
	/**
	 * Runs pg_dump in custom format into a temp file and follows its verbose output on a second
	 * thread to advance progress. It then copies the dump into the zip as database/<name>.dump.
	 * Returns the summed sizes of the tables seen in the output, or 0 after a cancel.
	 */
	protected long dumpDatabase(ZipOutputStream zipOut, Map<String, Long> databaseTables, long totalSize, long processedSize) throws Exception {
		AtomicLong result = new AtomicLong();
		AtomicLong currProcessedSize = new AtomicLong(processedSize);
		// Progress comes from pg_dump --verbose output. Each "dumping contents of table" line of a
		// public table adds that table's pg_relation_size; tables of other schemas add nothing.
		// Lines are evaluated one behind, so a table counts once the following line arrives.
		ToLongFunction<String> updateProgress = line -> {
			long size;
			// A null line is the starting value of prevLine, passed before any output has arrived,
			// and is ignored.
			if (line != null && line.matches("(?i).*dumping contents of table \"public\\..*")) {
				String[] parts = line.split("of table \"public\\.");
				// Drops the closing quote: a line ending in "public.orders" plus its quote leaves
				// orders after the split and trim. That name is looked up among the table sizes,
				// and an unknown name adds 0.
				String tableName = parts[1].substring(0, parts[1].length() - 1);
				size = databaseTables.getOrDefault(tableName, 0l);
				result.addAndGet(size);
				// currProcessedSize starts at the processedSize passed in, so database progress
				// continues from the upload stage.
				double progress = (double) (currProcessedSize.addAndGet(size) * 100l) / totalSize;
				processStatus.setProgress(progress);
				logger.debug("[{}] added, ({}/{}) {}% completed.", //
						tableName, currProcessedSize.get(), totalSize, progress);
			} else {
				size = 0;
			}
			return size;
		};
		
		String host = PostgresUtils.extractHost(databaseUrl);
		String port = PostgresUtils.extractPort(databaseUrl);
		String databaseName = PostgresUtils.extractDatabaseName(databaseUrl);
		// Temporary dump, deleted after it is copied into the zip, or when the run is canceled or fails.
		File dumpFile = File.createTempFile("dump_", ".dmp");
		
		// Host and port are appended only when the URL names them; otherwise pg_dump uses its own
		// defaults.
		List<String> cmdList = new ArrayList<String>(Arrays.asList(new String[] { //
				pgDumpFullPath, //
				"--dbname",     databaseName, //
				"--username",   databaseUsername, //
				"--no-password", //
				"--verbose", //
				"--format",     "custom", //
				"--file",       dumpFile.getAbsolutePath(), //
		}));

		if (host != null) {
			cmdList.addAll(Arrays.asList(new String[] { "--host",     host }));
		}
		if (port != null) {
			cmdList.addAll(Arrays.asList(new String[] { "--port",     port }));
		}

		ProcessBuilder builder = new ProcessBuilder(cmdList.toArray(new String[0]));
		// With --no-password, pg_dump takes the password from PGPASSWORD and never stops at a
		// prompt.
		builder.environment().put("PGPASSWORD", databasePassword);
		
		// Merge standard and error streams:
		builder.redirectErrorStream(true);
		
		Process process = builder.start();
		
		// Reads the merged output so that pg_dump's lines reach the log and the table-size
		// progress. A cancel seen between lines kills the process, which ends the read loop.
		Thread monitorThread = new Thread(() -> {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 128)) {
				String line;
				String prevLine = null;
				while ((line = reader.readLine()) != null) {
					logger.debug(line);
					updateProgress.applyAsLong(prevLine);
					prevLine = line;
					if (processStatus.isCanceling()) {
						process.destroyForcibly();
					}
				}
				// Evaluates the final line, which the one-behind loop has not yet handled.
				updateProgress.applyAsLong(prevLine);
			} catch (IOException e) {
			}
		});
		
		monitorThread.start();
		
		int exitValue = process.waitFor();
		// Joined after waitFor so that every line has been processed before result is read.
		monitorThread.join();
		
		if (processStatus.isCanceling()) {
			dumpFile.delete();
			// A cancel returns 0 and adds no dump, even if progress was already advanced.
			return 0;
		}
		
		if (exitValue != 0) {
			dumpFile.delete();
			throw new IOException("pg_dump exit value is not zero: " + exitValue);
		} else {
			try {
				addFile(zipOut, "database/" + databaseName + ".dump", dumpFile);
				logger.info("PG backup complete, size: {}", dumpFile.length());
			} finally {
				// The temp dump is deleted after the copy whether or not the copy succeeded.
				dumpFile.delete();
			}
		}

		return result.get();
	}

	//-------------------------------------------------------------------------
	// Public methods
	//-------------------------------------------------------------------------

	public void cancel() {
		// Blocks until run() leaves the canceling state, polling every 500 ms; an interrupt ends
		// the wait and is kept on the thread.
		processStatus.cancel(getCurrentUserName());
		
		// Wait for the execution to finish.
		while (processStatus.isCanceling()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		
		// Reached only after the run has left the canceling state, so its zip streams are already
		// closed.
		Optional.ofNullable(zipFile).ifPresent(File::delete);
		zipFile = null;
	}
	
	/**
	 * Hands out the archive only after a completed run whose file still exists. A running process,
	 * or a canceled, failed or cleared one, throws IllegalStateException.
	 */
	public File getZipFile() {
		if (processStatus.isRunning()) {
			throw new IllegalStateException("Process still in progress.");
		}
		if (zipFile != null && zipFile.exists() && processStatus.isCompleted()) {
			return zipFile;
		} else {
			throw new IllegalStateException("Zip file not available.");
		}
	}
	
	public void deleteZipFile() {
		// The status is cleared first, so getZipFile() refuses afterwards even if the delete
		// fails.
		processStatus.clear();
		Optional.ofNullable(zipFile).ifPresent(File::delete);
		zipFile = null;
	}

}
