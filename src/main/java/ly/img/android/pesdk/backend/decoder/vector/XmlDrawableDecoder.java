/*
 * Loads a drawable from an app resource or a vector XML stream, keeps one cached instance per
 * decoder, and derives from it an intrinsic size, a reduced list of visual states and bitmap
 * renderings of the whole image or a slice. getDrawable builds and caches the drawable.
 * decodeSize, isStateful, getStateList and decodeAsBitmap all use it and change its state or
 * bounds while holding one shared lock. For resources, compatGetDrawable chooses between direct
 * VectorDrawableCompat inflation and the platform loader. Where it retries, it first walks the XML
 * and registers referenced drawables in the platform's preloaded-drawable cache. Large renders
 * release the vector's internal cached bitmap through reflection.
 */
package ly.img.android.pesdk.backend.decoder.vector;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.IntRange;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.TypedValue;
import android.util.Xml;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.PESDK;
import ly.img.android.R;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.decoder.VectorDecoder;
import ly.img.android.pesdk.backend.model.ImageSize;
import ly.img.android.pesdk.backend.model.constant.DrawableState;
import ly.img.android.pesdk.utils.Trace;

import org.jetbrains.annotations.NotNull;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * XML to Drawable
 *
 * This class Convert a XML file to a drawable and or to a bitmap. It will also freeUp unused Memory.
 */
@Keep
public class XmlDrawableDecoder extends VectorDecoder {
    /**
     * Screen density read once when the class loads; maxCacheSize depends on it.
     */
    private static float density = PESDK.getAppResource().getDisplayMetrics().density;
    /**
     * Pixel-count threshold above which decodeAsBitmap frees the vector's internal cache: 16384
     * pixels scaled by density squared. At density 2 it is 65536, so a 256x256 render keeps the
     * cache and a 257x256 render frees it.
     */
    private static int maxCacheSize = (int) Math.ceil(64 * 256 * density * density);

    /**
     * Reflected private fields, looked up on first use and then shared by every decoder instance.
     */
    private static Field stateField = null;
    private static Field bitmapCacheField = null;

    /**
     * Built by getDrawable and dropped by recycle. Apart from the first read in getDrawable, it is
     * only read and written while the lock is held.
     */
    @Nullable
    private Drawable cachedDrawable;
    /**
     * Fair reentrant lock: waiting threads acquire it in arrival order. It serializes setState,
     * setBounds and draw calls on the shared drawable.
     */
    private Lock lock = new ReentrantLock(true);
    /**
     * Memoized result of getStateList; null until first computed. recycle leaves it in place, so
     * it survives a rebuilt drawable.
     */
    private DrawableState[] stateList = null;

    @Keep
    public XmlDrawableDecoder(@NonNull Resources resources, int resID) {
        super(resources, resID);
    }

    @Keep
    public XmlDrawableDecoder(@NonNull Resources resources, @NonNull Uri uri) {
        super(resources, uri);
    }

