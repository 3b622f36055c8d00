package com.torlelin.manager.api.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Checks FileUtils.extractPropertiesFromFolder and a zip round trip through ZipUtils.zipFolder and
 * FileUtils.unzip, using folders under a JUnit TemporaryFolder that is removed after each test.
 * The property tests expect test.properties to take precedence over report.xml, and device values
 * plus derived keys from report.xml. The round trip also covers nested paths and unzipping into an
 * existing folder with and without overwrite.
 */
public class FileUtilsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void propertiesFromTestPropertiesBeforeReportXml() throws Exception {
        File folder = temp.newFolder("report");
        write(new File(folder, "report.xml"), "<report><device><device_name>pixel</device_name></device></report>");
        // Both files exist, so report.xml is expected to be ignored and device.name to come from
        // test.properties.
        write(new File(folder, "test.properties"), "device.name=iphone\nbuild=7\n");

        Map<String, String> properties = FileUtils.extractPropertiesFromFolder(folder);
        assertEquals("iphone", properties.get("device.name"));
        assertEquals("7", properties.get("build"));
    }

    @Test
    public void propertiesFromReportXml() throws Exception {
        File folder = temp.newFolder("report");
        write(new File(folder, "report.xml"), "<report><device><device_name>pixel</device_name><os>Android</os>"
                + "<version>9.3.1</version><screen_size>1080x1920</screen_size><serial_number/></device></report>");

        Map<String, String> properties = FileUtils.extractPropertiesFromFolder(folder);
        assertEquals("pixel", properties.get("device.name"));
        assertEquals("Android", properties.get("device.os"));
        assertEquals("9.3.1", properties.get("device.version"));
        // The major version is the first dotted part plus ".x".
        assertEquals("9.x", properties.get("device.majorVersion"));
        assertEquals("1080x1920", properties.get("device.screenSize"));
        // 1080 * 1920 = 2,073,600 pixels, above 1136 * 640, so the screen is Large.
        assertEquals("Large", properties.get("device.screen"));
        // The six keys are name, os, version, major version, screen size and screen class.
        assertEquals(6, properties.size());
        // A folder with neither file is expected to give an empty map.
        assertTrue(FileUtils.extractPropertiesFromFolder(temp.newFolder("empty")).isEmpty());
    }

    @Test
    public void zipAndUnzipRoundTrip() throws Exception {
        File folder = temp.newFolder("report");
        write(new File(folder, "index.html"), "<html/>");
        new File(folder, "img").mkdir();
        write(new File(folder, "img/a.png"), "png");
        File zip = new File(temp.getRoot(), "report.zip");

        ZipUtils.zipFolder(folder, zip);
        File target = new File(temp.getRoot(), "unzipped");
        FileUtils.unzip(zip, target, true);
        // A second unzip with overwrite is expected to replace the existing files without error.
        FileUtils.unzip(zip, target, true);

        // Unzipping is expected to leave the archive in place.
        assertTrue(zip.exists());
        assertEquals("<html/>", new String(Files.readAllBytes(new File(target, "index.html").toPath())));
        assertEquals("png", new String(Files.readAllBytes(new File(target, "img/a.png").toPath())));
        try {
            // Without overwrite, the first existing file is expected to raise
            // FileAlreadyExistsException from Files.copy.
            FileUtils.unzip(zip, target, false);
            throw new AssertionError("an existing file was replaced");
        } catch (java.nio.file.FileAlreadyExistsException e) {
            // expected
        }
    }

    private static void write(File file, String text) throws Exception {
        // Written as UTF-8 so the file bytes do not depend on the platform's default charset.
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }
}
