/*
 * Part of the stand-in server for the app's web API and OSS store (see README): the object store.
 * PUT stores an object, GET serves it, DELETE removes it. Seeded image keys (under seed/) that
 * nothing uploaded are made on the fly as small solid PNGs.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

final class Oss {
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    void handle(HttpExchange ex, byte[] body) throws IOException {
        String key = ex.getRequestURI().getPath().substring(1);
        switch (ex.getRequestMethod()) {
            // Any PUT is stored with no check of its signature or Authorization header, unlike
            // Aliyun OSS, which rejects a PUT that is not correctly signed unless the bucket
            // allows public writes.
            case "PUT":
                objects.put(key, body);
                ex.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
                StubServer.send(ex, 200, "application/xml", new byte[0]);
                break;
            case "DELETE":
                objects.remove(key);
                StubServer.send(ex, 204, "application/xml", new byte[0]);
                break;
            default:
                byte[] bytes = objects.get(key);
                if (bytes == null && key.startsWith("seed/")) {
                    bytes = solidPng(key.hashCode());
                }
                if (bytes == null) {
                    StubServer.send(ex, 404, "application/xml", "<Error><Code>NoSuchKey</Code></Error>".getBytes());
                } else {
                    ex.getResponseHeaders().set("ETag", "\"" + md5(bytes) + "\"");
                    // The type comes only from the key's ending, PNG for .png and JPEG for
                    // anything else, unlike OSS, which returns the Content-Type the object was
                    // uploaded with.
                    StubServer.send(ex, 200, key.endsWith(".png") ? "image/png" : "image/jpeg", bytes);
                }
        }
    }

    private static byte[] solidPng(int seed) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((seed & 0xff) / 255f, 0.5f, 0.85f);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
