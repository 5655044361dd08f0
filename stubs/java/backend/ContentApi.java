package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * The backend stand-in's calls of one part of the app (see BackendServer): the start-up calls
 * (appLaunch, maintenance), banner images, the PDFs the app opens and the static web pages its
 * WebViews load.
 * Data keys: "options", "programs", "areacodes", "banners", "aia_companies",
 * "aia_migration_message", "aviva_companies", "unmasked_id_companies", "migrationCompanies",
 * "migrationCompaniesSettings" (served by appLaunch as they are), "maintenance" (the
 * clinic_locator.android object). Every answer is built from backend.data at the time of the call.
 */
class ContentApi {

    /** The appLaunch keys, answered from the data keys of the same name. */
    private static final String[] LAUNCH_KEYS = {"options", "programs", "areacodes", "banners",
            "aia_companies", "aia_migration_message", "aviva_companies", "unmasked_id_companies",
            "migrationCompanies", "migrationCompaniesSettings"};

    /** Banner image sizes by density suffix, as a multiple of 160 x 60 px. */
    private static final String[] SIZES = {"m", "l", "xl", "xxl", "xxxl"};

    private final BackendServer backend;

    ContentApi(BackendServer backend) {
        this.backend = backend;
    }

    void register() {
        // E1, host locator.provider.example
        backend.route("GET", "/api/v3/appLaunch", this::appLaunch);
        // E2, host maintenance-api.example
        backend.route("GET", "/prod/app_maintenance", this::maintenance);
        // E12, host app.carewell.example: /v2/api/banners/{bannerId}/android/{size}
        backend.routePrefix("GET", "/v2/api/banners/", this::bannerImage);
        // E13: specialist hospital list (app.clinic-portal.example), health packages (clinic.example)
        backend.route("GET", "/v2/specialist/hospital-list.pdf", this::file);
        backend.route("GET", "/healthscreenings/Health_Packages.pdf", this::file);
        backend.route("GET", "/healthscreenings/Health_Packages_Member.pdf", this::file);
        backend.route("GET", "/healthscreenings/Photo.jpg", this::file);
        // Terms of use pages (portal.example, app.care-portal.example, app.provider.example,
        // app.health-portal.example) and the eClaims terms (www.*.example)
        backend.route("GET", "/v2/app/info/TOU.html", this::file);
        backend.route("GET", "/v2/app/info/NordiaTOU.html", this::file);
        backend.route("GET", "/v2/app/info/ProgramTOU.html", this::file);
        backend.route("GET", "/v2/app/info/Wellness.html", this::file);
        backend.route("GET", "/managedcare/clinic-locator-app/submit-eclaim-feature", this::file);
        // Web sites the app opens in a WebView (clinic.example appointment and website)
        backend.route("GET", "/", this::file);
        // Links from the data (messages, news, e-books, rewards) ending .pdf, .html, .png, .jpg
        backend.routePrefix("GET", "/", this::file);
    }

    private BackendServer.Response appLaunch(BackendServer.Request request) throws Exception {
        JSONObject launch = new JSONObject();
        for (String key : LAUNCH_KEYS) {
            if (backend.data.has(key)) {
                launch.put(key, backend.data.get(key));
            }
        }
        return BackendServer.Response.ok(launch);
    }

    private BackendServer.Response maintenance(BackendServer.Request request) throws Exception {
        JSONObject maintenance = backend.data.optJSONObject("maintenance");
        if (maintenance == null) {
            return BackendServer.Response.error(404, null);
        }
        JSONObject clinicLocator = new JSONObject();
        clinicLocator.put("android", maintenance);
        JSONObject response = new JSONObject();
        response.put("clinic_locator", clinicLocator);
        return BackendServer.Response.ok(response);
    }

    /** A solid-colour PNG of a known banner, larger for the higher density suffixes. */
    private BackendServer.Response bannerImage(BackendServer.Request request) throws Exception {
        // "", "v2", "api", "banners", "{bannerId}", "android", "{size}"
        String[] parts = request.path.split("/");
        int scale = parts.length == 7 && parts[5].equals("android") ? indexOf(SIZES, parts[6]) + 1 : 0;
        JSONObject banner = parts.length == 7 ? banner(parts[4]) : null;
        if (banner == null || scale == 0) {
            return BackendServer.Response.error(404, null);
        }
        int id = banner.optInt("bannerId");
        int rgb = new int[]{0x1E88E5, 0x43A047, 0xFB8C00, 0x8E24AA, 0xE53935}[Math.abs(id) % 5];
        return BackendServer.Response.bytes(200, "image/png", png(160 * scale, 60 * scale, rgb));
    }

