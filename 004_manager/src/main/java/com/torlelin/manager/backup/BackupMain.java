/*
 * Command-line entry point that checks an operation name and a zip file path, then hands the path
 * to a backup executor or a restore executor. Invalid input prints the usage text to standard
 * error and exits with status 1 before any executor is built.
 */
package com.torlelin.manager.backup;

import java.util.Arrays;
import java.util.List;

import org.fusesource.jansi.AnsiConsole;

public class BackupMain {
    private static final String USAGE =
            "USAGE:\n" +
                    "\treporter-backup <operation> <zip file>\n\n" +
                    "operation\t\"backup\" or \"restore\"\n" +
                    "zip file\n"+
                    "\t\tbackup: destination file.\n" +
                    "\t\trestore: source file.";

    private static final String BACKUP_OP = "backup";
    private static final String RESTORE_OP = "restore";
    private static final List<String> OPERATIONS = Arrays.asList(BACKUP_OP, RESTORE_OP);

    public static void main(String... args) throws Exception {
        AnsiConsole.systemInstall();

        if (args.length < 2) {
            System.err.println(USAGE);
            System.exit(1);
        }

        // Lowercased so the match is case-insensitive, e.g. "BACKUP" selects backup.
        String operation = args[0].toLowerCase();

        if (OPERATIONS.indexOf(operation) == -1) {
            System.err.println("Invalid operation.");
            System.err.println(USAGE);
            System.exit(1);
        }

        String zipFileName = args[1];

        // After the check above only backup or restore can reach here, so the else branch means
        // restore.
        if (BACKUP_OP.equals(operation)) {
            CliBackupExecutor executor = new CliBackupExecutor();
            executor.run(zipFileName);
        }
        else {
            RestoreExecutor executor = new RestoreExecutor();
            executor.run(zipFileName);
        }
    }
}
