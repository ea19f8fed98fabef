// A stand-in for the app's API server: the Cloudinary image upload, and the images it stores.
package com.lanretra.stub.api;

import com.lanretra.stub.api.Store.Image;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * POST /cloudinary/v1_1/{cloud}/image/upload (multipart/form-data with file and upload_preset)
 * stores the picture and answers {public_id, width, height, format, url, secure_url}; GET
 * /cloudinary/{cloud}/image/upload/{public_id}.{format} serves it back.
 */
class CloudinaryRoutes {
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    static void register(ApiServer server) {
        server.on("POST", "/cloudinary/v1_1/([^/]+)/image/upload", CloudinaryRoutes::upload);
        server.on("GET", "/cloudinary/([^/]+)/image/upload/([^/.]+)\\.(\\w+)", call -> {
            // The extension is ignored: stored bytes return as uploaded, while Cloudinary converts
            // to the named format.
            Image image = call.store.images.get(call.path(2));
            if (image == null || !image.cloud.equals(call.path(1))) {
                throw new ApiError(404, error("Resource not found - " + call.path(2)));
            }
            return new ApiServer.Raw("image/" + ("jpg".equals(image.format) ? "jpeg" : image.format), image.bytes);
        });
    }

    /** Cloudinary's error body. */
    private static Map<String, Object> error(String message) {
        return Views.obj("error", Views.obj("message", message));
    }

    private static Object upload(Call call) throws IOException {
        Map<String, byte[]> parts = multipart(call);
        // Any upload_preset value is accepted here, while Cloudinary rejects a preset that is not
        // defined for the cloud.
        if (!parts.containsKey("upload_preset")) {
            throw new ApiError(400, error("Upload preset must be specified when using unsigned upload"));
        }
        // Only raw file bytes are read; Cloudinary also takes a remote URL or data URI in file.
        byte[] file = parts.get("file");
        Image image = new Image();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(file == null ? new byte[0] : file))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                throw new ApiError(400, error("Invalid image file"));
            }
            ImageReader reader = readers.next();
            reader.setInput(in);
            image.width = reader.getWidth(0);
            image.height = reader.getHeight(0);
            String format = reader.getFormatName().toLowerCase(Locale.ROOT);
            image.format = "jpeg".equals(format) ? "jpg" : format;
            reader.dispose();
        }
        image.cloud = call.path(1);
        image.bytes = file;
        String publicId = Store.newToken();
        call.store.images.put(publicId, image);
        String url = call.views().imageUrl(publicId);
        // secure_url repeats the http url here; Cloudinary gives an https one.
        return Views.obj("public_id", publicId, "width", image.width, "height", image.height,
                "format", image.format, "url", url, "secure_url", url);
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(Call call) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        int at = call.contentType.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        byte[] body = call.body;
        byte[] delimiter = ("--" + call.contentType.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            int headersEnd = indexOf(body, blankLine, start);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd);
            if (next < 0) {
                break;
            }
            Matcher name = PART_NAME.matcher(new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1));
            if (name.find()) {
                // The part ends with the CRLF before the next delimiter.
                parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + blankLine.length, next - 2));
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
