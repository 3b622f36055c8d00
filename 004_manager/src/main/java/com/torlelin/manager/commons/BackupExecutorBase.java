/*
 * Builds a backup zip archive from single files, directory trees and a PostgreSQL dump, writing
 * percent progress into a ProcessStatus that other threads can read through getStatus or cancel
 * through cancel. The database credentials, the pg_dump path and the zip file are not assigned
 * here, and the connection and user name come from the abstract methods. Each add method receives
 * the running processedSize and the overall totalSize and returns the bytes it added, so the
 * caller must add that return value to its own count before the next step.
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

	protected volatile ProcessStatus processStatus = new ProcessStatus();

	public ProcessStatus getStatus() {
		return processStatus.cloneMe();
	}

	protected abstract Connection getConnection() throws SQLException;

	protected abstract String getCurrentUserName();

	protected boolean dirExistAndRedable(File file) {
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
	 * Returns the source file's length, not the compressed size, so progress is counted in
	 * original file bytes.
	 */
	protected long addFile(ZipOutputStream zipOut, String entryName, File file) throws IOException {
		zipOut.putNextEntry(new ZipEntry(entryName));
		FileUtils.copyFile(file, zipOut);
		zipOut.closeEntry();
		return file.length();
	}

	/**
	 * Cancellation is checked before each file, so a canceled call returns only the bytes added so
	 * far. For example, with totalSize 400 and processedSize 100, a 100-byte file sets progress to
	 * 50.0; a totalSize of zero gives Infinity or NaN.
	 */
	protected long addFiles(ZipOutputStream zipOut, String zipDir, List<File> files, long totalSize, long processedSize)
			throws IOException {
		long result = 0;
		for (File file : files) {
			if (processStatus.isCanceling()) {
				break;
			}
			String entryName = file.getName();
			if (zipDir != null) {
				// "docs" and "docs/" both turn "a.txt" into "docs/a.txt".
				entryName = zipDir + (zipDir.endsWith("/") ? "" : "/") + entryName;
			}
			long size = addFile(zipOut, entryName, file);
			result += size;
			processedSize += size;
			double progress = (double) (processedSize * 100) / totalSize;
			processStatus.setProgress(progress);
			logger.debug("[{}] added, ({}/{}) {}% completed.", file.getAbsolutePath(), processedSize, totalSize,
					progress);
		}
		return result;
	}

	/**
	 * Progress is set only once, after the whole directory is written, not per file.
	 */
	protected long addDirectory(ZipOutputStream zipOut, String zipDir, File directory, long totalSize,
			long processedSize, String... exclude) throws IOException {
		long result = 0;
		List<String> excludeList = new ArrayList<>();
		if (exclude != null) {
			excludeList.addAll(Arrays.asList(exclude));
		}
		List<Path> paths;
		// try-with-resources closes the directory stream before any entries are written.
		try (Stream<Path> list = Files.list(directory.toPath())) {
			paths = list.collect(Collectors.toList());
		}
		for (Path path : paths) {
			File file = path.toFile();
			String entryName = file.getName();
			if (zipDir != null) {
				entryName = zipDir + (zipDir.endsWith("/") ? "" : "/") + entryName;
			}
			// Exclusions match the full entry name including the zipDir prefix. They apply only at
			// this level, because the recursive call passes none.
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
		double progress = (double) (processedSize * 100) / totalSize;
		processStatus.setProgress(progress);
		logger.debug("[{}] added, ({}/{}) {}% completed.", directory.getAbsolutePath(), processedSize, totalSize,
				progress);
		return result;
	}

	protected long dumpDatabase(ZipOutputStream zipOut, Map<String, Long> databaseTables, long totalSize,
			long processedSize) throws Exception {
		AtomicLong result = new AtomicLong();
		AtomicLong currProcessedSize = new AtomicLong(processedSize);
		// Parses pg_dump's verbose output. For example, `dumping contents of table "public.users"`
		// splits into a second part `users"`, the trailing quote is cut off, and the size mapped
		// to users is counted. Only tables in the public schema match, and names missing from the
		// map count as 0.
		ToLongFunction<String> updateProgress = line -> {
			if (line != null && line.matches("(?i).*dumping contents of table \"public\\..*")) {
				String[] parts = line.split("of table \"public\\.");
				String tableName = parts[1].substring(0, parts[1].length() - 1);
				long size = databaseTables.getOrDefault(tableName, 0L);
				result.addAndGet(size);
				double progress = (double) (currProcessedSize.addAndGet(size) * 100) / totalSize;
				processStatus.setProgress(progress);
				logger.debug("[{}] added, ({}/{}) {}% completed.", tableName, currProcessedSize.get(), totalSize,
						progress);
				return size;
			} else {
				return 0;
			}
		};

		String host = PostgresUtils.extractHost(databaseUrl);
		String port = PostgresUtils.extractPort(databaseUrl);
		String databaseName = PostgresUtils.extractDatabaseName(databaseUrl);
		File dumpFile = File.createTempFile("dump_", ".dmp");

		// The password is passed through PGPASSWORD rather than on the command line, and
		// --no-password stops pg_dump from prompting for one.
		List<String> cmdList = new ArrayList<String>(Arrays.asList(pgDumpFullPath, "--dbname", databaseName, "--username",
				databaseUsername, "--no-password", "--verbose", "--format", "custom", "--file",
				dumpFile.getAbsolutePath()));
		if (host != null) {
			cmdList.addAll(Arrays.asList("--host", host));
		}
		if (port != null) {
			cmdList.addAll(Arrays.asList("--port", port));
		}
		ProcessBuilder builder = new ProcessBuilder(cmdList.toArray(new String[0]));
		builder.environment().put("PGPASSWORD", databasePassword);
		// Verbose messages go to stderr, so merging it into stdout lets a single reader consume
		// all output without the process blocking.
		builder.redirectErrorStream(true);
		Process process = builder.start();
		Thread monitorThread = new Thread(() -> {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 128)) {
				String line, prevLine = null;
				while ((line = reader.readLine()) != null) {
					logger.debug(line);
					// Each line is scored only when the next one arrives, so a table counts once
					// pg_dump moves past it. The last line is handled after the loop.
					updateProgress.applyAsLong(prevLine);
					prevLine = line;

					if (processStatus.isCanceling()) {
						process.destroyForcibly();
					}
				}
				updateProgress.applyAsLong(prevLine);
			} catch (IOException e) {
			}
		});
		monitorThread.start();
		// Joining the monitor thread ensures every progress update has finished before result is
		// read.
		int exitValue = process.waitFor();
		monitorThread.join();
		// A canceled dump returns 0 and writes nothing into the zip.
		if (processStatus.isCanceling()) {
			// Canceled
			dumpFile.delete();
			return 0;
		}
		if (exitValue != 0) {
			dumpFile.delete();
			throw new IOException("pg_dump exit value is not zero: " + exitValue);
		}
		try {
			addFile(zipOut, "database/" + databaseName + ".dump", dumpFile);
			logger.info("PG backup complete, size: {}", dumpFile.length());
		} finally {
			dumpFile.delete();
		}
		return result.get();
	}

	/**
	 * Blocks, polling every 500 ms, until the status leaves the canceling state. If interrupted,
	 * it restores the interrupt flag and returns without deleting the zip.
	 */
	public void cancel() {
		processStatus.cancel(getCurrentUserName());
		while (processStatus.isCanceling()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}

		Optional.ofNullable(zipFile).ifPresent(File::delete);
		zipFile = null;
	}

	public File getZipFile() {
		// The zip is handed out only when the run is not running, is marked completed, and the
		// file still exists.
		if (processStatus.isRunning()) {
			throw new IllegalStateException("Process still in progress.");
		} else if (zipFile != null && zipFile.exists() && processStatus.isCompleted()) {
			return zipFile;
		} else {
			throw new IllegalStateException("Zip file not available.");
		}
	}

	public void deleteZipFile() {
		processStatus.clear();
		Optional.ofNullable(zipFile).ifPresent(File::delete);
		zipFile = null;
	}

}
