/*
 * Checks AppUtils' static helpers under Robolectric with fixed inputs and exact expected results.
 * The areas covered are phone-number normalisation, SMS character and part counting, values kept
 * in the application's stored settings, date rules and price-list formatting. The stored-value
 * test relies on settings that start empty.
 */
package com.dornenor.ebulksms;

import static org.junit.Assert.*;

import android.app.Application;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String repeat(String s, int times) {
        return String.join("", Collections.nCopies(times, s));
    }

    @Test
    public void extractPhoneNumbersNormalizesAndDrops() {
        // Each kept number becomes 234 plus ten digits. A leading 0 is replaced, a bare ten-digit
        // number gains 234, and the +234 (0) form loses its separators and trunk zero. The
        // repeated first number is dropped, and 2348031234 and 12345 are too short to be kept.
        assertEquals(Arrays.asList("2348031234567", "2347061234567", "2349091234567"),
                AppUtils.extractPhoneNumbers("08031234567,7061234567,+234 (0) 909-123-4567,08031234567,2348031234,12345"));
        // Numbers typed in blocks: frequent spaces are dropped before matching
        assertEquals(Arrays.asList("2348031234567"), AppUtils.extractPhoneNumbers("0803 123 4567"));
    }

    @Test
    public void smsCharactersAndParts() {
        assertEquals(5, AppUtils.countSmsCharacters("Hello"));
        // Counts are weights rather than string lengths: the euro sign weighs two and the Chinese
        // character eight.
        assertEquals(2, AppUtils.countSmsCharacters("€"));
        assertEquals(8, AppUtils.countSmsCharacters("中"));
        // Pairs of length and expected parts. Up to 160 is one part, then each further 153
        // characters adds one (306, 459, 612, 765, 918), and at 919 the helper returns 0.
        int[][] boundaries = {{160, 1}, {161, 2}, {306, 2}, {307, 3}, {459, 3}, {612, 4}, {765, 5}, {918, 6}, {919, 0}};
        for (int[] b : boundaries)
            assertEquals("parts of " + b[0], b[1], AppUtils.getSmsPartCount(AppUtils.countSmsCharacters(repeat("a", b[0]))));
        // 81 euro signs weigh 162, just over 160, so they need two parts.
        assertEquals(2, AppUtils.getSmsPartCount(AppUtils.countSmsCharacters(repeat("€", 81))));
    }

    @Test
    public void storedValuesComeBack() {
        // Before anything is saved, the lookup returns an "error" key instead of "names" and
        // "numbers".
        Map<String, List<String>> none = AppUtils.getSavedContacts(app);
        assertTrue(none.containsKey("error"));
        AppUtils.saveContacts(app, new ArrayList<>(Arrays.asList("Ada", "Bola")), new ArrayList<>(Arrays.asList("2348031234567", "2347061234567")));
        Map<String, List<String>> contacts = AppUtils.getSavedContacts(app);
        assertEquals(Arrays.asList("Ada", "Bola"), contacts.get("names"));
        assertEquals(Arrays.asList("2348031234567", "2347061234567"), contacts.get("numbers"));
        assertFalse(contacts.containsKey("error"));

        // Values never saved come back as arrays of nulls of the stored length.
        assertArrayEquals(new String[2], AppUtils.getLastContactSync(app));
        AppUtils.saveLastContactSync(app, "2026-12-16", "09:30");
        assertArrayEquals(new String[]{"2026-12-16", "09:30"}, AppUtils.getLastContactSync(app));

        assertArrayEquals(new String[3], AppUtils.getDraft(app));
        AppUtils.saveDraft(app, "2026-12-17 10:00", "Hello", "08031234567");
        assertArrayEquals(new String[]{"2026-12-17 10:00", "Hello", "08031234567"}, AppUtils.getDraft(app));
    }

    @Test
    public void dateRules() {
        assertTrue(AppUtils.isValidDate("2024-02-29"));
        assertFalse(AppUtils.isValidDate("2023-02-29"));
        assertFalse(AppUtils.isValidDate("29/02/2024"));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertFalse(AppUtils.isDateInFuture(day.format(new Date())));
        assertTrue(AppUtils.isDateInFuture(day.format(new Date(System.currentTimeMillis() + 2 * 86400000L))));
    }

    @Test
    public void priceListLines() {
        // The HTML entity in "symbol" is decoded to the naira sign, and units given as strings or
        // as JSON numbers print the same. Every band ends in a newline.
        assertEquals("1 to 9999 units:  \u20a62.00 per unit\n10000 to 99999 units:  $1.80 per unit\n",
                AppUtils.formatPriceList("[{\"minunits\": \"1\", \"maxunits\": \"9999\", \"symbol\": \"&#8358;\", \"price\": \"2.00\"},"
                        + "{\"minunits\": 10000, \"maxunits\": 99999, \"symbol\": \"$\", \"price\": \"1.80\"}]"));
        // Input that is not a JSON array gives an empty string rather than an exception.
        assertEquals("", AppUtils.formatPriceList("price_list"));
    }
}