    private JSONObject banner(String bannerId) {
        JSONArray banners = backend.data.optJSONArray("banners");
        for (int i = 0; banners != null && i < banners.length(); i++) {
            JSONObject banner = banners.optJSONObject(i);
            if (banner != null && String.valueOf(banner.optInt("bannerId")).equals(bannerId)) {
                return banner;
            }
        }
        return null;
    }

    /** A static file by its name: a PDF, an image or a web page; anything else is not found. */
    private BackendServer.Response file(BackendServer.Request request) {
        String path = request.path;
        String name = path.substring(path.lastIndexOf('/') + 1);
        String lower = name.toLowerCase();
        if (lower.endsWith(".pdf")) {
            return BackendServer.Response.bytes(200, "application/pdf", pdf(title(name)));
        }
        if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return BackendServer.Response.bytes(200, "image/png", png(320, 180, 0x26A69A));
        }
        if (lower.endsWith(".html") || path.equals("/") || path.equals("/managedcare/clinic-locator-app/submit-eclaim-feature")) {
            return BackendServer.Response.bytes(200, "text/html; charset=utf-8", page(path));
        }
        return BackendServer.Response.error(404, null);
    }

    /** "Health_Packages_Member.pdf" gives "Health Packages Member". */
    private static String title(String name) {
        int dot = name.lastIndexOf('.');
        return (dot < 0 ? name : name.substring(0, dot)).replaceAll("[_\\-]+", " ").trim();
    }

    private static byte[] page(String path) {
        String title;
        if (path.equals("/")) {
            title = "Carewell Clinics";
        } else if (path.endsWith("/submit-eclaim-feature")) {
            title = "Terms of Use of the e-Claims Feature";
        } else if (path.endsWith("TOU.html")) {
            title = "Terms of Use";
        } else {
            title = title(path.substring(path.lastIndexOf('/') + 1));
        }
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + title + "</title></head>\n<body>\n<h1>" + title + "</h1>\n"
                + "<p>This page stands in for " + path + ". By using the app you agree to these terms.</p>\n"
                + "</body></html>\n";
        return html.getBytes(StandardCharsets.UTF_8);
    }

    /** A one-page PDF showing the title, with a correct cross-reference table. */
    static byte[] pdf(String title) {
        String text = title.replaceAll("[^\\x20-\\x7E]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String content = "BT /F1 24 Tf 72 760 Td (" + text + ") Tj ET\n";
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
                + " /Resources << /Font << /F1 5 0 R >> >> >>");
        objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "endstream");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format(java.util.Locale.ROOT, "%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** A solid-colour RGB PNG, written without java.awt. */
    static byte[] png(int width, int height, int rgb) {
        byte[] row = new byte[1 + width * 3];
        for (int x = 0; x < width; x++) {
            row[1 + x * 3] = (byte) (rgb >> 16);
            row[2 + x * 3] = (byte) (rgb >> 8);
            row[3 + x * 3] = (byte) rgb;
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(row, 0, row.length);
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        byte[] header = {0, 0, 0, 0, 0, 0, 0, 0, 8, 2, 0, 0, 0};
        putInt(header, 0, width);
        putInt(header, 4, height);
        chunk(png, "IHDR", header);
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] length = new byte[4];
        putInt(length, 0, data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        byte[] check = new byte[4];
        putInt(check, 0, (int) crc.getValue());
        out.write(length, 0, 4);
        out.write(typeBytes, 0, 4);
        out.write(data, 0, data.length);
        out.write(check, 0, 4);
    }

    private static void putInt(byte[] bytes, int at, int value) {
        bytes[at] = (byte) (value >>> 24);
        bytes[at + 1] = (byte) (value >>> 16);
        bytes[at + 2] = (byte) (value >>> 8);
        bytes[at + 3] = (byte) value;
    }

    private static int indexOf(String[] values, String value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) return i;
        }
        return -1;
    }
}
