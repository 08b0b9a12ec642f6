package com.dordanor.Core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dordanor.AppTest;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;

import org.junit.Test;

import java.io.File;

/**
 * The storage that the album and the preferences rest on: the atomic write of FileUtils and the
 * user preferences kept through it.
 */
public class StorageTest extends AppTest {

    @Test
    public void atomicWriteReplacesTheFileWholeOrAnswersFalse() throws Exception {
        // The data folder is made by the write itself.
        File file = new File(Library.getDefault().getPath(), "data/file.txt");
        assertTrue(FileUtils.atomicWriteFile("first version".getBytes("UTF-8"), file));
        assertTrue(FileUtils.atomicWriteFile("second".getBytes("UTF-8"), file));
        assertArrayEquals("second".getBytes("UTF-8"), FileUtils.loadFile(file));
        // After the replacement only the target is left, with no side file from the write.
        assertArrayEquals(new String[] { "file.txt" }, file.getParentFile().list());

        // Its folder cannot be made: under a plain file
        File unwritable = new File(file, "inner.txt");
        // The parent path is a plain file, so no folder can be made and the write answers false.
        assertFalse(FileUtils.atomicWriteFile("x".getBytes("UTF-8"), unwritable));
        // A failed write leaves nothing behind.
        assertFalse(FileUtils.pathExists(unwritable.getAbsolutePath()));
        // The earlier content stays whole.
        assertEquals("second", FileUtils.loadString(file));
    }

    @Test
    public void userPrefsKeepAValueAcrossAReload() {
        UserPrefs prefs = Library.getDefaultUserPrefs();
        prefs.put("ShotsCount", 7);
        // Only the flushed 7 is stored; the 8 is never flushed, so the reload drops it.
        prefs.flush();
        prefs.put("ShotsCount", 8);
        prefs.reload();
        assertEquals(7, prefs.getInt("ShotsCount", 0));
    }
}
