/*
 * Stand-in for the OpenResty file server that a cluster uploads artefacts to: works on one local folder
 * (server paths are taken relative to it). POST unzip/ copy/ mv/ rm/ mkdir/ clear/ with JSON
 * {filename, srcpath, dstpath}; POST upload/?path= with a multipart "file" part; GET of any other path
 * sends that file (download).
 */
package kd.bos.stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import org.apache.commons.io.FileUtils;

public class OpenRestyServer extends HttpStub {

    private final Path root;

    public OpenRestyServer(Path root) {
        this.root = root;
    }

    /**
     * 服务器路径对应的本地文件
     */
    public Path file(String serverPath) {
        return root.resolve(serverPath.replace('\\', '/').replaceFirst("^/+", ""));
    }

    @Override
    protected void routes() {
        route("/unzip/", e -> op(e, (src, dst) -> unzip(src, dst)));
        route("/copy/", e -> op(e, (src, dst) -> {
            if (Files.isDirectory(src)) {
                FileUtils.copyDirectory(src.toFile(), dst.toFile());
            } else {
                FileUtils.copyFileToDirectory(src.toFile(), dst.toFile());
            }
        }));
        route("/mv/", e -> op(e, (src, dst) -> FileUtils.moveToDirectory(src.toFile(), dst.toFile(), true)));
        route("/rm/", e -> op(e, (src, dst) -> FileUtils.deleteQuietly(dst.toFile())));
        route("/mkdir/", e -> op(e, (src, dst) -> Files.createDirectories(dst)));
        route("/clear/", e -> op(e, (src, dst) -> FileUtils.deleteQuietly(dst.resolve("temp").toFile())));
        route("/upload/", this::upload);
        route("/", e -> {
            Path f = file(e.getRequestURI().getPath());
            if (!Files.isRegularFile(f)) {
                send(e, 404, "not found");
                return;
            }
            e.sendResponseHeaders(200, Files.size(f));
            Files.copy(f, e.getResponseBody());
            e.close();
        });
    }

    private interface FileOp {
        void apply(Path src, Path dst) throws IOException;
    }

    private void op(HttpExchange e, FileOp op) throws IOException {
        JSONObject req = JSON.parseObject(body(e));
        String src = req.getString("srcpath");
        String name = req.getString("filename");
        Path srcPath = src == null ? null : (name == null || name.isEmpty() ? file(src) : file(src).resolve(name));
        op.apply(srcPath, file(req.getString("dstpath")));
        send(e, 200, "{\"success\":true}");
    }

    private static void unzip(Path zip, Path dst) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                Path target = dst.resolve(entry.getName()).normalize();
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    // multipart/form-data：取第一个带文件名的部分
    private void upload(HttpExchange e) throws IOException {
        String type = e.getRequestHeaders().getFirst("Content-Type");
        byte[] boundary = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data;
        try (InputStream in = e.getRequestBody()) {
            data = in.readAllBytes();
        }
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int nameAt = text.indexOf("filename=\"") + 10;
        String name = new String(text.substring(nameAt, text.indexOf('"', nameAt)).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        int start = text.indexOf("\r\n\r\n", nameAt) + 4;
        int end = text.indexOf(new String(boundary, StandardCharsets.ISO_8859_1), start);
        Path dir = file(query(e).get("path"));
        Files.createDirectories(dir);
        Files.write(dir.resolve(name), Arrays.copyOfRange(data, start, end));
        send(e, 200, "{\"success\":true}");
    }
}
