/*
 * Decodes MaxiCode symbols only from images that hold nothing but the symbol. decode requires the
 * PURE_BARCODE hint. extractBits samples the bounding box of the black pixels into a fixed grid 30
 * modules wide and 33 high, and the shared Decoder turns that grid into text, raw bytes and an
 * optional error-correction level. Every failure, checked or not, passes through sneakyThrow
 * unchanged, so NotFoundException and decoder exceptions reach callers of the Reader interface
 * without a declared throws clause.
 */
package reader;

import java.util.Map;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;

import com.google.zxing.maxicode.decoder.Decoder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;

public final class MaxiCodeReader implements Reader {
  private static final int MATRIX_HEIGHT = 33;
  private static final int MATRIX_WIDTH = 30;
  private static final ResultPoint[] NO_POINTS = new ResultPoint[0];
  private final Decoder decoder = new Decoder();

  public MaxiCodeReader() {}

  @Override
  public Result decode(BinaryBitmap image) {
    return decode(image, null);
  }

  @Override
  public Result decode(BinaryBitmap image, Map<DecodeHintType,?> hints) {
    try {
      // Only the key's presence matters, and its value is never read. Without the key, no
      // detection is attempted at all.
      if (hints == null || !hints.containsKey(DecodeHintType.PURE_BARCODE)) {
        throw NotFoundException.getNotFoundInstance();
      }

      BitMatrix bits = extractBits(image.getBlackMatrix());
      DecoderResult decoderResult = decoder.decode(bits, hints);
      Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(),
          NO_POINTS, BarcodeFormat.MAXICODE);
      String ecLevel = decoderResult.getECLevel();
      if (ecLevel != null) {
        result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
      }
      return result;
    } catch (Throwable thrown) {
      // sneakyThrow never returns; writing throw in front of it lets the method end without a
      // return statement.
      throw sneakyThrow(thrown);
    }
  }

  @Override
  public void reset() {
    // do nothing
  }

  private static BitMatrix extractBits(BitMatrix image) throws NotFoundException {
    // The rectangle is {left, top, width, height} around all black pixels. A null result means the
    // image has no black pixel.
    int[] enclosingRectangle = image.getEnclosingRectangle();
    if (enclosingRectangle == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    int left = enclosingRectangle[0];
    int top = enclosingRectangle[1];
    int width = enclosingRectangle[2];
    int height = enclosingRectangle[3];

    // Now just read off the bits
    BitMatrix bits = new BitMatrix(MATRIX_WIDTH, MATRIX_HEIGHT);
    for (int y = 0; y < MATRIX_HEIGHT; y++) {
      // Each sample lands in the middle of its module. For a box 330 pixels high, row 0 reads
      // top+165/33 = top+5 and row 1 reads top+(330+165)/33 = top+15.
      int iy = top + (y * height + height / 2) / MATRIX_HEIGHT;
      for (int x = 0; x < MATRIX_WIDTH; x++) {
        // odd rows are shifted by half a module
        int ix = left + (x * width + width / 2 + (y & 0x01) * width / 2) / MATRIX_WIDTH;
        // With width 300, x 0 reads left+150/30 = left+5 on even rows. On odd rows it reads
        // left+300/30 = left+10, because (y & 1) * width / 2 adds 150 before the division by 30.
        if (image.get(ix, iy)) {
          bits.set(x, y);
        }
      }
    }
    return bits;
  }

  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
