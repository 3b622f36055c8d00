/*
 * Reads the properties of a report folder, filters the data of STEP items and extracts zip
 * archives. extractPropertiesFromFolder takes every key of test.properties when that file exists;
 * otherwise it streams report.xml through a SAX handler that maps device elements to property keys
 * and derives a major version and a screen class. The record helpers test or change one item's
 * data map. unzip writes each entry under the target folder and refuses entries whose path
 * resolves outside it.
 */
package com.torlelin.manager.api.utils;

import com.torlelin.manager.api.ManagerFieldsConstants;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FileUtils {
    /**
     * Longer text values of a STEP item's data are cut to this many characters.
     */
    public static final int MAX_TEXT_VALUE_LENGTH = 4096;
    /**
     * Used together with the ";base64," marker, so a value is counted as an inline image only when
     * it has both.
     */
    private static final String BASE64_IMAGE_PREFIX = "data:image/";

    /**
     * report.xml element names and the property each one fills.
     */
    private static final Map<String, String> REPORT_XML_KEYS = new HashMap<>();

    static {
        // Element names are matched exactly against the qName. Only these seven elements produce
        // properties, and "version" and "screen_size" also add one derived key each.
        REPORT_XML_KEYS.put("device_name", ManagerFieldsConstants.DEVICE_NAME);
        REPORT_XML_KEYS.put("manufacture", ManagerFieldsConstants.DEVICE_MANUFACTURE);
        REPORT_XML_KEYS.put("model", ManagerFieldsConstants.DEVICE_MODEL);
        REPORT_XML_KEYS.put("os", ManagerFieldsConstants.DEVICE_OS);
        REPORT_XML_KEYS.put("serial_number", ManagerFieldsConstants.DEVICE_SERIAL_NUMBER);
        REPORT_XML_KEYS.put("version", ManagerFieldsConstants.DEVICE_VERSION);
        REPORT_XML_KEYS.put("screen_size", ManagerFieldsConstants.DEVICE_SCREEN_SIZE);
    }

    /**
     * The properties a report folder carries: all of its test.properties, else the device
     * values of its report.xml. Empty when the folder has neither.
     */
    public static HashMap<String, String> extractPropertiesFromFolder(File folder) throws IOException {
        HashMap<String, String> result = new HashMap<>();
        File propFile = new File(folder, "test.properties");
        File reportXml = new File(folder, "report.xml");
        // test.properties wins outright: when it exists, report.xml is never parsed, even for
        // device keys the properties file lacks.
        if (propFile.exists()) {
            Properties properties = new Properties();
            try (FileReader reader = new FileReader(propFile)) {
                // Errors while reading the properties file are not caught and reach the caller as
                // IOException.
                properties.load(reader);
            }
            // Every key is copied, not only device keys, so "build=7" arrives as build -> 7.
            properties.stringPropertyNames().forEach(key -> result.put(key, properties.getProperty(key)));
        } else if (reportXml.exists()) {
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // These three features stop the parser from fetching external entities or an
                // external DTD while it reads report.xml.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.newSAXParser().parse(reportXml, new DefaultHandler() {
                    // Holds the element opened most recently and is cleared at every close. A
                    // parent such as <device> that closes after its children therefore finds null
                    // and adds nothing.
                    String currentNode = null;
                    StringBuilder buf = new StringBuilder();

                    @Override
                    public void startElement(String uri, String localName, String qName, Attributes attributes) {
                        currentNode = qName;
                        // Reset at each element start, so the collected text belongs only to the
                        // innermost open element.
                        buf = new StringBuilder();
                    }

                    @Override
                    public void endElement(String uri, String localName, String qName) {
                        String value = buf.toString();
                        String key = currentNode == null ? null : REPORT_XML_KEYS.get(currentNode);
                        // Elements without text, such as <serial_number/>, add no key.
                        if (key != null && !value.isEmpty()) {
                            result.put(key, value);
                            if ("version".equals(currentNode)) {
                                // The major version is the first dotted part plus ".x": "9.3.1"
                                // gives "9.x" and "10" gives "10.x".
                                result.put(ManagerFieldsConstants.DEVICE_MAJOR_VERSION, value.split("\\.")[0] + ".x");
                            } else if ("screen_size".equals(currentNode)) {
                                result.put("device.screen", getScreenSize(value));
                            }
                        }
                        currentNode = null;
                    }

                    @Override
                    public void characters(char[] ch, int start, int length) {
                        // The parser may deliver an element's text in several chunks, so the
                        // chunks are appended rather than replaced.
                        buf.append(ch, start, length);
                    }
                });
            } catch (ParserConfigurationException | SAXException e) {
                // Parser setup and XML errors are wrapped in an IOException. Read errors from
                // parse are already IOExceptions and pass through as they are.
                throw new IOException("Cannot read " + reportXml, e);
            }
        }
        return result;
    }

    /**
     * Small up to 640x480 pixels, Large above 1136x640, else Normal; Unknown unless "WxH".
     */
    private static String getScreenSize(String sizeValue) {
        // "1080x1920" splits into two parts. "1080" or "1x2x3" gives a different count and returns
        // Unknown.
        String[] values = sizeValue.split("x");
        if (values.length != 2) {
            return "Unknown";
        }
        try {
            int pixels = Integer.parseInt(values[0]) * Integer.parseInt(values[1]);
            // The small bound includes its edge, so 640x480 = 307,200 is Small. 800x600 = 480,000
            // is Normal, and 1080x1920 = 2,073,600 is above 727,040 and is Large.
            return pixels <= 640 * 480 ? "Small" : pixels > 1136 * 640 ? "Large" : "Normal";
        } catch (NumberFormatException e) {
            // Parts that are not numbers, as in "axb", also give Unknown.
            return "Unknown";
        }
    }

    /**
     * A screenshot record names a screenshot in one of its keys, e.g. {"screenshot": ...}.
     */
    public static boolean isScreenshotRecord(Map<String, Object> data) {
        // Any key that contains the word in any case counts, such as "screenshotPath" or
        // "ScreenShot". Null keys are skipped.
        return data.keySet().stream().anyMatch(key -> key != null && key.toLowerCase().contains("screenshot"));
    }

    /**
     * True when a value is an inline image, "data:image/png;base64,...".
     */
    public static boolean isBase64ImageString(Map<String, Object> data) {
        // Only String values are checked. "data:text/plain,abc" fails the prefix and gives false.
        return data.values().stream().anyMatch(value -> value instanceof String
                && ((String) value).startsWith(BASE64_IMAGE_PREFIX) && ((String) value).contains(";base64,"));
    }

    /**
     * Cuts, in place, every text value longer than MAX_TEXT_VALUE_LENGTH to that length.
     */
    public static void truncateTextValueIfNeeded(Map<String, Object> data) {
        // The map must support replaceAll. Non-string values and strings of at most 4096
        // characters are put back unchanged, and longer strings keep their first 4096 characters.
        data.replaceAll((key, value) -> value instanceof String && ((String) value).length() > MAX_TEXT_VALUE_LENGTH
                ? ((String) value).substring(0, MAX_TEXT_VALUE_LENGTH) : value);
    }

    /**
     * Extracts the zip into the folder, which is made when missing. Existing files are replaced
     * only when overwrite is set. The zip itself is left in place.
     */
    public static void unzip(File zip, File folder, boolean overwrite) throws IOException {
        // The root is made absolute and normalized so that it has the same form as each normalized
        // target in the startsWith check.
        Path root = folder.toPath().toAbsolutePath().normalize();
        try (ZipFile zipFile = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                // An entry such as "../x" normalizes to a path outside the root and is refused
                // before anything is written for it. Entries extracted before it stay on disk.
                Path target = root.resolve(entry.getName()).normalize();
                if (!target.startsWith(root)) {
                    throw new IOException("Zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Parent folders are created for every file, because an archive may hold no
                    // directory entries; zipFolder writes none.
                    Files.createDirectories(target.getParent());
                    try (InputStream in = zipFile.getInputStream(entry)) {
                        if (overwrite) {
                            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                        } else {
                            // Without REPLACE_EXISTING, an existing target makes Files.copy throw
                            // FileAlreadyExistsException, which stops the extraction at that
                            // entry.
                            Files.copy(in, target);
                        }
                    }
                }
            }
        }
    }
}
