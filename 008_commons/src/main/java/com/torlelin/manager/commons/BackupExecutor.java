/*
 * Builds one zip backup of the application: the config and logs folders under the JVM working
 * directory, the upload folder, and a PostgreSQL dump. run() first checks the three folders, lists
 * their files and reads the database version, settings and table sizes. It then writes info.txt
 * followed by each stage, testing the shared processStatus before every stage so that a cancel
 * from another thread stops later stages. The inherited zipFile field holds the archive path; on
 * cancel or on any exception the file is deleted and the field is set to null.
 */
package com.torlelin.manager.commons;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class BackupExecutor extends BackupExecutorBase {

	/**
	 * Path of the upload folder, absolute or relative to the working directory. It must be set
	 * before run(), which ends in an error status if it is not a readable directory.
	 */
	protected String uploadDirName;

	//-------------------------------------------------------------------------
	// C'tor
	//-------------------------------------------------------------------------

	protected BackupExecutor() {}

	//-------------------------------------------------------------------------
	// Public methods
	//-------------------------------------------------------------------------

	public void run(String zipFileName) {
		logger.info("run() - begin");
		
		processStatus.start(getCurrentUserName());
		processStatus.setInfo(zipFileName);

		try {
			
			String currDir = System.getProperty("user.dir");
			
			File configDirectory = new File(currDir + File.separator + "config");
			checkDirExistAndRedable(configDirectory);
			
			File logsDirectory = new File(currDir + File.separator + "logs");
			checkDirExistAndRedable(logsDirectory);

			File uploadDirectory = new File(uploadDirName);
			checkDirExistAndRedable(uploadDirectory);

			List<File> configFiles;
			try (Stream<Path> list = Files.list(configDirectory.toPath())) {
				configFiles = list
						.map(Path::toFile)
						.collect(Collectors.toList());
			}

			List<File> logFiles;
			try (Stream<Path> list = Files.list(logsDirectory.toPath())) {
				logFiles = list
						.map(Path::toFile)
						.filter(f -> !f.getName().matches("server_\\p{Alnum}+\\.log"))
						.collect(Collectors.toList());
			}

			String pgVersion;
			Map<String, String> pgSettings;
			Map<String, Long> databaseTables;
			
			// The connection is opened only for these three queries and is closed before any zip
			// output starts.
			try (Connection con = getConnection()) {
				pgVersion = PostgresUtils.getVersion(con);
				pgSettings = PostgresUtils.getSettings(con);
				databaseTables = PostgresUtils.getTablesWithSize(con);
			} 

			long configFilesSize = configFiles.stream().mapToLong(File::length).sum();
			long logFilesSize = logFiles.stream().mapToLong(File::length).sum();
			AtomicLong count = new AtomicLong();
			AtomicLong sum = new AtomicLong();
			// Counts every walked path whose absolute path lacks a separator followed by "work",
			// including the upload root and its subfolders, so the count and size cover
			// directories as well as files.
			Files.walk(uploadDirectory.toPath()).forEach(p -> {
				File f = p.toFile();
				if (!f.getAbsolutePath().contains(File.separator + "work")) {
					count.incrementAndGet();
					sum.addAndGet(f.length());
				}
			});
			int uploadedFilesCount = (int) count.get();
			long uploadedFilesSize = sum.get();
			long databaseTablesSize = databaseTables.entrySet().stream().mapToLong(Map.Entry::getValue).sum();

			String info = String.format("\tConfig files: [%s] %,d (%,d)\n" + //
					"\tLog files: [%s] %,d (%,d)\n" + //
					"\tUploaded files: [%s] %,d (%,d)\n" + //
					"\tDatabase version: [%s]\n" + //
					"\tDatabase tables: %,d (%,d)",
					configDirectory, configFiles.size(), configFilesSize, //
					logsDirectory, logFiles.size(), logFilesSize, //
					uploadDirectory, uploadedFilesCount, uploadedFilesSize, //
					pgVersion, //
					databaseTables.size(), databaseTablesSize);

			// Denominator for every progress value. Tables outside the public schema count here
			// but add no progress during the dump, so the last reported value can stay below 100.
			long totalSize = configFilesSize + logFilesSize + uploadedFilesSize + databaseTablesSize;

			zipFile = new File(zipFileName);
			try (OutputStream out = new FileOutputStream(zipFile);
					ZipOutputStream zipOut = new ZipOutputStream(out)) {

				logger.debug("{} created.", zipFile.getAbsolutePath());

				StringBuilder sb = new StringBuilder();
				sb.append("\n\tPG running settings:");
				pgSettings.forEach((k, v) -> sb.append(String.format("%n\t\t%s = %s", k, v)));
				// info.txt is written first and is counted in neither processedSize nor totalSize.
				zipOut.putNextEntry(new ZipEntry("info.txt"));
				zipOut.write(info.getBytes());
				zipOut.write(sb.toString().getBytes());
				zipOut.closeEntry();

				long processedSize = 0;

				// Add configs...
				if (processStatus.isRunning()) {
					// Each stage returns the bytes it added, and processedSize carries the running
					// offset so progress continues across stages. For example, 30 of 200 bytes
					// after the configs makes the first log file report 30 plus its own size.
					processedSize += addFiles(zipOut, "config", configFiles, totalSize, 0);
				}

				// Add all logs without server_*.log...
				if (processStatus.isRunning()) {
					processedSize += addFiles(zipOut, "logs", logFiles, totalSize, processedSize);
				}

				// Add all files except the /upload/work
				if (processStatus.isRunning()) {
					// The folder's own entry keeps a backup with no uploaded files restorable.
					zipOut.putNextEntry(new ZipEntry("upload/"));
					zipOut.closeEntry();
					// The exclude value "upload/work" is compared with zip entry names, so it
					// matches only the direct child folder named work.
					processedSize += addDirectory(zipOut, "upload", uploadDirectory, totalSize, processedSize,
							"upload/work");
				}

				// Backup PG
				if (processStatus.isRunning()) {
					processedSize += dumpDatabase(zipOut, databaseTables, totalSize, processedSize);
				}
			}
			
			// Checked after the try-with-resources has closed the zip streams, so the file is
			// closed before it is deleted.
			if (processStatus.isCanceling()) {
				processStatus.canceled();
				Optional.ofNullable(zipFile).ifPresent(File::delete);
				zipFile = null;
			} else {
				processStatus.completed();
			}

		} catch (Exception e) {
			// Any failure, including a non-zero pg_dump exit, ends with an error status and
			// removes the partial zip.
			logger.error("", e);
			processStatus.error(e);
			Optional.ofNullable(zipFile).ifPresent(File::delete);
			zipFile = null;
		} finally {
			logger.info("run() - end");
		}
	}

}
