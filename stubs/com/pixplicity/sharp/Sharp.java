// Stand-in written for this project for the Sharp SVG library (com.pixplicity.sharp.Sharp): a
// small SVG reader for flat drawings made of filled <path> elements.
// It reads the root <svg> size (width/height, else the viewBox; a viewBox is scaled into the
// size, centred), and each <path>'s d, id and fill (fill attribute, style="fill:...", or inherited
// from an enclosing <svg>/<g>; default black; fill none skips the path). The paths are converted
// to the picture's coordinates and recorded into a Picture, calling the OnSvgElementListener.
// Not supported: transforms, strokes, gradients, opacity, shapes other than <path>; the arc
// command A/a is approximated by a straight line to its end point.
// getDrawable parses at once, then hands the drawable to the callback through the main looper,
// as the real library does after loading in the background; cancelLoading drops a delivery that
// has not happened yet. An unreadable SVG is logged (tag "Sharp") and nothing is delivered.
package com.pixplicity.sharp;

import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.drawable.PictureDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;
import android.view.View;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Sharp {

    private static final String TAG = "Sharp";

    /** Receives the finished drawable on the main thread. */
    public interface DrawableCallback {
        void onDrawableReady(PictureDrawable drawable);
    }

    private final InputStream input;
    private final AssetManager assets;
    private final String assetPath;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnSvgElementListener listener;
    private Runnable pendingDelivery;

    private Sharp(InputStream input, AssetManager assets, String assetPath) {
        this.input = input;
        this.assets = assets;
        this.assetPath = assetPath;
    }

    public static Sharp loadInputStream(InputStream input) {
        return new Sharp(input, null, null);
    }

    public static Sharp loadAsset(AssetManager assets, String path) {
        return new Sharp(null, assets, path);
    }

    public void setOnElementListener(OnSvgElementListener listener) {
        this.listener = listener;
    }

    /** Reads the SVG (closing its stream) and posts the drawable to callback on the main looper. */
    public void getDrawable(View view, DrawableCallback callback) {
        Svg svg;
        try {
            svg = read();
        } catch (IOException | XmlPullParserException | IllegalArgumentException e) {
            Log.e(TAG, "Could not read SVG", e);
            return;
        }
        PictureDrawable drawable = new PictureDrawable(record(svg));
        cancelLoading();
        pendingDelivery = () -> {
            pendingDelivery = null;
            callback.onDrawableReady(drawable);
        };
        mainHandler.post(pendingDelivery);
    }

    public void cancelLoading() {
        if (pendingDelivery != null) {
            mainHandler.removeCallbacks(pendingDelivery);
            pendingDelivery = null;
        }
    }

    private static final class Element {
        final String id;
        final Path path;
        final int color;

        Element(String id, Path path, int color) {
            this.id = id;
            this.path = path;
            this.color = color;
        }
    }

    private static final class Svg {
        float width;
        float height;
        final List<Element> elements = new ArrayList<>();
    }

    private Svg read() throws IOException, XmlPullParserException {
        InputStream in = assets != null ? assets.open(assetPath) : input;
        if (in == null) throw new IOException("No SVG input");
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            return parse(parser);
        } finally {
            in.close();
        }
    }

    private static Svg parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        Svg svg = null;
        Matrix toPicture = new Matrix();
        // Fill colour each open <svg>/<g> passes on to its children; null means none.
        List<Integer> fills = new ArrayList<>();
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            boolean group = "svg".equals(name) || "g".equals(name);
            if (event == XmlPullParser.END_TAG && group) {
                fills.remove(fills.size() - 1);
            }
            if (event != XmlPullParser.START_TAG) continue;
            Integer fill = readFill(parser, fills.isEmpty() ? Integer.valueOf(Color.BLACK) : fills.get(fills.size() - 1));
            if (svg == null) {
                if (!"svg".equals(name)) throw new XmlPullParserException("Root element is not <svg>");
                svg = new Svg();
                readSize(parser, svg, toPicture);
            }
            if (group) {
                fills.add(fill);
            } else if ("path".equals(name)) {
                String d = parser.getAttributeValue(null, "d");
                if (d == null || fill == null) continue;
                Path path = parsePath(d);
                path.transform(toPicture);
                svg.elements.add(new Element(parser.getAttributeValue(null, "id"), path, fill));
            } else if (name.equals("defs") || name.equals("clipPath") || name.equals("mask")
                    || name.equals("symbol") || name.equals("pattern") || name.equals("marker")) {
                skipSubtree(parser);
            }
        }
        if (svg == null) throw new XmlPullParserException("No <svg> element");
        return svg;
    }

    private static void skipSubtree(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) depth++;
            else if (event == XmlPullParser.END_TAG) depth--;
            else if (event == XmlPullParser.END_DOCUMENT) return;
        }
    }

    private static void readSize(XmlPullParser parser, Svg svg, Matrix toPicture) {
        float width = parseLength(parser.getAttributeValue(null, "width"));
        float height = parseLength(parser.getAttributeValue(null, "height"));
        String viewBox = parser.getAttributeValue(null, "viewBox");
        if (viewBox != null) {
            PathReader r = new PathReader(viewBox);
            float x = r.number(), y = r.number(), w = r.number(), h = r.number();
            if (Float.isNaN(width)) width = w;
            if (Float.isNaN(height)) height = h;
            toPicture.setRectToRect(new RectF(x, y, x + w, y + h), new RectF(0, 0, width, height),
                    Matrix.ScaleToFit.CENTER);
        }
        if (!(width > 0 && height > 0)) throw new IllegalArgumentException("SVG has no usable size");
        svg.width = width;
        svg.height = height;
    }

    /** Reads the number at the start of a length such as "120", "120px" or "12.5pt"; NaN otherwise. */
    private static float parseLength(String value) {
        if (value == null || value.trim().endsWith("%")) return Float.NaN;
        PathReader r = new PathReader(value);
        return r.atNumber() ? r.number() : Float.NaN;
    }

    /** Returns the element's fill colour, null for none, or inherited when it sets no fill. */
    private static Integer readFill(XmlPullParser parser, Integer inherited) {
        String value = parser.getAttributeValue(null, "fill");
        String style = parser.getAttributeValue(null, "style");
        if (style != null) {
            for (String declaration : style.split(";")) {
                int colon = declaration.indexOf(':');
                if (colon > 0 && declaration.substring(0, colon).trim().equals("fill")) {
                    value = declaration.substring(colon + 1);
                }
            }
        }
        if (value == null) return inherited;
        value = value.trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty() || value.equals("inherit")) return inherited;
        if (value.equals("none") || value.equals("transparent")) return null;
        if (value.length() == 4 && value.charAt(0) == '#') {
            char r = value.charAt(1), g = value.charAt(2), b = value.charAt(3);
            value = "#" + r + r + g + g + b + b;
        }
        try {
            return Color.parseColor(value); // #rrggbb, #aarrggbb and names such as black or white
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Unsupported fill " + value + ", using black");
            return Color.BLACK;
        }
    }

    /** Builds a Path from SVG path data (M L H V C S Q T A Z, absolute and relative). */
    static Path parsePath(String d) {
        Path path = new Path();
        PathReader r = new PathReader(d);
        float x = 0, y = 0, startX = 0, startY = 0, ctrlX = 0, ctrlY = 0;
        char cmd = 0;
        char last = 0; // previous command in upper case, for the reflected control points of S and T
        while (r.skip()) {
            char c = d.charAt(r.pos);
            if (Character.isLetter(c)) {
                cmd = c;
                r.pos++;
            } else if (cmd == 0 || cmd == 'Z' || cmd == 'z') {
                throw new IllegalArgumentException("Command expected at " + r.pos + " in path data");
            }
            boolean relative = Character.isLowerCase(cmd);
            float ox = relative ? x : 0, oy = relative ? y : 0;
            char upper = Character.toUpperCase(cmd);
            switch (upper) {
                case 'M':
                    x = ox + r.number();
                    y = oy + r.number();
                    path.moveTo(x, y);
                    startX = x;
                    startY = y;
                    cmd = relative ? 'l' : 'L'; // further pairs are line segments
                    break;
                case 'L':
                    x = ox + r.number();
                    y = oy + r.number();
                    path.lineTo(x, y);
                    break;
                case 'H':
                    x = ox + r.number();
                    path.lineTo(x, y);
                    break;
                case 'V':
                    y = oy + r.number();
                    path.lineTo(x, y);
                    break;
                case 'C': {
                    float x1 = ox + r.number(), y1 = oy + r.number();
                    ctrlX = ox + r.number();
                    ctrlY = oy + r.number();
                    x = ox + r.number();
                    y = oy + r.number();
                    path.cubicTo(x1, y1, ctrlX, ctrlY, x, y);
                    break;
                }
                case 'S': {
                    boolean reflect = last == 'C' || last == 'S';
                    float x1 = reflect ? 2 * x - ctrlX : x, y1 = reflect ? 2 * y - ctrlY : y;
                    ctrlX = ox + r.number();
                    ctrlY = oy + r.number();
                    x = ox + r.number();
                    y = oy + r.number();
                    path.cubicTo(x1, y1, ctrlX, ctrlY, x, y);
                    break;
                }
                case 'Q':
                    ctrlX = ox + r.number();
                    ctrlY = oy + r.number();
                    x = ox + r.number();
                    y = oy + r.number();
                    path.quadTo(ctrlX, ctrlY, x, y);
                    break;
                case 'T': {
                    boolean reflect = last == 'Q' || last == 'T';
                    ctrlX = reflect ? 2 * x - ctrlX : x;
                    ctrlY = reflect ? 2 * y - ctrlY : y;
                    x = ox + r.number();
                    y = oy + r.number();
                    path.quadTo(ctrlX, ctrlY, x, y);
                    break;
                }
                case 'A': // radii, rotation and flags are read and ignored
                    r.number();
                    r.number();
                    r.number();
                    r.flag();
                    r.flag();
                    x = ox + r.number();
                    y = oy + r.number();
                    path.lineTo(x, y);
                    break;
                case 'Z':
                    path.close();
                    x = startX;
                    y = startY;
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported path command " + cmd);
            }
            last = upper;
        }
        return path;
    }

    /** Reads numbers separated by spaces, commas or signs ("10-5.5.5" is 10, -5.5, .5). */
    private static final class PathReader {
        final String s;
        int pos;

        PathReader(String s) {
            this.s = s;
        }

        /** Skips spaces and commas; false at the end of the text. */
        boolean skip() {
            while (pos < s.length() && (Character.isWhitespace(s.charAt(pos)) || s.charAt(pos) == ',')) pos++;
            return pos < s.length();
        }

        boolean atNumber() {
            if (!skip()) return false;
            char c = s.charAt(pos);
            return c == '-' || c == '+' || c == '.' || (c >= '0' && c <= '9');
        }

        float number() {
            if (!atNumber()) throw new IllegalArgumentException("Number expected at " + pos + " in \"" + s + "\"");
            int start = pos;
            if (s.charAt(pos) == '-' || s.charAt(pos) == '+') pos++;
            boolean dot = false;
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c >= '0' && c <= '9') pos++;
                else if (c == '.' && !dot) { dot = true; pos++; }
                else break;
            }
            if (pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
                int mark = pos++;
                if (pos < s.length() && (s.charAt(pos) == '-' || s.charAt(pos) == '+')) pos++;
                if (pos < s.length() && Character.isDigit(s.charAt(pos))) {
                    while (pos < s.length() && Character.isDigit(s.charAt(pos))) pos++;
                } else {
                    pos = mark; // an 'e' that is not an exponent
                }
            }
            return Float.parseFloat(s.substring(start, pos)); // NumberFormatException for a lone sign
        }

        /** Reads an arc flag, which may be written without a separator ("a5 5 0 0110 10"). */
        void flag() {
            if (!skip() || (s.charAt(pos) != '0' && s.charAt(pos) != '1')) {
                throw new IllegalArgumentException("Arc flag expected at " + pos + " in \"" + s + "\"");
            }
            pos++;
        }
    }

    @SuppressWarnings("deprecation") // computeBounds(RectF, boolean) also works before API 35
    private Picture record(Svg svg) {
        Picture picture = new Picture();
        int width = (int) Math.ceil(svg.width);
        int height = (int) Math.ceil(svg.height);
        Canvas canvas = picture.beginRecording(width, height);
        RectF bounds = new RectF(0, 0, width, height);
        if (listener != null) listener.onSvgStart(canvas, bounds);
        for (Element element : svg.elements) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(element.color);
            RectF pathBounds = new RectF();
            element.path.computeBounds(pathBounds, true);
            Path drawn = listener == null ? element.path
                    : listener.onSvgElement(element.id, element.path, pathBounds, canvas, bounds, paint);
            if (drawn != null) {
                canvas.drawPath(drawn, paint);
                if (listener != null) listener.onSvgElementDrawn(element.id, drawn, canvas, paint);
            }
        }
        if (listener != null) listener.onSvgEnd(canvas, bounds);
        picture.endRecording();
        return picture;
    }
}
