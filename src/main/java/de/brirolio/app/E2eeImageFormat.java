/*
 * Checks image bytes in three stages: a byte signature, header bounds from BitmapFactory, and a
 * full decode through ImageDecoder that fails on incomplete data. nativeDecoder exposes this as an
 * E2eeImages.Decoder. Its prepare step either keeps a small WebP as it is or re-encodes the image
 * to WebP at quality 85. The re-encoded image is scaled down to maxWidth and a 4,000,000-pixel
 * budget. avatar adds a 32 by 32 minimum size on top of decode.
 */
package de.brirolio.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

final class E2eeImageFormat {
    private E2eeImageFormat() {}

    static E2eeImages.Decoder nativeDecoder() {
        return new E2eeImages.Decoder() {
            @Override public String decode(byte[] bytes) throws IOException {
                return E2eeImageFormat.decode(bytes);
            }

            @Override public int validationVersion() {
                return 2;
            }

            @Override public E2eeCatalog.Image prepare(E2eeCatalog.Image image, int maxWidth)
                    throws IOException {
                E2eeImageFormat.validateDescriptor(image);
                // A non-positive width limit hands the image to the interface's default prepare
                // after the descriptor check.
                if (maxWidth <= 0) return E2eeImages.Decoder.super.prepare(image, maxWidth);
                byte[] input = image.bytes();
                String mime = E2eeImageFormat.signature(input);
                var bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(input, 0, input.length, bounds);
                // The type from the signature, the declared mime and the decoder's detected type
                // must all agree, and the image may have at most 40,000,000 pixels.
                if (!mime.equals(image.mime()) || bounds.outWidth < 1 || bounds.outHeight < 1
                        || (long) bounds.outWidth * bounds.outHeight > 40_000_000L
                        || !mime.equals(bounds.outMimeType)) {
                    throw new IOException("Das Bild konnte nicht gelesen werden.");
                }
                // A small enough WebP is kept as it is once it decodes completely.
                if (mime.equals("image/webp") && bounds.outWidth <= maxWidth
                        && (long) bounds.outWidth * bounds.outHeight <= 4_000_000L) {
                    decode(input);
                    return image;
                }
                // Keeps the aspect ratio: e.g. 4000×3000 with maxWidth 1920 gives 1920×1440, i.e.
                // 2,764,800 pixels, below the budget, so no further shrinking happens.
                int width = Math.min(bounds.outWidth, maxWidth);
                int height = Math.max(1, (int) ((long) bounds.outHeight * width / bounds.outWidth));
                if ((long) width * height > 4_000_000L) {
                    // Scales both sides by the square root of the pixel ratio so the product ends
                    // near 4,000,000 while the shape is kept.
                    double scale = Math.sqrt(4_000_000d / ((long) width * height));
                    width = Math.max(1, (int) (width * scale));
                    height = Math.max(1, (int) (height * scale));
                }
                bounds.inJustDecodeBounds = false;
                bounds.inSampleSize = 1;
                while (bounds.outWidth / (bounds.inSampleSize * 2) >= width
                        && bounds.outHeight / (bounds.inSampleSize * 2) >= height) bounds.inSampleSize *= 2;
                Bitmap source = completeBitmap(input, width, height, bounds);
                Bitmap scaled = null;
                try {
                    // Reuses the decoded bitmap when it already has the target size. The finally
                    // block below then recycles it only once.
                    scaled = source.getWidth() == width && source.getHeight() == height ? source
                            : Bitmap.createScaledBitmap(source, width, height, true);
                    var output = new ByteArrayOutputStream();
                    if (!scaled.compress(Bitmap.CompressFormat.WEBP, 85, output)) {
                        throw new IOException("Das Bild konnte nicht vorbereitet werden.");
                    }
                    byte[] bytes = output.toByteArray();
                    // Overwrites the input array with zeros, but only after the WebP encode has
                    // succeeded; the keep-as-is path and failures leave it untouched.
                    Arrays.fill(input, (byte) 0);
                    return new E2eeCatalog.Image("image/webp", bytes, image.fetchedAt(),
                            image.expiresAt(), image.validation(), width, height);
                } finally {
                    if (scaled != null && scaled != source) scaled.recycle();
                    source.recycle();
                }
            }
        };
    }

    /**
     * Width and height both 0 mean no stored dimensions, so nothing is compared. Otherwise the
     * header must match width, height and mime exactly.
     */
    static void validateDescriptor(E2eeCatalog.Image image) throws IOException {
        if (image.width() == 0 && image.height() == 0) return;
        var bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image.bytes(), 0, image.bytes().length, bounds);
        if (bounds.outWidth != image.width() || bounds.outHeight != image.height()
                || !image.mime().equals(bounds.outMimeType)) {
            throw new IOException("Das Bild stimmt nicht mit den Bildangaben überein.");
        }
    }

    /**
     * Runs the full decode first, then rejects images narrower or shorter than 32 pixels.
     */
    static String avatar(byte[] bytes) throws IOException {
        String mime = decode(bytes);
        var bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth < 32 || bounds.outHeight < 32) {
            throw new IOException("Das Profilbild ist zu klein.");
        }
        return mime;
    }

    /**
     * Looks only at the leading bytes: the eight-byte PNG header, the three-byte JPEG start, or a
     * RIFF container marked WEBP at offset 8. Any other input, including fewer bytes, throws.
     */
    static String signature(byte[] bytes) throws IOException {
        if (bytes.length >= 8 && Arrays.equals(Arrays.copyOf(bytes, 8),
                new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'})) return "image/png";
        if (bytes.length >= 3 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8
                && (bytes[2] & 0xff) == 0xff) return "image/jpeg";
        if (bytes.length >= 12 && bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F'
                && bytes[3] == 'F' && bytes[8] == 'W' && bytes[9] == 'E'
                && bytes[10] == 'B' && bytes[11] == 'P') return "image/webp";
        throw new IOException("Das Bildformat wird nicht unterstützt.");
    }

    private static Bitmap completeBitmap(byte[] bytes, int width, int height,
            BitmapFactory.Options options) throws IOException {
        // Decodes into a software bitmap at the target size. A partial-image listener returning
        // false makes the decode throw instead of yielding a partly decoded bitmap.
        return ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(bytes)),
                (decoder, info, source) -> {
                    decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                    decoder.setTargetSize(width, height);
                    decoder.setOnPartialImageListener(error -> false);
                });
    }

    /**
     * Returns the signature mime only after the whole image decoded. The bitmap is recycled at
     * once because it is used only as a check.
     */
    static String decode(byte[] bytes) throws IOException {
        String mime = signature(bytes);
        var bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        long pixels = (long) bounds.outWidth * bounds.outHeight;
        if (bounds.outWidth < 1 || bounds.outHeight < 1 || pixels > 40_000_000L
                || !mime.equals(bounds.outMimeType)) {
            throw new IOException("Das Bild konnte nicht gelesen werden.");
        }
        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = 1;
        int maximum = Math.max(bounds.outWidth, bounds.outHeight);
        while (maximum / bounds.inSampleSize > 1024) bounds.inSampleSize *= 2;
        Bitmap bitmap = completeBitmap(bytes, Math.max(1, bounds.outWidth / bounds.inSampleSize),
                Math.max(1, bounds.outHeight / bounds.inSampleSize), bounds);
        bitmap.recycle();
        return mime;
    }
}
