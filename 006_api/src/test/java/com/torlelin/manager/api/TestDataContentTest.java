/*
 * Feeds lists of TestDataItem through ManagerServerInteractionsV2.buildTestDataContent and checks
 * the item maps and file totals it returns. The assertions expect STEP items to lose screenshot
 * records and inline images and to have long text cut to FileUtils.MAX_TEXT_VALUE_LENGTH, while
 * items of other channels pass through unchanged.
 */
package com.torlelin.manager.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torlelin.manager.api.utils.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;

public class TestDataContentTest {

    /**
     * Returns a HashMap, which can be changed in place, unlike a singleton map.
     */
    private static Map<String, Object> data(String key, Object value) {
        Map<String, Object> data = new HashMap<>();
        data.put(key, value);
        return data;
    }

    @Test
    public void stepRulesDropScreenshotsAndImagesAndShortenText() throws Exception {
        File attachment = Files.createTempFile("step", ".txt").toFile();
        Files.write(attachment.toPath(), "12345".getBytes());
        // 10 characters over the limit, so a cut leaves exactly 4096.
        String longText = StringUtils.repeat('a', FileUtils.MAX_TEXT_VALUE_LENGTH + 10);

        TestData content = new ManagerServerInteractionsV2().buildTestDataContent(Arrays.asList(
                new TestDataItem(TestDataChannel.STEP, "1", 1L, data("screenshotPath", "a.png")),
                new TestDataItem(TestDataChannel.STEP, "2", 2L, data("image", "data:image/png;base64,iVBOR")),
                new TestDataItem(TestDataChannel.STEP, "3", 3L, data("text", longText), attachment),
                new TestDataItem(TestDataChannel.VITALS, "4", 4L, data("screenshot", longText))));

        // Of the four items, the screenshot step and the base64 image step are expected to be
        // dropped, leaving the text step and the VITALS item.
        assertEquals(2, content.getItems().size());
        Map<String, Object> step = content.getItems().get(0);
        assertEquals(FileUtils.MAX_TEXT_VALUE_LENGTH, ((String) ((Map<?, ?>) step.get("data")).get("text")).length());
        assertEquals(attachment.getName(), step.get("fileName"));
        assertEquals("STEP", step.get("channel"));
        // Only the third item has an attachment. Its five bytes, "12345", give the expected size
        // of 5.
        assertEquals(1, content.getFilesCount());
        assertEquals(5, content.getFilesSize());
        // Only STEP data follows the rules.
        assertEquals(longText, ((Map<?, ?>) content.getItems().get(1).get("data")).get("screenshot"));
    }

    @Test
    public void itemWithoutDataSendsNoNulls() throws Exception {
        TestData content = new ManagerServerInteractionsV2().buildTestDataContent(
                Collections.singletonList(new TestDataItem(TestDataChannel.STEP, null, null, null)));
        // An item with null id, time and data is expected to produce a map with no key except
        // "channel".
        assertEquals(Collections.singleton("channel"), content.getItems().get(0).keySet());
        // The value starts with "data:" but not "data:image/", so it is not counted as an inline
        // image.
        assertFalse(FileUtils.isBase64ImageString(data("text", "data:text/plain,abc")));
    }
}
