/*
 * Reads and rewrites the image-transformation segment of Cloudinary-style image urls held in an
 * android.net.Uri. That segment is the second-to-last path segment, a comma-separated list such as
 * "w_200,h_100,c_lfill". parseCloudinaryPath turns it into a key-to-value map, and Builder edits
 * that map and rebuilds the path as base path, then transformation segment, then file name. The
 * quality methods start from the untransformed url, snap the requested size to a step via
 * getScaledRect, scale it, and add an lfill crop with north gravity. Only hosts accepted by
 * isCloudinaryUrl can be rebuilt, and the static helpers return any other url unchanged.
 */
package com.lanretra.framework;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A wrapper class for an Cloudinary url. Cloudinary url uses basic http url
 * for every transformations like resizing.
 * <p/>
 *
 * @see Uri
 * <p/>
 */
public class CloudinaryUrl {
    public static final int MAX_SIZE = 4999;

    private Uri mUri;

    /**
     * Creates a Cloudinary url from an existed basic cloudinary url string
     *
     * @param uriString
     */
    public CloudinaryUrl(String uriString) {
        // A null string becomes empty, so mUri is never null; an empty uri has no host and is
        // never treated as a Cloudinary url.
        if (uriString == null) {
            uriString = "";
        }
        mUri = Uri.parse(uriString);
    }

    CloudinaryUrl(Uri uri) {
        mUri = uri;
    }

    /**
     * Returns an image url with target width and height size. The url quality is higher than {@link #getMidQualityUrl(String, int, int)}
     *
     * @param originUrl
     * @param width
     * @param height
     * @return transformed url if it's a cloudinary url, originUrl otherwise
     */
    public static String getHighQualityUrl(String originUrl, int width, int height) {
        CloudinaryUrl url = new CloudinaryUrl(originUrl);
        if (url.isCloudinaryUrl()) {
            originUrl = url.getHighQualityUrl(width, height).toString();
        }

        // Unrecognized urls, null included, come back exactly as passed in.
        return originUrl;
    }

    /**
     * Returns an image url with target width and height size. The url quality is lower than {@link #getHighQualityUrl(String, int, int)}
     *
     * @param originUrl
     * @param width
     * @param height
     * @return transformed url if it's a cloudinary url, originUrl otherwise
     */
    public static String getMidQualityUrl(String originUrl, int width, int height) {
        CloudinaryUrl url = new CloudinaryUrl(originUrl);
        if (url.isCloudinaryUrl()) {
            originUrl = url.getMidQualityUrl(width, height).toString();
        }

        return originUrl;
    }

    /**
     * Snaps a width to a step and scales the height by the same factor with integer division.
     * Widths up to 100, 200, 480, 800 and 1080 round up to that step, and larger widths round down
     * to a multiple of 500. For example, 150x90 becomes 200x120 and 1300x650 becomes 1000x500.
     */
    private static Rect getScaledRect(Rect rect) {
        int width = rect.width();
        int height = rect.height();
        // A zero width would divide by zero below, so the height is kept as given, and the callers
        // then size by height alone.
        if (width == 0) {
            return new Rect(0, 0, width, height);
        } else if (width <= 100) {
            height = height * 100 / width;
            width = 100;
        } else if (width <= 200) {
            height = height * 200 / width;
            width = 200;
        } else if (width <= 480) {
            height = height * 480 / width;
            width = 480;
        } else if (width <= 800) {
            height = height * 800 / width;
            width = 800;
        } else if (width <= 1080) {
            height = height * 1080 / width;
            width = 1080;
        } else {
            // Integer division rounds down, so widths from 1081 to 1499 all map to 1000, and 2600
            // maps to 2500.
            int _width = 500 * (width / 500);
            height = height * _width / width;
            width = _width;
        }

        return new Rect(0, 0, width, height);
    }

