package net.zendalia.yuntu.framework.imagecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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
 * memory and, thumbnails in the db, big images in files, and is found there once the picture
 * itself is gone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheModelTest {

    private final ImageCacheModel mModel = HuahuaApplication.getInstance().getImageCacheModel();

    /** Takes one answer of a load, idling the main thread (where results arrive) until it comes. */
    private static class Answer extends ImageCacheModel.DefaultImageLoadedListener {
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

        Answer await() throws InterruptedException {
            for (int i = 0; i < 500 && bitmap == null && !failed; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return this;
        }
    }

    private static File picture(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(HuahuaApplication.getInstance().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    private Answer load(ImageParameter parameter) throws InterruptedException {
        Answer answer = new Answer();
        if (parameter.getImageSizeType() == ImageSizeType.THUMBMAIL) {
            mModel.loadThumbmailWithCallback(parameter, new ImageNonViewAware(answer), answer, null);
        } else {
            mModel.loadBigImageWithCallback(parameter, new ImageNonViewAware(answer), answer, null);
        }
        return answer.await();
    }

    private void cleanMemory(String key) throws InterruptedException {
        mModel.cleanMemoryCache();
        for (int i = 0; i < 500 && mModel.syncLoadThumbmailFromMemoryCache(key) != null; i++) {
            Thread.sleep(10);
        }
        assertNull(mModel.syncLoadThumbmailFromMemoryCache(key));
    }

    @Test
    public void thumbnailComesFromMemoryThenFromTheDb() throws Exception {
        File file = picture("thumb.jpg");
        ImageParameter parameter = new ImageParameter("thumb", file.getPath(), ImageSrcType.LOCAL_IMAGE,
                ImageSizeType.THUMBMAIL);
        Bitmap decoded = load(parameter).bitmap;
        assertNotNull(decoded);
        assertTrue(mModel.syncLoadThumbmailFromMemoryCache(parameter.getKey()) == decoded);

        assertTrue(file.delete());
        cleanMemory(parameter.getKey());
        Bitmap fromDb = load(parameter).bitmap;
        assertNotNull(fromDb);
        assertEquals(decoded.getWidth(), fromDb.getWidth());

        mModel.removeImageInCache(parameter);
        assertNull(mModel.syncLoadThumbmailFromMemoryCache(parameter.getKey()));
        assertTrue(load(parameter).failed);
    }

    @Test
    public void bigImageComesFromMemoryThenFromItsFile() throws Exception {
        File file = picture("big.jpg");
        ImageParameter parameter = new ImageParameter("big", file.getPath(), ImageSrcType.LOCAL_IMAGE,
                ImageSizeType.BIG_IMAGE);
        Bitmap decoded = load(parameter).bitmap;
        assertNotNull(decoded);
        assertEquals(64, decoded.getWidth());

        assertTrue(file.delete());
        cleanMemory(parameter.getKey());
        Bitmap fromFile = load(parameter).bitmap;
        assertNotNull(fromFile);
        assertEquals(48, fromFile.getHeight());

        mModel.removeImageInCache(parameter);
        assertTrue(load(parameter).failed);
    }
}
