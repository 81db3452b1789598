/*
 * Round-trip tests for the Data Matrix and MaxiCode readers: symbols are drawn with ZXing's
 * DataMatrixWriter or Okapi's MaxiCode renderer onto a white image, binarized and decoded again;
 * QrVersion's size lookup and the not-found and format failures are checked too.
 */
package app.codes;

import static org.junit.Assert.*;

import app.datamatrix.DataMatrixReader;
import com.google.zxing.*;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixWriter;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Map;
import org.junit.Test;
import reader.MaxiCodeReader;
import uk.org.okapibarcode.backend.MaxiCode;
import uk.org.okapibarcode.graphics.Color;
import uk.org.okapibarcode.output.Java2DRenderer;

public class BarcodeReadersTest {
    /**
     * The PURE_BARCODE hint says the image holds only the symbol, letting readers skip detection.
     */
    private static final Map<DecodeHintType, ?> PURE = Map.of(DecodeHintType.PURE_BARCODE, true);

    private static BinaryBitmap image(int w, int h, java.util.function.Consumer<Graphics2D> draw) {
        // A 20-pixel white border on every side, hence the extra 40 in each dimension and the
        // translate below.
        BufferedImage img = new BufferedImage(w + 40, h + 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, w + 40, h + 40);
        g.translate(20, 20);
        g.setColor(java.awt.Color.BLACK);
        draw.accept(g);
        int[] px = img.getRGB(0, 0, w + 40, h + 40, null, 0, w + 40);
        // Packed RGB pixels become luminance and then a black-and-white bitmap through
        // HybridBinarizer.
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w + 40, h + 40, px)));
    }

    private static BinaryBitmap dataMatrix(String text) {
        // Width and height 0 ask for the smallest matrix; each module is then drawn as a 4-pixel
        // square.
        BitMatrix m = new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 0, 0);
        return image(m.getWidth() * 4, m.getHeight() * 4, g -> {
            for (int y = 0; y < m.getHeight(); y++)
                for (int x = 0; x < m.getWidth(); x++)
                    if (m.get(x, y)) g.fillRect(x * 4, y * 4, 4, 4);
        });
    }

    private static BinaryBitmap maxiCode(String text) {
        MaxiCode code = new MaxiCode();
        code.setMode(4);
        code.setContent(text);
        // The renderer draws at scale 5, so the image is five times the symbol's size.
        return image(code.getWidth() * 5, code.getHeight() * 5,
                g -> new Java2DRenderer(g, 5, Color.WHITE, Color.BLACK).render(code));
    }

    @Test
    public void dataMatrixDecodesPureAndDetected() throws Exception {
        for (String t : new String[] {"Hello Data Matrix", "0123456789 abc"}) {
            assertEquals(t, new DataMatrixReader().decode(dataMatrix(t), PURE).getText());
            // Without the hint the reader must locate the symbol inside the border itself.
            assertEquals(t, new DataMatrixReader().decode(dataMatrix(t)).getText());
        }
    }

    @Test
    public void maxiCodeDecodesPure() throws Exception {
        for (String t : new String[] {"HELLO MAXICODE", "Parcel 12345 to Berlin"}) {
            assertEquals(t, new MaxiCodeReader().decode(maxiCode(t), PURE).getText());
        }
    }

    @Test
    public void versionForDimensions() throws Exception {
        // 12×12 maps to version 2 with 12 codewords, 12×26 to version 27 with 30.
        assertEquals(2, QrVersion.forDimensions(12, 12).getVersionNumber());
        assertEquals(12, QrVersion.forDimensions(12, 12).getTotalCodewords());
        assertEquals(27, QrVersion.forDimensions(12, 26).getVersionNumber());
        assertEquals(30, QrVersion.forDimensions(12, 26).getTotalCodewords());
    }

    @Test
    public void errorPaths() {
        BinaryBitmap blank = image(60, 60, g -> { });
        assertThrows(NotFoundException.class, () -> new DataMatrixReader().decode(blank, PURE));
        assertThrows(NotFoundException.class, () -> new DataMatrixReader().decode(blank));
        assertThrows(NotFoundException.class, () -> new MaxiCodeReader().decode(blank, PURE));
        // Without the pure hint even a valid MaxiCode is not found.
        assertThrows(NotFoundException.class, () -> new MaxiCodeReader().decode(maxiCode("HELLO")));
        // Sizes matching no version throw FormatException.
        assertThrows(FormatException.class, () -> QrVersion.forDimensions(11, 12));
        assertThrows(FormatException.class, () -> QrVersion.forDimensions(12, 14));
    }
}