    /**
     * Stores one argument under its prefix letters. w_, h_, c_ and q_ keep the text between the
     * first and second underscore, so "w_200" gives "200". Prefixes not listed here, such as g_,
     * are not recorded.
     */
    private static void parseCloudinaryArgument(Map<String, String> map, String argument) {
        if (argument == null) return;

        if (argument.startsWith("w_")) {
            map.put("w", argument.split("_")[1]);
        } else if (argument.startsWith("h_")) {
            map.put("h", argument.split("_")[1]);
        } else if (argument.startsWith("c_")) {
            map.put("c", argument.split("_")[1]);
        } else if (argument.startsWith("q_")) {
            map.put("q", argument.split("_")[1]);
        } else if (argument.startsWith("fl_")) {
            // Every "fl_" in the argument is removed, so "fl_progressive" is stored as
            // "progressive".
            map.put("fl", argument.replace("fl_", ""));
        } else if (argument.startsWith("e_")) {
            String value = argument.replace("e_", "");
            if (value.startsWith("blur:")) {
                // The blur effect is stored under "e" as "blur:N", the same as Builder.effect
                // writes it.
                map.put("e", value);
            }
        }
    }

    /**
     * Collects the arguments of the second-to-last path segment into a new map. The map is empty
     * for an unrecognized host, a path of fewer than two segments, or a segment with no
     * underscore. For "/demo/image/upload/w_200,c_lfill/pic.jpg" it yields {w=200, c=lfill}.
     */
    private static Map<String, String> parseCloudinaryPath(CloudinaryUrl url) {
        Map<String, String> map = new HashMap<String, String>();
        if (url.isCloudinaryUrl()) {
            List<String> paths = url.getPathSegments();
            if (paths != null && paths.size() >= 2) {
                String last = paths.get(paths.size() - 2);
                // A segment without "_", such as a folder name, holds no argument and counts as no
                // transformation.
                if (last == null || !last.contains("_")) {
                    return map;
                }

                String[] args = last.split(",");
                if (args.length == 0) {
                    parseCloudinaryArgument(map, last);
                    return map;
                }

                for (String arg : args) {
                    parseCloudinaryArgument(map, arg);
                }
            }
        }
        return map;
    }

