/*
 * Tests Mp4Parser by writing minimal MP4 box sequences to temporary files. Duration comes from the
 * mvhd box inside moov, as time units over the time scale in milliseconds. Capture time comes from
 * the time stamp between the underscores of the file name, and size comes from the file length.
 * The cases cover a box with a 64-bit size, a 32-bit size of 2 GiB or more in a sparse file, and a
 * file with neither moov nor an underscore.
 */
package com.lorrifen.wms;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Instant;

import static org.junit.jupiter.api.Assertions.assertEquals;

class Mp4ParserTest {
    @TempDir
    File dir;

    private static void writeBoxes(File file, boolean withMoov) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // Writes a 16-byte ftyp box: the size, the type and the major brand "isom" (together
            // in the next string), then a minor version of 0.
            out.writeInt(16);
            out.writeBytes("ftypisom");
            out.writeInt(0);
            // Without moov the file ends after the ftyp box and is 16 bytes long, as the last test
            // checks.
            if (!withMoov) {
                return;
            }
            // size field 1: the 64-bit size follows the type
            out.writeInt(1);
            out.writeBytes("free");
            // The 64-bit size of 24 covers 8 header bytes, 8 size bytes and the 8-byte payload
            // that follows, so the parser must skip exactly that far to reach moov.
            out.writeLong(24);
            out.writeLong(0);
            writeMoov(out);
        }
    }

    /** A moov box whose first child is a version 0 mvhd of 36000 units at time scale 600: 60 s. */
    private static void writeMoov(DataOutput out) throws IOException {
        // The moov size 36 is its own 8-byte header plus the 28-byte mvhd: an 8-byte header, 4
        // bytes of version and flags, and four 4-byte fields.
        out.writeInt(8 + 28);
        out.writeBytes("moov");
        out.writeInt(28);
        out.writeBytes("mvhd");
        out.writeInt(0); // version 0, flags
        out.writeInt(1); // creation time
        out.writeInt(2); // modification time
        out.writeInt(600); // time scale
        out.writeInt(36000); // duration
    }

    @Test
    void metaFromBoxesAndName() throws IOException {
        File file = new File(dir, "cam1_2026-12-17-16.30.00.000-UTC_1.mp4");
        writeBoxes(file, true);

        Mp4Parser.MetaData meta = new Mp4Parser(file).getMeta();

        // Checks 36000 units at time scale 600: 60 s, which is 60000 ms.
        assertEquals(60000, meta.duration);
        // The time stamp in the name is read as UTC to millisecond precision.
        assertEquals(Instant.parse("2026-12-17T16:30:00Z").toEpochMilli(), meta.captureTime);
        assertEquals(file.length(), meta.fileSize);
    }

    @Test
    void boxOf2GiBOrMoreBeforeMoov() throws IOException {
        File file = new File(dir, "large.mp4");
        // 0x80000010 is 2 GiB plus 16, above Integer.MAX_VALUE. The int written is therefore
        // negative if read as signed, and the parser has to treat it as unsigned to land on moov.
        long freeSize = 0x80000010L;
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.writeInt((int) freeSize);
            out.writeBytes("free");
            out.seek(freeSize); // the file is sparse up to here
            writeMoov(out);
        }

        assertEquals(60000, new Mp4Parser(file).getMeta().duration);
    }

    @Test
    void noMoovAndNoUnderscoreGiveZero() throws IOException {
        File file = new File(dir, "plain.mp4");
        writeBoxes(file, false);

        Mp4Parser.MetaData meta = new Mp4Parser(file).getMeta();

        assertEquals(0, meta.duration);
        // With no underscore in the name, the capture time falls back to 0.
        assertEquals(0, meta.captureTime);
        assertEquals(16, meta.fileSize);
    }
}
