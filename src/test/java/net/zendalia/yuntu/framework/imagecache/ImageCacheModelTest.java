/*
 * Tests ImageCacheModel's layered cache through its public loaders. Each test writes a red JPEG
 * into the app's cache dir and loads it as a thumbnail or a big image. It then overwrites the file
 * with a smaller picture and empties the memory level, which shows that the stored copy, not the
 * changed file, is served. Only after removeImageInCache does the next load decode the new file.
 * Answer collects the callback by idling the main looper, and cleanMemory waits until the memory
 * level is empty.
 */
package net.zendalia.yuntu.framework.imagecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.framework.imagecache.ImageCacheModel.ImageParameter;
import net.zendalia.yuntu.framework.imagecache.ImageCacheModel.ImageSizeType;
import net.zendalia.yuntu.framework.imagecache.ImageCacheModel.ImageSrcType;

/**
 * The image cache's levels, as the app's ImageCacheModel joins them: a decoded picture is kept in
 * memory and, thumbnails in the db, big images in files, and is served from there while the
 * picture's file has changed, until it is removed from the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheModelTest {

    private final ImageCacheModel mModel = HuahuaApplication.getInstance().getImageCacheModel();

    /** Takes one answer of a load, idling the main thread (where results arrive) until it comes. */
    private static class Answer extends ImageCacheModel.DefaultImageLoadedListener {
        /**
         * Both onImageLoaded overloads set this field, so whichever path the model calls ends
         * await.
         */
        Bitmap bitmap;
        boolean failed;

        @Override
        public void onImageLoaded(String key, Bitmap b) {
            bitmap = b;
        }

        @Override
        public void onImageLoaded(View view, Bitmap b) {
            bitmap = b;
        }

        @Override
        public void onImageLoadFail(ImageLoaderExecption e) {
            failed = true;
        }

        /**
         * Waits at most 500 rounds of idle plus 10 ms, about 5 s, and returns either way. On
         * timeout, bitmap stays null and the caller's assertion fails.
         */
        Answer await() throws InterruptedException {
            for (int i = 0; i < 500 && bitmap == null && !failed; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return this;
        }
    }

    /**
     * The same name overwrites the earlier file. Only the size tells the versions apart, since
     * both are solid red at JPEG quality 90.
     */
    private static File picture(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(HuahuaApplication.getInstance().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /**
     * The size type picks the loader. Answer serves both as the non-view target and as the
     * listener.
     */
    private Answer load(ImageParameter parameter) throws InterruptedException {
        Answer answer = new Answer();
        if (parameter.getImageSizeType() == ImageSizeType.THUMBMAIL) {
            mModel.loadThumbmailWithCallback(parameter, new ImageNonViewAware(answer), answer, null);
        } else {
            mModel.loadBigImageWithCallback(parameter, new ImageNonViewAware(answer), answer, null);
        }
        return answer.await();
    }

    /**
     * Polls the thumbnail memory lookup for up to 500 × 10 ms instead of checking once, and only
     * then asserts it is empty. The same lookup is used for big-image keys.
     */
    private void cleanMemory(String key) throws InterruptedException {
        mModel.cleanMemoryCache();
        for (int i = 0; i < 500 && mModel.syncLoadThumbmailFromMemoryCache(key) != null; i++) {
            Thread.sleep(10);
        }
        assertNull(mModel.syncLoadThumbmailFromMemoryCache(key));
    }

    @Test
    public void thumbnailComesFromMemoryThenFromTheDb() throws Exception {
        File file = picture("thumb.jpg", 64, 48);
        ImageParameter parameter = new ImageParameter("thumb", file.getPath(), ImageSrcType.LOCAL_IMAGE,
                ImageSizeType.THUMBMAIL);
        Bitmap decoded = load(parameter).bitmap;
        assertEquals(64, decoded.getWidth());
        // Identity, not equality: the memory level holds the very Bitmap that was delivered.
        assertTrue(mModel.syncLoadThumbmailFromMemoryCache(parameter.getKey()) == decoded);

        // The file now holds a 32 × 24 picture, so each later width shows which level answered.
        picture("thumb.jpg", 32, 24);
        cleanMemory(parameter.getKey());
        // Still 64 wide with memory empty: the thumbnail came from the db, not from the changed
        // file.
        assertEquals(64, load(parameter).bitmap.getWidth());

        mModel.removeImageInCache(parameter);
        assertNull(mModel.syncLoadThumbmailFromMemoryCache(parameter.getKey()));
        // After removal the load decodes the new 32-wide file.
        assertEquals(32, load(parameter).bitmap.getWidth());
    }

    @Test
    public void bigImageComesFromMemoryThenFromItsFile() throws Exception {
        File file = picture("big.jpg", 64, 48);
        ImageParameter parameter = new ImageParameter("big", file.getPath(), ImageSrcType.LOCAL_IMAGE,
                ImageSizeType.BIG_IMAGE);
        Bitmap decoded = load(parameter).bitmap;
        assertEquals(48, decoded.getHeight());
        // The same instance on a second load shows it came from memory.
        assertTrue(load(parameter).bitmap == decoded);

        picture("big.jpg", 32, 24);
        cleanMemory(parameter.getKey());
        // A height of 48 after the memory was emptied means the big image's cached file answered.
        assertEquals(48, load(parameter).bitmap.getHeight());

        mModel.removeImageInCache(parameter);
        // Once removed, the new 24-high file is decoded.
        assertEquals(24, load(parameter).bitmap.getHeight());
    }
}
