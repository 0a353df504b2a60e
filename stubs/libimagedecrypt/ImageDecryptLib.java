// Stand-in for libImageDecrypt, the native library behind com.bridarex.baselib.filter: it can't
// load on the JVM and is served nowhere. The work the app's callers rely on is done here for real,
// in a form of this stand-in's own (the real library's formats are not reproduced):
// - request bodies and camera commands: "v1." + Base64(IV | AES-GCM(text)), the key derived from
//   the body mode or the device tag; the HTTP and camera stand-ins read them with decodeBody and
//   decodeCommand;
// - files (FileCrypt) and images (ImageEncrypt/ImageDecrypt): "IDF1" | IV | AES-GCM(content),
//   the key derived from the key bytes and the image type; encryptImage writes what decryptFile
//   reads;
// - the hidden Tencent and OSS keys are not decoded: they answer with what the stand-in servers on
//   this machine accept, from the settings libimagedecrypt.tencentKey and libimagedecrypt.ossInfo;
// - the root check answers not rooted.
// The shadows beside this file bind the filter classes' native methods to it under Robolectric
// (src/test/resources/robolectric.properties).
package libimagedecrypt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class ImageDecryptLib {

    private static final byte[] FILE_MAGIC = {'I', 'D', 'F', '1'};
    private static final String TEXT_PREFIX = "v1.";
    private static final SecureRandom RANDOM = new SecureRandom();

    private ImageDecryptLib() {
    }

    // ── Request bodies (HttpUtils) ────────────────────────────────────────────

    public static String postBody(String body, int mode) {
        return encodeText(body, "body:" + mode);
    }

    public static String decodeBody(String data, int mode) {
        return decodeText(data, "body:" + mode);
    }

    /** A signed GET address: the path on the base URL, with the query sent encoded as data. */
    public static String getBody(String baseUrl, String path, String query) {
        if (query == null || query.isEmpty()) {
            return baseUrl + path;
        }
        try {
            return baseUrl + path + "?data=" + URLEncoder.encode(postBody(query, 2), "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String tencentKey() {
        return System.getProperty("libimagedecrypt.tencentKey", "");
    }

    public static String ossInfo(String data) {
        return System.getProperty("libimagedecrypt.ossInfo", "{}");
    }

    // ── Camera commands and passwords (EncryptUtils) ─────────────────────────

    public static String encryptCommand(String command, String tag) {
        return encodeText(command, "command:" + tag);
    }

    public static String decodeCommand(String data, String tag) {
        return decodeText(data, "command:" + tag);
    }

    public static String generatePassword(String time, String uri) {
        return hex(sha256((time + ":" + uri).getBytes(StandardCharsets.UTF_8)));
    }

    // ── Files and images (FileCrypt, ImageEncrypt, ImageDecrypt) ─────────────

    public static int fileEncode(String src, String dst) {
        return encryptFile(src, dst, "file".getBytes(StandardCharsets.UTF_8), 0);
    }

    public static int fileDecode(String src, String dst) {
        return decryptFile(src, dst, "file".getBytes(StandardCharsets.UTF_8), 0);
    }

    /** Writes src encrypted to dst; 0 on success, -1 when src can't be read or dst written. */
    public static int encryptImage(String src, String dst, int type, byte[] key) {
        return encryptFile(src, dst, key, type);
    }

    private static int encryptFile(String src, String dst, byte[] key, int type) {
        try {
            byte[] plain = Files.readAllBytes(Paths.get(src));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(FILE_MAGIC);
            out.write(seal(plain, fileKey(key, type)));
            Files.write(Paths.get(dst), out.toByteArray());
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Writes src decrypted to dst (they may be the same file); 0 on success, -1 when src can't be
     * read, -2 when it isn't in this format or the key or type doesn't match.
     */
    public static int decryptFile(String src, String dst, byte[] key, int type) {
        byte[] data;
        try {
            data = Files.readAllBytes(Paths.get(src));
        } catch (IOException e) {
            return -1;
        }
        if (data.length < FILE_MAGIC.length || !Arrays.equals(Arrays.copyOf(data, FILE_MAGIC.length), FILE_MAGIC)) {
            return -2;
        }
        byte[] plain = open(Arrays.copyOfRange(data, FILE_MAGIC.length, data.length), fileKey(key, type));
        if (plain == null) {
            return -2;
        }
        try {
            Files.write(Paths.get(dst), plain);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    // ── Text and root check (B64Codec, RootUtils) ────────────────────────────

    public static String base64(String data) {
        return Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8));
    }

    public static boolean rooted() {
        return false;
    }

    // ── The form ──────────────────────────────────────────────────────────────

    private static String encodeText(String text, String purpose) {
        byte[] sealed = seal(text.getBytes(StandardCharsets.UTF_8), textKey(purpose));
        return TEXT_PREFIX + Base64.getEncoder().encodeToString(sealed);
    }

    /** The text, or null when data isn't in this form or was made for another purpose. */
    private static String decodeText(String data, String purpose) {
        if (data == null || !data.startsWith(TEXT_PREFIX)) {
            return null;
        }
        byte[] sealed;
        try {
            sealed = Base64.getDecoder().decode(data.substring(TEXT_PREFIX.length()));
        } catch (IllegalArgumentException e) {
            return null;
        }
        byte[] plain = open(sealed, textKey(purpose));
        return plain == null ? null : new String(plain, StandardCharsets.UTF_8);
    }

    private static byte[] textKey(String purpose) {
        return Arrays.copyOf(sha256(("libimagedecrypt-stand-in:" + purpose).getBytes(StandardCharsets.UTF_8)), 16);
    }

    private static byte[] fileKey(byte[] key, int type) {
        byte[] prefix = ("libimagedecrypt-stand-in:file:" + type + ":").getBytes(StandardCharsets.UTF_8);
        byte[] material = Arrays.copyOf(prefix, prefix.length + (key == null ? 0 : key.length));
        if (key != null) {
            System.arraycopy(key, 0, material, prefix.length, key.length);
        }
        return Arrays.copyOf(sha256(material), 16);
    }

    private static byte[] seal(byte[] plain, byte[] key) {
        try {
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] body = cipher.doFinal(plain);
            byte[] out = Arrays.copyOf(iv, iv.length + body.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] open(byte[] sealed, byte[] key) {
        if (sealed.length < 12 + 16) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, Arrays.copyOf(sealed, 12)));
            return cipher.doFinal(sealed, 12, sealed.length - 12);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
