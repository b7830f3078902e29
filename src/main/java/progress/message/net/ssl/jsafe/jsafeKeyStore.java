package progress.message.net.ssl.jsafe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reading of PEM-armoured key and certificate files.
 */
public final class jsafeKeyStore
{
    private jsafeKeyStore() {}

    /**
     * The DER bytes of the first PEM block ("-----BEGIN ...-----" to "-----END ...-----") of the
     * stream; IOException when the stream holds none.
     */
    public static byte[] doReadPEM(InputStream in) throws IOException
    {
        // The whole stream is read into memory, and it is not closed here.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) >= 0;)
            bos.write(buf, 0, n);
        // ISO-8859-1 maps each byte to one char, so any bytes decode and the string indexes match
        // byte offsets.
        String text = new String(bos.toByteArray(), StandardCharsets.ISO_8859_1);
        int begin = text.indexOf("-----BEGIN");
        // The body starts after the line holding the BEGIN marker, so the label on that line is
        // skipped.
        int start = begin < 0 ? -1 : text.indexOf('\n', begin);
        int end = start < 0 ? -1 : text.indexOf("-----END", start);
        // end is -1 when there is no BEGIN marker, no line break after it, or no END marker after
        // that.
        if (end < 0)
            throw new IOException("No PEM block");
        try
        {
            // The MIME decoder ignores line breaks, so wrapped lines and CRLF endings decode. Only
            // the first block is returned; any later blocks in the file are ignored.
            return Base64.getMimeDecoder().decode(text.substring(start + 1, end));
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException("Bad PEM block: " + e.getMessage());
        }
    }
}
