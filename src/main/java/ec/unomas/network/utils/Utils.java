/*
 * Static helpers used across the app: input checks, string joining, great-circle distance, parsing
 * and formatting of server dates, and preparing photos for upload. Date text goes through
 * getDateObj, which normalises the string and then tries each pattern of DATE_FORMATS in order;
 * timeAgo and getTime build on it and fall back to the raw text. Images go through decodeScaled,
 * which both getStringImage and saveScaledPhotoToFile use. voucherParams chains the two: it
 * rescales the file in place, then reads it again to Base64-encode it. The class holds no mutable
 * state, and it builds a fresh SimpleDateFormat for each attempt.
 */
package ec.unomas.network.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Patterns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class Utils {

    /**
     * Upper bound in pixels for the longer side of every bitmap decodeScaled returns.
     */
    private static final int MAX_IMAGE_SIDE = 1280;

    /**
     * In getDateObj a pattern counts only if it consumes the whole input, so a shorter pattern
     * never wins on a prefix of a longer date.
     */
    private static final String[] DATE_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss.SSS",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd"
    };

    public static boolean isValidEmail(String email) {
        // matches() requires the whole string to fit Patterns.EMAIL_ADDRESS, not just a substring
        // of it.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidUsername(String username) {
        // Allows only ASCII letters, digits and underscore, with at least one character; the +
        // makes an empty string fail.
        return username != null && username.matches("[A-Za-z0-9_]+");
    }

    /**
     * An empty list gives "" and a single item gives that item with no separator. Example: ", "
     * over [a, b, c] gives "a, b, c".
     */
    public static String join(String separator, List<String> items) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) sb.append(separator);
            sb.append(items.get(i));
        }
        return sb.toString();
    }

    /**
     * Great-circle distance between two points: "K" kilometres, "N" nautical miles, anything else
     * statute miles.
     */
    public static double distance(double lat1, double lng1, double lat2, double lng2, String unit) {
        // Haversine formula on a sphere: a is the squared half-chord between the points, relative
        // to the radius.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // atan2 of sqrt(a) and sqrt(1 - a) is half the central angle; doubling it and multiplying
        // by 6371 gives kilometres. Example: two points one degree of latitude apart on one
        // meridian give about 111.19 km.
        double km = 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        // The unit check is case-sensitive, so "k" falls through to statute miles. With 1.852 km
        // per nautical mile and 1.609344 km per statute mile, 111.19 km is about 60.04 nmi or
        // 69.09 mi.
        if ("K".equals(unit)) return km;
        if ("N".equals(unit)) return km / 1.852;
        return km / 1.609344;
    }

    /**
     * Parses a server date: ISO 8601 (with "Z", an offset or none), "yyyy-MM-dd HH:mm:ss",
     * "yyyy-MM-dd", or epoch seconds / milliseconds. Dates without a zone are read as UTC when they
     * carry a "T", otherwise as local time.
     */
    public static Date getDateObj(String date) throws ParseException {
        // Null is reported as a ParseException, so callers that catch that exception cover null
        // too.
        if (date == null) throw new ParseException("null date", 0);
        String s = date.trim();
        // Nine or more digits are read as an epoch value: twelve or more digits are milliseconds,
        // fewer are seconds. Example: "1600000000" (10 digits) becomes 1600000000000 ms, while a
        // 13-digit value is used as it is.
        if (s.matches("\\d{9,}")) {
            long n = Long.parseLong(s);
            return new Date(s.length() >= 12 ? n : n * 1000L);
        }
        // Fraction digits past the third are dropped so the value fits the three-digit SSS field;
        // ".123456" becomes ".123".
        s = s.replaceFirst("(\\.\\d{3})\\d+", "$1");
        // A trailing Z becomes +0000, the RFC 822 form that the Z pattern letter parses.
        if (s.endsWith("Z")) {
            s = s.substring(0, s.length() - 1) + "+0000";
        } else if (s.matches(".*T.*[+-]\\d{2}:\\d{2}$")) {
            s = s.substring(0, s.length() - 3) + s.substring(s.length() - 2);
        }
        for (String format : DATE_FORMATS) {
            // A new non-lenient formatter is built for each pattern and call, so out-of-range
            // fields such as month 13 are rejected and no formatter state is shared.
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            sdf.setLenient(false);
            // Only the T patterns without an offset are read as UTC. The space-separated and
            // date-only patterns keep the device zone, and the Z patterns take the zone from the
            // text.
            if (format.contains("'T'") && !format.endsWith("Z")) {
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            ParsePosition pos = new ParsePosition(0);
            Date d = sdf.parse(s, pos);
            // The ParsePosition exposes partial matches: a result counts only when parsing stopped
            // exactly at the end of the string.
            if (d != null && pos.getIndex() == s.length()) return d;
        }
        throw new ParseException("Unparseable date: " + date, 0);
    }

    /**
     * Relative time in the device language, e.g. "hace 5 minutos". Text that is not a date is
     * returned as it is.
     */
    public static String timeAgo(String date) {
        if (date == null) return "";
        try {
            long time = getDateObj(date).getTime();
            long now = System.currentTimeMillis();
            // Within one minute either way the span is given in seconds. Otherwise the minute is
            // the smallest unit, so 90 seconds ago reads as one minute ago.
            if (Math.abs(now - time) < DateUtils.MINUTE_IN_MILLIS) {
                return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.SECOND_IN_MILLIS).toString();
            }
            return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS).toString();
        } catch (ParseException e) {
            // Text that does not parse is shown unchanged.
            return date;
        }
    }

    /**
     * Time of day of a server date in local time, "HH:mm:ss".
     */
    public static String getTime(String date) {
        try {
            // Formats in the device's default zone, so a UTC server time is shifted by the local
            // offset.
            return new SimpleDateFormat("HH:mm:ss", Locale.US).format(getDateObj(date));
        } catch (ParseException e) {
            // Null gives ""; any other unparseable text is returned as it is.
            return date == null ? "" : date;
        }
    }

    /**
     * Span between two dates: "hours" gives whole hours, "minutes" the minutes left over after the
     * hours, "seconds" the seconds left over after the minutes, "days" whole days.
     */
    public static long getDiff(Date from, Date to, String unit) {
        // abs makes the order of the two dates irrelevant. A null unit throws NullPointerException
        // in the string switch.
        long millis = Math.abs(to.getTime() - from.getTime());
        // Example: a span of 3 h 25 min 10 s gives hours 3, minutes 25, seconds 10 and days 0.
        switch (unit) {
            case "days":
                return TimeUnit.MILLISECONDS.toDays(millis);
            case "hours":
                return TimeUnit.MILLISECONDS.toHours(millis);
            case "minutes":
                return TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
            case "seconds":
                return TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
            default:
                // An unknown unit returns the raw milliseconds.
                return millis;
        }
    }

    /**
     * The image file behind a file Uri, scaled to at most 1280 px a side, as Base64 text (PNG for a
     * ".png" file, JPEG otherwise). Gives "" when the file cannot be read.
     */
    public static String getStringImage(Uri uri) {
        // Only the Uri's path is used, so it must name a readable file for decodeScaled.
        String path = uri.getPath();
        Bitmap bitmap = decodeScaled(path);
        if (bitmap == null) return "";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The format is chosen from the file name's extension, not from the image bytes.
        if (isPng(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        } else {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
        }
        // Recycling frees the pixel memory once the bytes are in baos; the bitmap must not be used
        // afterwards.
        bitmap.recycle();
        // Base64.DEFAULT wraps its output with line breaks every 76 characters.
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * The form fields of a payment voucher as uploads/voucher/... take them: the photo at path,
     * rescaled in place (if that fails it is sent as it is) and encoded with its file name, the
     * voucher number and the bank account. Each caller adds what the voucher pays for.
     */
    public static Map<String, String> voucherParams(String token, String path, String nro, String bank_id) {
        Map<String, String> params = new HashMap<>();
        File file = new File(path);
        try {
            // Rescaling first makes the uploaded image match the file on disk. If the rescale
            // fails, the exception is only printed and the original file is encoded instead.
            saveScaledPhotoToFile(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        params.put("token", token);
        params.put("banco_id", bank_id);
        params.put("nro", nro);
        // getStringImage decodes the file again. After a successful rescale the file is already
        // within 1280 px, so no second scaling happens; an unreadable file gives an empty image
        // value.
        params.put("image", getStringImage(Uri.fromFile(file)));
        params.put("filename", file.getName());
        return params;
    }

    public static String getContentType(File file) {
        // Decides from the extension alone, the same rule getStringImage and saveScaledPhotoToFile
        // use for the encoding.
        return isPng(file.getName()) ? "image/png" : "image/jpeg";
    }

    /**
     * Rewrites the photo in place scaled to at most 1280 px a side (same format as getStringImage).
     */
    public static void saveScaledPhotoToFile(File file) throws IOException {
        Bitmap bitmap = decodeScaled(file.getAbsolutePath());
        // Throws before the FileOutputStream opens. Opening it truncates the file, so a photo that
        // cannot be decoded is left untouched.
        if (bitmap == null) throw new IOException("Cannot decode " + file.getAbsolutePath());
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (isPng(file.getName())) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            }
        } finally {
            // The bitmap is recycled even if compressing or closing the stream throws.
            bitmap.recycle();
        }
    }

    private static boolean isPng(String name) {
        // Locale.US keeps the lower-casing independent of the device locale.
        return name != null && name.toLowerCase(Locale.US).endsWith(".png");
    }

    private static Bitmap decodeScaled(String path) {
        if (path == null) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // This first pass reads only the dimensions, without allocating pixels. A missing or
        // non-image file leaves them non-positive, and the method returns null.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

        int sample = 1;
        // Finds the largest power-of-two sample that keeps the longer side at or above 1280.
        // Example: at 5000 px, 5000/2 = 2500 ≥ 1280 sets sample to 2; then 5000/4 = 1250 < 1280
        // stops the loop, so the decode is about 2500 px.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_IMAGE_SIDE) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) return null;

        // Bitmaps already within bounds return as decoded. In the 2500 px example the scale is
        // 1280/2500 = 0.512, and the other side is multiplied by it and rounded.
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side <= MAX_IMAGE_SIDE) return bitmap;
        float scale = (float) MAX_IMAGE_SIDE / side;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        // createScaledBitmap may return the same object; only a distinct source is recycled, so
        // the returned bitmap stays valid.
        if (scaled != bitmap) bitmap.recycle();
        return scaled;
    }
}
