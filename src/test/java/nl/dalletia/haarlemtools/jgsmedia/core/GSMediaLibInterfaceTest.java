/*
 * Calls the media library through its JNA interface in the order the programs do: initialise once,
 * read a file into a library buffer, open it as a JP2 or container, query or decode it, map the
 * 12-bit samples through lookup tables to 8 bits, encode a JPEG, then free each object with the
 * close call that matches its open. Calls return 0 on success, and GSMDSource.isError judges the
 * failures. Buffers handed back through PointerByReference belong to the library and are released
 * only by those close calls.
 */
package nl.dalletia.haarlemtools.jgsmedia.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDSource;

/**
 * The media library (here its stand-in, stubs/gsmedialib) as both programs load and call it.
 */
class GSMediaLibInterfaceTest {

    /**
     * One interface instance is loaded for the whole class.
     */
    private static final GSMediaLibInterface LIB = GSMediaLibInterface.INSTANCE;

    /**
     * Output parameters shared by dimensions and decode: the library writes width, height and
     * palette into them, and the tests read them after each call.
     */
    private final IntByReference gWidth = new IntByReference();
    private final IntByReference gHeight = new IntByReference();
    private final IntByReference gPalette = new IntByReference();

    @BeforeAll
    static void init() {
        // Must succeed, with a non-negative result, before any other call; @BeforeAll runs it once
        // for the class.
        assertTrue(LIB.gsmd_lib_init() >= 0);
    }

    private static Path sample(String name) throws Exception {
        return Paths.get(GSMediaLibInterfaceTest.class.getResource("/samples/" + name).toURI());
    }

    /** Opens a sample file as the viewer does: read by the library, opened, buffer freed at once. */
    private static Pointer openJP2(String name) throws Exception {
        PointerByReference data = new PointerByReference();
        IntByReference size = new IntByReference();
        // The library reads the file into its own memory and returns the buffer and its length.
        assertEquals(0, LIB.gsmd_io_file_open(sample(name).toString(), data, size));
        PointerByReference jp2 = new PointerByReference();
        assertEquals(0, LIB.gsmd_jp2_open(data.getValue(), size.getValue(), jp2));
        // The file buffer is closed straight after the JP2 is opened, before any query or decode;
        // the tests expect every later call on the JP2 to succeed.
        assertEquals(0, LIB.gsmd_io_file_close(data.getValue(), size.getValue()));
        return jp2.getValue();
    }

    private int dimensions(Pointer jp2, int discard) {
        // Page 1 at the given discard level; each level halves the sides, 2560 x 1920 at 0 and
        // 1280 x 960 at 1. The other output values are not used.
        return LIB.gsmd_jp2_get_image_dimensions(jp2, 1, 0, discard, new IntByReference(), new IntByReference(), gWidth, gHeight, gPalette,
                new IntByReference(), new DoubleByReference(), new DoubleByReference(), new PointerByReference());
    }

    /** Decodes an area of page 1 at a discard level; returns the 12-bit samples, plane by plane. */
    private short[] decode(Pointer jp2, int discard, int left, int top, int width, int height, PointerByReference data, IntByReference size) {
        // Left, top, width and height are in full-resolution pixels; -1 for width and height, as
        // the callers pass, asks for the whole image.
        assertEquals(0, LIB.gsmd_jp2_image_open_area(jp2, 1, 0, discard, left, top, width, height, null, 0, data, size, new IntByReference(),
                new IntByReference(), gWidth, gHeight, gPalette, new IntByReference(), new DoubleByReference(), new DoubleByReference(),
                new PointerByReference(), new IntByReference(1)));
        // size counts bytes, so half of it is the number of 16-bit samples.
        return data.getValue().getShortArray(0, size.getValue() / 2);
    }

    @Test
    void sampleJP2GivesItsCountsXMLAndDimensions() throws Exception {
        Pointer jp2 = openJP2("evidence.jp2");
        IntByReference count = new IntByReference();
        assertEquals(0, LIB.gsmd_jp2_get_page_count(jp2, count));
        assertEquals(1, count.getValue());
        LIB.gsmd_jp2_get_image_count(jp2, 1, count);
        assertEquals(1, count.getValue());
        LIB.gsmd_jp2_get_xml_count(jp2, 0, count);
        // Two XML records on page 0; xml_open below takes the second, index 1.
        assertEquals(2, count.getValue());
        PointerByReference xml = new PointerByReference();
        assertEquals(0, LIB.gsmd_jp2_xml_open(jp2, 0, 1, xml, count));
        assertTrue(xml.getValue().getString(0).contains("<SerialNumber>SAMPLE-0001</SerialNumber>"));
        // An XML buffer is freed with the size the open reported.
        assertEquals(0, LIB.gsmd_jp2_xml_close(xml.getValue(), count.getValue()));
        assertEquals(0, dimensions(jp2, 0));
        assertArrayEquals(new int[] {2560, 1920, GSMediaLibInterface.GSMD_PALETTE_RGB}, new int[] {gWidth.getValue(), gHeight.getValue(), gPalette.getValue()});
        assertEquals(0, dimensions(jp2, 1));
        assertArrayEquals(new int[] {1280, 960}, new int[] {gWidth.getValue(), gHeight.getValue()});
        assertEquals(0, LIB.gsmd_jp2_close(jp2));
    }

