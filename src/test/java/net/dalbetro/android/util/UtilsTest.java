package net.dalbetro.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void driveQueryDateIsRfc3339InUtc() {
        // 2016-05-01 10:00:00.123 UTC
        assertEquals("2016-05-01T10:00:00.123Z", DateUtils.formatDate(1462096800123L));
    }

    @Test
    public void dayBoundsMoveByTheOffset() {
        Calendar now = Calendar.getInstance();
        now.set(2020, Calendar.MARCH, 1, 15, 30);
        Calendar start = DateUtils.getStartOfDay((Calendar) now.clone(), -6);
        Calendar end = DateUtils.getEndOfDay((Calendar) now.clone(), 0);
        assertEquals(Calendar.FEBRUARY, start.get(Calendar.MONTH));
        assertEquals(24, start.get(Calendar.DAY_OF_MONTH));
        assertEquals(0, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(23, end.get(Calendar.HOUR_OF_DAY));
        assertEquals(999, end.get(Calendar.MILLISECOND));
        assertTrue(DateUtils.isInPast(2020, Calendar.MARCH, 1));
        assertFalse(DateUtils.isInPast(Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 1));
    }

    @Test
    public void emailAddressesAreValidated() {
        assertTrue(EmailValidator.isValid("anna.rossi@example.org"));
        assertFalse(EmailValidator.isValid("anna.rossi@"));
        assertFalse(EmailValidator.isValid(""));
        assertFalse(EmailValidator.isValid(null));
    }

    @Test
    public void selectionCountsEachValue() {
        SelectionList<Long> folders = new SelectionList<>();
        folders.add(3L);
        folders.add(3L);
        folders.add(5L);
        folders.remove(3L);
        assertEquals(2, folders.getKeyCount());
        assertEquals(1, folders.getCount(3L));
        folders.remove(5L);
        assertEquals(Arrays.asList(3L), Arrays.asList(folders.getKeys().toArray()));
        assertEquals(0, folders.getCount(5L));
    }

    @Test
    public void zipRoundTripAndDamagedZip() throws Exception {
        File source = temp.newFolder("source");
        Files.write(new File(source, "a.json").toPath(), "[1]".getBytes("UTF-8"));
        Files.write(new File(source, "b.json").toPath(), "[2]".getBytes("UTF-8"));
        String zip = new File(temp.getRoot(), "x.bkp").getPath();
        ZipUtils.compress(source.getPath(), new String[] {"a.json", "b.json"}, zip);

        File dest = temp.newFolder("dest");
        assertTrue(ZipUtils.isValidZip(zip));
        assertTrue(ZipUtils.extract(zip, dest.getPath()));
        assertEquals("[2]", new String(Files.readAllBytes(new File(dest, "b.json").toPath()), "UTF-8"));

        byte[] bytes = Files.readAllBytes(new File(zip).toPath());
        File damaged = new File(temp.getRoot(), "damaged.bkp");
        try (FileOutputStream out = new FileOutputStream(damaged)) {
            out.write(bytes, 0, bytes.length / 2);
        }
        assertFalse(ZipUtils.isValidZip(damaged.getPath()));
    }
}
