/*
 * Stores a Download through DbUtil insert and update, then reads it back from a fresh DbUtil, as
 * after a restart, and compares field by field. Finally delete removes the row again. The row
 * count taken first lets the test run against a database that already holds rows.
 */
package ro.weldeno.mediadownloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The download list of part 001 survives a restart (rows written and read back through DbUtil and Download). */
class DownloadListPersistenceTest {

    @Test
    void rowsWrittenAreReadBackAfterRestart() {
        DbUtil db = new DbUtil();
        int before = db.selectAll().size();
        Download d = new Download("http://127.0.0.1:1/persist.mp4", "18", "mp3");
        // insert returns the new row id, which must be set on the Download before update can
        // address that row.
        d.setId(db.insert(d));
        assertTrue(d.getId() > 0);
        d.setStage(Download.STAGE_FINISHED);
        d.setSize("1.0MiB");
        d.setSpeed("2MiB/s");
        d.setPercent(100d);
        d.setFile(new File("/tmp/persist.mp3"));
        d.log.addAll("line one", "line two");
        db.update(d);

        // Changes the global conversion format after the row is stored, so the later isAudio check
        // can only pass if it uses the row's own stored target.
        new Settings().setConversionFormat("auto"); // another download's target, chosen since
        List<Download> rows = new DbUtil().selectAll();
        assertEquals(before + 1, rows.size());
        Download back = rows.get(rows.size() - 1);
        assertEquals(d.getId(), back.getId());
        assertEquals("http://127.0.0.1:1/persist.mp4", back.getUrl());
        assertEquals("18", back.getSourceFormat());
        assertEquals("mp3", back.getTargetFormat());
        assertEquals(Download.STAGE_FINISHED, back.getStage());
        // Status is not set directly; reading back a finished stage must give the text
        // "Complete!".
        assertEquals("Complete!", back.getStatus());
        assertEquals("1.0MiB", back.getSize());
        assertEquals(1.0, back.getPercent());
        assertEquals("/tmp/persist.mp3", back.getFile().getAbsolutePath());
        // The temp folder is not set directly either; it must come back as the parent folder of
        // the stored file.
        assertEquals("/tmp", back.getTempFolder());
        assertEquals(List.of("line one", "line two"), back.log);
        assertTrue(back.isAudio()); // a restart extracts audio for this row's own target

        db.delete(back);
        assertEquals(before, new DbUtil().selectAll().size());
    }
}