    @Test
    void decodedImageBecomesAJPEGWithTheQuadrantColours() throws Exception {
        Pointer jp2 = openJP2("evidence.jp2");
        PointerByReference data = new PointerByReference();
        IntByReference size = new IntByReference();
        // Discard 4 divides each side by 16: 2560 / 16 = 160 and 1920 / 16 = 120.
        decode(jp2, 4, 0, 0, -1, -1, data, size);
        PointerByReference[] luts = {new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference()};
        IntByReference lutSize = new IntByReference();
        // Table set 0 gives four tables, used for red, green, blue and grey in the lookups below.
        assertEquals(0, LIB.gsmd_color_open_lookuptables(0, 0, luts[0], luts[1], luts[2], luts[3], lutSize));
        Pointer[] lut = {luts[0].getValue(), luts[1].getValue(), luts[2].getValue(), luts[3].getValue()};
        PointerByReference image8 = new PointerByReference();
        IntByReference image8Size = new IntByReference();
        // The same tables serve the image and its databar; the size 160 x 120 must match the
        // decoded image.
        assertEquals(0, LIB.gsmd_color_rgb_lookup(data.getValue(), size.getValue(), 160, 120, lut[0], lut[1], lut[2], lut[3], 0, lut[0], lut[1], lut[2], lut[3], 0, 0, image8, image8Size));
        PointerByReference jpeg = new PointerByReference();
        IntByReference jpegSize = new IntByReference();
        // Quality 75; the JPEG bytes are copied into Java before the buffer is closed.
        assertEquals(0, LIB.gsmd_jpg_open(image8.getValue(), image8Size.getValue(), 160, 120, 75, jpeg, jpegSize));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg.getValue().getByteArray(0, jpegSize.getValue())));
        assertArrayEquals(new int[] {160, 120}, new int[] {image.getWidth(), image.getHeight()});
        // red, green, blue and white quadrants
        int[][] expected = {{40, 30, 0xff0000}, {120, 30, 0x00ff00}, {40, 90, 0x0000ff}, {120, 90, 0xffffff}};
        for (int[] e : expected) {
            int rgb = image.getRGB(e[0], e[1]);
            for (int shift = 0; shift <= 16; shift += 8) {
                // A tolerance of 12 per channel allows for JPEG loss.
                assertEquals((e[2] >> shift) & 0xff, (rgb >> shift) & 0xff, 12.0, "pixel " + e[0] + "," + e[1]);
            }
        }
        // The buffers are freed in reverse order of opening, with the JP2 itself last.
        LIB.gsmd_jpg_close(jpeg.getValue(), jpegSize.getValue());
        LIB.gsmd_color_image_close(image8.getValue(), image8Size.getValue(), 0);
        assertEquals(0, LIB.gsmd_color_close_lookuptables(lut[0], lut[1], lut[2], lut[3], lutSize.getValue()));
        LIB.gsmd_jp2_object_close(data.getValue(), size.getValue());
        LIB.gsmd_jp2_close(jp2);
    }

    @Test
    void areaIsGivenInFullResolutionCoordinates() throws Exception {
        Pointer jp2 = openJP2("evidence.jp2");
        PointerByReference data = new PointerByReference();
        IntByReference size = new IntByReference();
        // the green top-right quadrant at a sixteenth
        short[] samples = decode(jp2, 4, 1280, 0, 1280, 960, data, size);
        assertArrayEquals(new int[] {80, 60}, new int[] {gWidth.getValue(), gHeight.getValue()});
        // The samples come as three planes of 80 * 60 = 4800 each, red then green then blue; index
        // 100 is row 1, column 20 in each plane.
        int plane = 80 * 60;
        assertArrayEquals(new short[] {0, 4080, 0}, new short[] {samples[100], samples[plane + 100], samples[2 * plane + 100]});
        LIB.gsmd_jp2_object_close(data.getValue(), size.getValue());
        LIB.gsmd_jp2_close(jp2);
    }

    @Test
    void greyImageDecodesPastItsResolutionsAndItsDatabarTakesTheSecondTable() throws Exception {
        Pointer jp2 = openJP2("grey12.jp2");
        PointerByReference data = new PointerByReference();
        IntByReference size = new IntByReference();
        // three resolutions: discard 4 still gives a 64 / 16 wide image
        decode(jp2, 4, 0, 0, -1, -1, data, size);
        assertArrayEquals(new int[] {4, 3, GSMediaLibInterface.GSMD_PALETTE_BW}, new int[] {gWidth.getValue(), gHeight.getValue(), gPalette.getValue()});
        LIB.gsmd_jp2_object_close(data.getValue(), size.getValue());
        short[] samples = decode(jp2, 0, 0, 0, -1, -1, data, size);
        // A ramp from 0 to 4095 across the 64 columns; sample 63 is the last one of row 0.
        assertArrayEquals(new short[] {0, 4095}, new short[] {samples[0], samples[63]});
        PointerByReference[] bright = {new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference()};
        PointerByReference[] plain = {new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference()};
        IntByReference lutSize = new IntByReference();
        // Table set 2 maps the image and set 0 maps the databar; only the red and grey tables of
        // each set are passed to the grey lookup.
        LIB.gsmd_color_open_lookuptables(2, 0, bright[0], bright[1], bright[2], bright[3], lutSize);
        LIB.gsmd_color_open_lookuptables(0, 0, plain[0], plain[1], plain[2], plain[3], lutSize);
        PointerByReference image8 = new PointerByReference();
        IntByReference image8Size = new IntByReference();
        // the bottom 8 rows are the databar
        assertEquals(0, LIB.gsmd_color_bw_lookup(data.getValue(), size.getValue(), 64, 48, bright[0].getValue(), bright[3].getValue(), 8,
                plain[0].getValue(), plain[3].getValue(), 0, 0, image8, image8Size));
        byte[] pixels = image8.getValue().getByteArray(0, image8Size.getValue());
        int x = 16; // sample 16 * 4095 / 63 = 1040
        // Index row * 64 + x: rows 0 and 39 are image rows, bright at 255 through set 2, and row
        // 40 is the first databar row, 65 through set 0, which is 1040 / 16.
        assertArrayEquals(new int[] {255, 255, 65}, new int[] {pixels[x] & 0xff, pixels[39 * 64 + x] & 0xff, pixels[40 * 64 + x] & 0xff}, "top, above and in the databar");
        LIB.gsmd_color_image_close(image8.getValue(), image8Size.getValue(), 0);
        LIB.gsmd_jp2_object_close(data.getValue(), size.getValue());
        LIB.gsmd_jp2_close(jp2);
    }

    @Test
    void containerListsItsFilesAndGivesTheirBytes() throws Exception {
        byte[] bytes = Files.readAllBytes(sample("evidence.cge"));
        // The container's bytes are copied into native memory, which the library reads directly
        // for recognise and open.
        com.sun.jna.Memory memory = new com.sun.jna.Memory(bytes.length);
        memory.write(0, bytes, 0, bytes.length);
        IntByReference type = new IntByReference();
        LIB.gsmd_io_file_recognize(memory, bytes.length, type);
        assertEquals(GSMediaLibInterface.GSMD_FILETYPE_CGE, type.getValue());
        PointerByReference cge = new PointerByReference();
        assertEquals(0, LIB.gsmd_cge_open(memory, bytes.length, cge));
        IntByReference count = new IntByReference();
        LIB.gsmd_cge_get_file_count(cge.getValue(), count);
        List<String> names = new ArrayList<String>();
        PointerByReference name = new PointerByReference();
        // Each name comes back as a library string and is freed with gsmd_jp2_xml_close and a size
        // of -1.
        for (int i = 0; i < count.getValue(); i++) {
            assertEquals(0, LIB.gsmd_cge_get_filename(cge.getValue(), i, name));
            names.add(name.getValue().getString(0));
            LIB.gsmd_jp2_xml_close(name.getValue(), -1);
        }
        // the folder entry is not a file
        assertEquals(List.of("evidence.jp2", "grey12.jp2", "video.mj2", "video1/frame_02.jpg", "video1/frame_03.jpg", "video1/frame_01.jpg"), names);
        PointerByReference data = new PointerByReference();
        IntByReference size = new IntByReference();
        // Index 1 is grey12.jp2; its bytes come back in a new buffer that is freed with
        // gsmd_io_file_close.
        assertEquals(0, LIB.gsmd_cge_file_open_ext(cge.getValue(), 1, name, data, size, new IntByReference()));
        assertArrayEquals(Files.readAllBytes(sample("grey12.jp2")), data.getValue().getByteArray(0, size.getValue()));
        assertEquals(0, LIB.gsmd_io_file_close(data.getValue(), size.getValue()));
        // a second close of the same buffer is refused, not a crash
        assertEquals(GSMDSource.isError(LIB.gsmd_io_file_close(data.getValue(), size.getValue())), true);
        assertEquals(0, LIB.gsmd_cge_close(cge.getValue()));
    }

    @Test
    void textFileIsUnknownAndNoJP2() throws Exception {
        PointerByReference data = new PointerByReference();
        IntByReference size = new IntByReference();
        assertEquals(0, LIB.gsmd_io_file_open(sample("notes.txt").toString(), data, size));
        // The type starts at -1, so the assertion shows the library wrote UNKNOWN.
        IntByReference type = new IntByReference(-1);
        LIB.gsmd_io_file_recognize(data.getValue(), size.getValue(), type);
        assertEquals(GSMediaLibInterface.GSMD_FILETYPE_UNKNOWN, type.getValue());
        // Opening plain text as a JP2 returns an error code.
        assertTrue(GSMDSource.isError(LIB.gsmd_jp2_open(data.getValue(), size.getValue(), new PointerByReference())));
        LIB.gsmd_io_file_close(data.getValue(), size.getValue());
        // A path that does not exist makes the file open fail with an error code.
        assertTrue(GSMDSource.isError(LIB.gsmd_io_file_open(sample("notes.txt") + ".missing", data, size)));
    }
}