    /**
     * Throws IllegalStateException when the host is not recognized, because the Builder
     * constructor requires a Cloudinary url.
     */
    public Builder buildUpon() {
        return new Builder(this);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof CloudinaryUrl)) {
            return false;
        }

        return hashCode() == o.hashCode();
    }

    /**
     * Returns cropping type information
     *
     * @return
     */
    public String getCrop() {
        Map<String, String> map = parseCloudinaryPath(this);
        return map.get("c");
    }

    /**
     * Returns flags information
     *
     * @return
     */
    public String getFlag() {
        Map<String, String> map = parseCloudinaryPath(this);
        return map.get("fl");
    }

    /**
     * Return height information included in cloudinary parameters or 0 if there is no valid information.
     *
     * @return
     */
    public int getHeight() {
        Map<String, String> map = parseCloudinaryPath(this);
        String value = map.get("h");
        try {
            // parseInt throws on a missing (null) or non-numeric value, and that case returns 0;
            // getQuality and getWidth do the same.
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns url for higher quality image with the same aspect ratio with the initial resolution.
     *
     * @param width
     * @param height
     * @return
     */
    public CloudinaryUrl getHighQualityUrl(int width, int height) {
        // Any transformation already in this url is dropped first. This needs a recognized host,
        // since for any other host getOriginalImageUrl returns this and buildUpon throws.
        CloudinaryUrl originalUrl = getOriginalImageUrl();
        Builder builder = originalUrl.buildUpon();
        Rect rect = getScaledRect(new Rect(0, 0, width, height));
        // Width and height are 80% of the snapped size, so 150x90 snaps to 200x120 and gives
        // w_160,h_96. A zero side is left out; with width 0 the rect keeps the height, so 0x90
        // gives only h_72.
        if (width != 0) builder.width((8 * rect.width()) / 10);
        if (height != 0) builder.height((8 * rect.height()) / 10);

        // progressive flag only on KitKat and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            builder.progressive();
        }
        // These replace any crop or gravity value set before, so the result ends with crop lfill
        // and gravity north.
        builder.lfill().north();

        return builder.build();
    }

    /**
     * Returns url for lower quality image with the same aspect ratio with the initial resolution.
     *
     * @param width
     * @param height
     * @return
     */
    public CloudinaryUrl getLowQualityUrl(int width, int height) {
        CloudinaryUrl originalUrl = getOriginalImageUrl();
        Builder builder = originalUrl.buildUpon();
        Rect rect = getScaledRect(new Rect(0, 0, width, height));
        // One hundredth of the snapped size, so 150x90 snaps to 200x120 and gives w_2,h_1.
        if (width != 0) builder.width(rect.width() / 100);
        if (height != 0) builder.height(rect.height() / 100);
        builder.lfill().north();

        return builder.build();
    }

    /**
     * Returns url for middle quality image with the same aspect ratio with the initial resolution.
     *
     * @param width
     * @param height
     * @return
     */
    public CloudinaryUrl getMidQualityUrl(int width, int height) {
        CloudinaryUrl originalUrl = getOriginalImageUrl();
        Builder builder = originalUrl.buildUpon();
        Rect rect = getScaledRect(new Rect(0, 0, width, height));
        // Half of the snapped size, so 150x90 gives w_100,h_60.
        if (width != 0) builder.width(rect.width() / 2);
        if (height != 0) builder.height(rect.height() / 2);
        builder.lfill().north();

        return builder.build();
    }

    /**
     * Returns url of original image without any transformations.
     *
     * @return
     */
    public CloudinaryUrl getOriginalImageUrl() {
        // Returns this when the host is unrecognized or no known argument was parsed.
        if (!isCloudinaryUrl() || !isTransformed()) return this;

        List<String> paths = mUri.getPathSegments();
        if (paths == null || paths.size() < 1) return this;

        // The Builder constructor already drops the transformation segment from the path. Clearing
        // the map keeps build from writing a new one, leaving base path plus file name, with query
        // and fragment kept.
        return buildUpon().clearCloudinaryPath().build();
    }

    /**
     * Gets the decoded path segments.
     *
     * @return decoded path segments, each without a leading or trailing '/'
     */
    public List<String> getPathSegments() {
        return mUri.getPathSegments();
    }

    /**
     * Returns quality information
     *
     * @return
     */
    public int getQuality() {
        Map<String, String> map = parseCloudinaryPath(this);
        String value = map.get("q");
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns width information included in cloudinary parameters or 0 if there is no valid information.
     *
     * @return
     */
    public int getWidth() {
        Map<String, String> map = parseCloudinaryPath(this);
        String value = map.get("w");
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns whether there is a transformed cloudinary argument.
     *
     * @return TRUE if there is a transformation information.
     */
    public boolean hasCloudinaryPath() {
        // Looks only at the second-to-last segment. A single comma part must start with a known
        // prefix, but two or more parts count whatever they hold, so "a,b" is reported as a path
        // even though parseCloudinaryPath records nothing from it.
        if (isCloudinaryUrl()) {
            List<String> paths = mUri.getPathSegments();
            String last;//nth last path

            if (paths.size() >= 2) {
                last = paths.get(paths.size() - 2);
                int argNumber = last.split(",").length;

                if (argNumber == 1) {
                    // A lone argument must start with a known prefix; "e_" covers a lone blur
                    // argument, which parseCloudinaryPath records.
                    Pattern p = Pattern.compile("^(w_|h_|q_|c_|fl_|e_).*");
                    Matcher m = p.matcher(last);
                    return m.find();
                } else if (argNumber > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    public boolean isCloudinaryUrl() {
        // Recognized hosts are exactly res.cloudinary.com, or a host matching the pattern: "e" or
        // "i", one digit, any single character, then one of the three listed domains. A uri with
        // no host is never recognized.
        if (mUri.getHost() != null) {
            if ("res.cloudinary.com".equals(mUri.getHost())) {
                return true;
            } else if (Pattern.matches("^(e|i)\\d.(vingle.net|balmbees.net|fantagram.net)$",
                    mUri.getHost())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns whether there is a transformed cloudinary argument.
     *
     * @return TRUE if there is a transformation information.
     */
    public boolean isTransformed() {
        // True when parseCloudinaryPath recorded at least one of w, h, c, q, fl or a blur e. Other
        // arguments, such as a lone g_ value, do not count.
        if (parseCloudinaryPath(this).size() != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Return the full ready-to-use Cloudinary image url with the transformation arguments.
     *
     * @return Cloudinary image url
     */
    @Override
    public String toString() {
        final String uriString = mUri.toString();
        // Builder writes blur as "e_blur:N", so this only matches text that was already in the
        // wrapped url. The exception is handed to CrashHelper.s, not thrown, and the string is
        // still returned unchanged.
        if (uriString.contains("e_blur_")) {
            CrashHelper.s(new RuntimeException("cloudinary url contains " +
                            "unsupported param " + uriString)
            );
        }

        return uriString;
    }

    /**
     * Edits a Cloudinary url in two parts. Uri parts such as scheme, authority, query and fragment
     * go to a copy of the Uri's builder. Transformation arguments go to a map that build writes
     * back as one path segment between the base path and the file name.
     */
    public static class Builder {
        private static final int MAX_SIZE = 4999;
        private android.net.Uri.Builder mBuilder;
        /**
         * The decoded path with the file name and any recognized transformation segment removed,
         * e.g. "/demo/image/upload" for "/demo/image/upload/w_200/pic.jpg".
         */
        private String mPath;
        private String mFileName;
        /**
         * The constructor replaces this initial map with the parsed one. HashMap iteration order,
         * not the order of the setter calls, decides the order of arguments in the written
         * segment.
         */
        private Map<String, String> mCloudinaryMap = new HashMap<String, String>();

        Builder(CloudinaryUrl url) {
            if (!url.isCloudinaryUrl()) {
                throw new IllegalStateException("Not Cloudinary Url");
            }

            mBuilder = url.mUri.buildUpon();
            mCloudinaryMap = CloudinaryUrl.parseCloudinaryPath(url);
            mPath = url.mUri.getPath();
            mPath = mPath.substring(0, mPath.lastIndexOf("/"));
            if (url.hasCloudinaryPath()) {
                // The transformation segment is dropped only when hasCloudinaryPath recognizes it;
                // otherwise it stays part of the base path.
                mPath = mPath.substring(0, mPath.lastIndexOf("/"));
            }
            mFileName = url.mUri.getLastPathSegment();
        }

        /**
         * Scales w and h down by one shared factor so that neither exceeds MAX_SIZE, keeping their
         * ratio. For w=9998 and h=5000 the factor is 2.0 and the result is 4999 and 2500. The
         * compound division truncates to int, and a non-numeric value makes Integer.valueOf throw
         * NumberFormatException.
         */
        private void checkMaxSize() {
            if (mCloudinaryMap.containsKey("w") && mCloudinaryMap.containsKey("h")) {
                int width = Integer.valueOf(mCloudinaryMap.get("w"));
                int height = Integer.valueOf(mCloudinaryMap.get("h"));
                int max = Math.max(width, height);
                if (max > MAX_SIZE) {
                    float ratio = ((float) max) / MAX_SIZE;
                    width /= ratio;
                    height /= ratio;
                }

                mCloudinaryMap.put("w", String.valueOf(width));
                mCloudinaryMap.put("h", String.valueOf(height));

            } else if (mCloudinaryMap.containsKey("w")) {
                int width = Integer.valueOf(mCloudinaryMap.get("w"));
                if (width > MAX_SIZE) {
                    float ratio = ((float) width) / MAX_SIZE;
                    width /= ratio;
                }

                mCloudinaryMap.put("w", String.valueOf(width));

            } else if (mCloudinaryMap.containsKey("h")) {
                int height = Integer.valueOf(mCloudinaryMap.get("h"));
                if (height > MAX_SIZE) {
                    float ratio = ((float) height) / MAX_SIZE;
                    height /= ratio;
                }

                mCloudinaryMap.put("h", String.valueOf(height));
            }
        }

        private Builder crop(String value) {
            mCloudinaryMap.put("c", value);
            return this;
        }

        private Builder effect(String value) {
            mCloudinaryMap.put("e", value);
            return this;
        }

        private Builder flag(String value) {
            mCloudinaryMap.put("fl", value);
            return this;
        }

        /**
         * An empty map gives an empty string, which build skips. Otherwise {w=200, h=100} becomes
         * "w_200,h_100" or "h_100,w_200", depending on hash order.
         */
        private String getCloudinaryPath() {
            checkMaxSize();

            StringBuilder builder = new StringBuilder();
            for (String key : mCloudinaryMap.keySet()) {
                // The blur effect is written as "e_blur:N" here, whether set by blur or parsed
                // from the url.
                builder.append(key).append('_').append(mCloudinaryMap.get(key)).append(',');
            }
            return removeLastComma(builder);
        }

        /**
         * g is written out, but parseCloudinaryArgument does not read g_ back, so a Builder made
         * from a url starts without gravity.
         */
        private Builder gravity(String value) {
            mCloudinaryMap.put("g", value);
            return this;
        }

        private String removeLastComma(StringBuilder builder) {
            int length = builder.length();
            if (length == 0) {
                return builder.toString();
            }

            int lastChar = length - 1;
            if (builder.charAt(lastChar) == ',') {
                return builder.substring(0, lastChar);
            }

            return builder.toString();
        }

        public Builder appendEncodedPath(String value) {
            mBuilder.appendEncodedPath(value);
            return this;
        }

        public Builder appendPath(String value) {
            mBuilder.appendPath(value);
            return this;
        }

        public Builder appendQueryParameter(String key, String value) {
            mBuilder.appendQueryParameter(key, value);
            return this;
        }

        public Builder authority(String value) {
            mBuilder.authority(value);
            return this;
        }

        /**
         * Locale.US keeps the number in ASCII digits whatever the default locale, so blur(5)
         * stores "blur:5" under e.
         */
        public Builder blur(int value) {
            return effect(String.format(Locale.US, "blur:%d", value));
        }

        /**
         * Each call starts from a fresh copy of mBuilder's Uri, so build can run more than once;
         * toString also calls it.
         */
        public CloudinaryUrl build() {
            Uri uri = mBuilder.build();
            android.net.Uri.Builder builder = uri.buildUpon();

            String path = getCloudinaryPath();
            // The path is rebuilt from scratch as mPath, then the transformation segment if there
            // is one, then the file name, e.g. "/demo/image/upload", "w_160,h_96", "pic.jpg".
            builder.encodedPath(mPath);
            if (path.length() > 0) {
                builder.appendEncodedPath(path);
            }
            builder.appendEncodedPath(mFileName);

            return new CloudinaryUrl(builder.build());
        }

        public Builder center() {
            return gravity("center");
        }

        public Builder clearCloudinaryPath() {
            mCloudinaryMap.clear();
            return this;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public Builder clearQuery() {
            mBuilder.clearQuery();
            return this;
        }

        public Builder encodedAuthority(String value) {
            mBuilder.encodedAuthority(value);
            return this;
        }

        public Builder encodedFragment(String value) {
            mBuilder.encodedFragment(value);
            return this;
        }

        public Builder encodedOpaquePart(String value) {
            mBuilder.encodedOpaquePart(value);
            return this;
        }

        public Builder encodedPath(String value) {
            mBuilder.encodedPath(value);
            return this;
        }

        public Builder encodedQuery(String value) {
            mBuilder.encodedQuery(value);
            return this;
        }

        public Builder fill() {
            return crop("fill");
        }

        public Builder fragment(String value) {
            mBuilder.fragment(value);
            return this;
        }

        public Builder height(int height) {
            mCloudinaryMap.put("h", String.valueOf(height));
            return this;
        }

        public Builder lfill() {
            return crop("lfill");
        }

        public Builder limit() {
            return crop("limit");
        }

        public Builder north() {
            return gravity("north");
        }

        public Builder opaquePart(String value) {
            mBuilder.opaquePart(value);
            return this;
        }

        public Builder path(String value) {
            mBuilder.path(value);
            return this;
        }

        public Builder progressive() {
            return flag("progressive");
        }

        public Builder quality(int quality) {
            mCloudinaryMap.put("q", String.valueOf(quality));
            return this;
        }

        public Builder query(String value) {
            mBuilder.query(value);
            return this;
        }

        public Builder scheme(String value) {
            mBuilder.scheme(value);
            return this;
        }

        /**
         * square(100) sets w_100, h_100 and crop fill, replacing any earlier crop.
         */
        public Builder square(int size) {
            return width(size)
                    .height(size)
                    .fill();
        }

        @Override
        public String toString() {
            return build().toString();
        }

        public Builder width(int width) {
            mCloudinaryMap.put("w", String.valueOf(width));
            return this;
        }
    }
}
