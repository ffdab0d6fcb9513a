package flipboard.toolbox;

import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.zip.Deflater;

/**
 * Helpers for URLs, HTML text, MIME types and request bodies.
 */
public class HttpUtil {
    public static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String urlDecode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Compresses the bytes as a zlib stream, the form a "Content-Encoding: deflate" body takes. */
    public static byte[] deflate(byte[] bytes) {
        Deflater deflater = new Deflater();
        deflater.setInput(bytes);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length / 2 + 16);
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }

    public static String escapeHtml(String text) {
        return TextUtils.htmlEncode(text);
    }

    /** The text of an HTML fragment: tags dropped, entities turned into their characters. */
    public static String stripHtml(String html) {
        return Html.fromHtml(html).toString().trim();
    }

    public static String getHost(String url) {
        return url == null ? null : Uri.parse(url).getHost();
    }

    /** The extension of the URL's last path segment, e.g. "gif" for ".../a.GIF?x=1"; null if none. */
    public static String getFileExtension(String url) {
        String path = Uri.parse(url).getLastPathSegment();
        int dot = path == null ? -1 : path.lastIndexOf('.');
        return dot < 0 ? null : path.substring(dot + 1).toLowerCase();
    }

    /** The given content type when there is one, else the type that goes with the extension. */
    public static String getMimeType(String contentType, String extension) {
        if (contentType != null || extension == null) {
            return contentType;
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null ? type : URLConnection.guessContentTypeFromName("file." + extension);
    }

    public static String getMimeType(File file) {
        return getMimeType(null, getFileExtension(Uri.fromFile(file).toString()));
    }
}