    /**
     * Acts only on VectorDrawableCompat and leaves any other drawable as it is. It reads the
     * private mVectorState object, then that object's mCachedBitmap. Missing fields, access errors
     * or wrong types are printed and otherwise ignored, so the call never throws for these.
     */
    protected static void freeUpDrawableCache(final Drawable drawable) {
        // vector drawable
        if (drawable instanceof VectorDrawableCompat) {
            final VectorDrawableCompat vectorDrawableCompat = (VectorDrawableCompat) drawable;
            try {
                if (null == stateField) {
                    stateField = vectorDrawableCompat.getClass().getDeclaredField("mVectorState");
                    stateField.setAccessible(true);
                }

                final Object vectorState = stateField.get(drawable);
                if (null != vectorState) {
                    if (null == bitmapCacheField) {
                        bitmapCacheField = vectorState.getClass().getDeclaredField("mCachedBitmap");
                        bitmapCacheField.setAccessible(true);
                    }

                    final Bitmap cachedBitmap = (Bitmap) bitmapCacheField.get(vectorState);
                    if (null != cachedBitmap) {
                        // The reference is cleared before recycling, so the drawable never draws a
                        // recycled bitmap. It builds a fresh cache on its next draw.
                        bitmapCacheField.set(vectorState, null);
                        cachedBitmap.recycle();
                    }
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inflates a VectorDrawableCompat straight from a compiled XML resource with the given theme.
     * Parser and IO errors return null without logging. Any other exception is printed and logged,
     * and null is returned.
     */
    @Nullable
    protected static VectorDrawableCompat create(@NonNull Resources res, @DrawableRes int resId, @Nullable Resources.Theme theme) {
        try {
            try {
                XmlResourceParser parser = res.getXml(resId);
                final AttributeSet attrs = Xml.asAttributeSet(parser);

                // Seek parser to start tag.
                int type;
                // Skips leading events such as START_DOCUMENT until the root element is reached.
                // An empty document ends the loop at END_DOCUMENT and is rejected below.
                while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
                    // empty loop
                }
                if (type != XmlPullParser.START_TAG) {
                    throw new XmlPullParserException("No start tag found");
                }

                final VectorDrawableCompat drawable = VectorDrawableCompat.createFromXmlInner(res, parser, attrs, theme);
                parser.close();
                return drawable;
            } catch (XmlPullParserException e) {
            } catch (IOException e) {
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PESDK", "Loading of SVG's not supported, please provide a VectorDrawable");
        }
        return null;
    }

    @NotNull
    @Override
    protected ImageSize decodeSize() {
        lock.lock();
        try {
            Drawable drawable = getDrawable();
            if (drawable == null) {
                return ImageSize.ZERO;
            }
            drawable.setState(new int[]{android.R.attr.state_enabled});
            return new ImageSize(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void recycle() {
        lock.lock();
        try {
            cachedDrawable = null;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean isStateful() {
        lock.lock();
        try {
            Drawable drawable = getDrawable();
            return drawable != null && drawable.isStateful();
        } finally {
            lock.unlock();
        }
    }

    @Nullable
    @Override
    public DrawableState[] getStateList() {
        // Fast path without the lock; the check is repeated under the lock in case another thread
        // finished the computation meanwhile.
        if (stateList != null) {
            return stateList;
        }
        lock.lock();
        try {
            if (stateList != null) {
                return stateList;
            }

            final Drawable drawable = getDrawable();
            if (drawable == null || !drawable.isStateful()) {
                return null;
            }

            if (drawable instanceof StateListDrawable) {
                ((StateListDrawable) drawable).selectDrawable(0);
            }

            final int[] savedState = drawable.getState();
            final DrawableState[] allStates = DrawableState.values();
            final ArrayList<DrawableState> preFilteredStates = new ArrayList<>();
            final HashSet<DrawableState> filteredStates = new HashSet<>();

            preFilteredStates.add(DrawableState.EMPTY_STATE_SET);
            for (final DrawableState state : allStates) {
                drawable.setState(DrawableState.EMPTY_STATE_SET.stateList);
                boolean stateChanged = drawable.setState(state.stateList);
                if (stateChanged) {
                    preFilteredStates.add(state);
                }
            }

            for (int i = 0; i < preFilteredStates.size(); i++) {
                final DrawableState controlState = preFilteredStates.get(i);
                DrawableState shortestState = controlState;

                for (int j = i + 1; j < preFilteredStates.size(); j++) {
                    drawable.setState(controlState.stateList);
                    final DrawableState testState = preFilteredStates.get(j);
                    final boolean unchanged = !(drawable.setState(testState.stateList));

                    if (unchanged && (shortestState.stateList.length < testState.stateList.length)) {
                        shortestState = testState;
                    }
                }

                filteredStates.add(shortestState);
            }

            final DrawableState[] stateList = filteredStates.toArray(new DrawableState[0]);
            this.stateList = stateList;
            // Restores the state held before probing, so callers see the drawable as it was.
            drawable.setState(savedState);
            return stateList;
        } finally {
            lock.unlock();
        }
    }

    @Nullable
    @Override
    protected Bitmap decodeAsBitmap(int renderTargetWidth, int renderTargetHeight, @Nullable RectF slice, @Nullable DrawableState state) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }

        Bitmap resultBitmap;
        Canvas resultCanvas;

        if (slice == null) {
            // Renders the whole vector as bitmap
            resultBitmap = Bitmap.createBitmap(renderTargetWidth, renderTargetHeight, Bitmap.Config.ARGB_8888);
            resultCanvas = new Canvas(resultBitmap);
        } else {
            // Just render the vector in the given slice
            resultBitmap = Bitmap.createBitmap((int) Math.ceil(slice.width()), (int) Math.ceil(slice.height()), Bitmap.Config.ARGB_8888);
            resultCanvas = new Canvas(resultBitmap);
            // Shifts drawing so the slice's top-left corner lands at the bitmap origin.
            resultCanvas.translate(-slice.left, -slice.top);
        }

        // Draw the vector image
        lock.lock();
        if (state != null) {
            try {
                drawable.setState(state.stateList);
            } catch (NullPointerException e) {
                // A NullPointerException thrown by setState is logged, and drawing continues with
                // whatever state the drawable holds.
                Log.e("PESDK", "Vector drawable xml is not well formed", e);
            }
        }
        drawable.setBounds(0, 0, renderTargetWidth, renderTargetHeight);
        drawable.setFilterBitmap(true);
        drawable.draw(resultCanvas);

        if (renderTargetWidth * renderTargetHeight > maxCacheSize) {
            freeUpDrawableCache(drawable);
        }
        lock.unlock();
        // Detaches the bitmap from the canvas before it is returned.
        resultCanvas.setBitmap(null);
        // Return the result
        return resultBitmap;
    }

    /**
     * Above Lollipop, direct inflation is skipped and the platform loader is used. At or below
     * Lollipop, create with the default theme is tried first. On exactly Lollipop, a failed create
     * leads to an XML scan that registers item drawables before the platform load. Any exception
     * triggers the same scan and a retry. If the retry still cannot find the resource, the
     * broken-or-missing placeholder drawable is returned.
     */
    protected Drawable compatGetDrawable(int resId) {
        Drawable drawable = null;
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                drawable = null;
            } else {
                drawable = create(getResources(), resId, ImageSource.defaultThemeContext.getTheme());
            }

            if (drawable == null) {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                    XmlResourceParser parser = getResources().getXml(resId);
                    tryToFixVectorDrawableResourceLink(parser);
                    parser.close();
                }
                drawable = ContextCompat.getDrawable(ImageSource.defaultThemeContext, resId);
            }
        } catch (Exception e) {
            XmlResourceParser parser = getResources().getXml(resId);
            tryToFixVectorDrawableResourceLink(parser);
            parser.close();
            try {
                drawable = ContextCompat.getDrawable(ImageSource.defaultThemeContext, resId);
            } catch (Resources.NotFoundException caughtException) {
                caughtException.printStackTrace();
                drawable = ContextCompat.getDrawable(ImageSource.defaultThemeContext, R.drawable.imgly_broken_or_missing_file);
            }
        }
        return drawable;
    }

    @Nullable
    @WorkerThread
    @Override
    public Drawable getDrawable() {
        // Read before locking; a non-null cached drawable is returned without another load.
        Drawable drawable = cachedDrawable;

        lock.lock();
        try {
            if (drawable == null) {
                switch (sourceType) {
                    case RESOURCE:
                        drawable = compatGetDrawable(resourceId);
                        break;
                    case URI:
                        try {
                            // URI sources are parsed as namespace-aware XML from getInputStream. A
                            // null encoding lets the parser detect it. Any failure is printed and
                            // leaves drawable null, which leads to the fallback below.
                            XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
                            xmlPullParserFactory.setNamespaceAware(true);
                            XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
                            InputStream inputStream = getInputStream();
                            xmlPullParser.setInput(inputStream, null);
                            drawable = VectorDrawableCompat.createFromXmlInner(getResources(), xmlPullParser, Xml.asAttributeSet(xmlPullParser));
                            inputStream.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (XmlPullParserException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                if (drawable == null) {
                    // Empty fallback drawable for a missing or unreadable source.
                    drawable = new Drawable() {
                        @Override
                        public void draw(@NonNull Canvas canvas) {

                        }

                        @Override
                        public void setAlpha(@IntRange(from = 0, to = 255) int i) {

                        }

                        @Override
                        public void setColorFilter(@Nullable ColorFilter colorFilter) {

                        }

                        @Override
                        public int getOpacity() {
                            return PixelFormat.TRANSPARENT;
                        }
                    };
                }
                // The fallback is cached too, so a failing source is not read again until recycle.
                cachedDrawable = drawable;
            }
        } finally {
            lock.unlock();
        }

        return drawable;
    }

    @SuppressLint("NewApi")
    private void inflateDrawable(int resId) {
        TypedValue value = new TypedValue();
        getResources().getValue(resId, value, true);

        long key = value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT
                ? value.data : (((long)value.assetCookie) << 32) | value.data;

        // compatGetDrawable may itself scan this resource's XML, so drawables it references can be
        // registered before this one.
        final Drawable.ConstantState preloadedState = compatGetDrawable(resId).getConstantState();

        try {
            final Field preloadedDrawablesField = Resources.class.getDeclaredField("sPreloadedDrawables");
            preloadedDrawablesField.setAccessible(true);
            Object drawableCache = preloadedDrawablesField.get(null);
            // The preload cache is either one LongSparseArray or an array of them; each array gets
            // the entry. Any other type, or a missing field, is logged via Trace and skipped.
            if (drawableCache instanceof LongSparseArray[]) {
                LongSparseArray[] array = (LongSparseArray[]) drawableCache;
                for (int i = 0; i < array.length; i++) {
                    array[i].append(key, preloadedState);
                }
            } else if (drawableCache instanceof LongSparseArray) {
                LongSparseArray<Drawable.ConstantState> array = (LongSparseArray) drawableCache;
                array.append(key, preloadedState);
            } else {
                throw new Exception("Unknown type of the field: " + (drawableCache != null ? drawableCache.getClass() : "null"));
            }
        } catch (Exception e) {
            Trace.out("ImageSource", "Unable to intercept VectorDrawable...");
            e.printStackTrace();
        }
    }

    /**
     * Walks from the parser's current event to the end of the document and registers each
     * resolvable item drawable through inflateDrawable. XML or IO errors are printed and end the
     * walk early, and a null parser is ignored.
     */
    private void tryToFixVectorDrawableResourceLink(XmlPullParser parser) {
        if (parser == null) {
            return;
        }

        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String startTag = parser.getName();
                    // Only the drawable attribute of item tags is resolved. substring(1) drops the
                    // leading reference character such as '@', and the full value is tried when
                    // that lookup returns 0. A value that names no resource is skipped.
                    if (startTag.equals("item")) {
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            String atrName = parser.getAttributeName(i);
                            if (atrName.equals("drawable")) {
                                String atrValue = parser.getAttributeValue(i);
                                // getIdentifier is called with a null type, so the name must carry
                                // its type. For example, "@drawable/icon" becomes "drawable/icon",
                                // which is looked up in the app's package.
                                int resID = PESDK.getAppResource().getIdentifier(atrValue.substring(1), null, PESDK.getAppContext().getPackageName());
                                if (resID == 0){
                                    resID = PESDK.getAppResource().getIdentifier(atrValue, null, PESDK.getAppContext().getPackageName());
                                }
                                if (resID != 0) {
                                    inflateDrawable(resID);
                                }
                            }
                        }
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
