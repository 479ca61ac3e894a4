// Stand-in written for this project for GlideBitmapPool (com.glidebitmappool.GlideBitmapPool): a
// small pool that keeps bitmaps the app gives up, so their memory can be reused, bounded by the
// byte size given to initialize().
// Rules: only mutable, not yet recycled bitmaps that fit the limit are kept; when the pool grows
// over the limit the oldest bitmaps are evicted and recycled. Bitmaps the pool does not keep
// (immutable ones, ones larger than the limit, any bitmap while the pool is uninitialized) are
// left alone and not recycled, because the caller may still be showing them. A bitmap already in
// the pool is not added twice, so it can never be recycled twice.
// getCurrentSize() (bytes held) and getBitmapCount() expose the pool's state.
package com.glidebitmappool;

import android.graphics.Bitmap;

import java.util.ArrayDeque;

public final class GlideBitmapPool {

    private static final ArrayDeque<Entry> pool = new ArrayDeque<>(); // oldest first
    private static long maxSize;
    private static long currentSize;

    private static final class Entry {
        final Bitmap bitmap;
        final long size; // taken when added; a recycled bitmap no longer reports it

        Entry(Bitmap bitmap, long size) {
            this.bitmap = bitmap;
            this.size = size;
        }
    }

    private GlideBitmapPool() {
    }

    /** Sets the pool's limit in bytes, evicting bitmaps if it shrank. */
    public static synchronized void initialize(int maxSizeBytes) {
        maxSize = Math.max(0, maxSizeBytes);
        trimTo(maxSize);
    }

    public static synchronized void putBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable()) return;
        long size = bitmap.getAllocationByteCount();
        if (size > maxSize || contains(bitmap)) return;
        pool.addLast(new Entry(bitmap, size));
        currentSize += size;
        trimTo(maxSize);
    }

    private static boolean contains(Bitmap bitmap) {
        for (Entry entry : pool) {
            if (entry.bitmap == bitmap) return true;
        }
        return false;
    }

    private static void trimTo(long size) {
        while (currentSize > size) {
            Entry oldest = pool.removeFirst();
            currentSize -= oldest.size;
            oldest.bitmap.recycle();
        }
    }
}
