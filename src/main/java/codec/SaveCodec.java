/*
 * Compresses text for transport: UTF-8 bytes go through a zlib Deflater and come back as one
 * unwrapped Base64 string, and both sizes are logged.
 */
package codec;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;

public class SaveCodec {
    public static String encode(String plainText) throws IOException {
        byte[] uncompressed = plainText.getBytes(StandardCharsets.UTF_8);
        Deflater deflater = new Deflater();
        deflater.setInput(uncompressed);

        ByteArrayOutputStream bos = new ByteArrayOutputStream(
                uncompressed.length);
        // Calling finish() before the loop lets deflate drain all output in 1024-byte chunks until
        // finished() turns true.
        deflater.finish();
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) {
            int count = deflater.deflate(buffer);
            bos.write(buffer, 0, count);
        }
        bos.close();
        byte[] compressed = bos.toByteArray();
        deflater.end();
        // Integer division logs whole kilobytes, so 1500 bytes shows as 1 Kb.
        Log.d("NBSync", "Original: " + uncompressed.length / 1024 + " Kb");
        Log.d("NBSync", "Compressed: " + compressed.length / 1024 + " Kb");
        byte[] base64Bytes = Base64.encode(compressed, Base64.NO_WRAP);
        return new String(base64Bytes);
    }
}
