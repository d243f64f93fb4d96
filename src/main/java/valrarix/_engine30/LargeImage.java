/*
 * Measures a source image, picks a grid of regions sized against the texture cap, and for each
 * region decodes, scales to power-of-two sides, compresses to ETC1 and writes a file, followed by
 * one config file holding the grid and per-region sizes. The constructor reads that config back
 * from app files, or else from a raw resource or asset, so regions can be loaded without any
 * source. load, bind and getTextureInfo lazily create one loader per cell that reads its region
 * file into a texture for a TextureManager. The version field, set by whichever config was read,
 * selects file names and layouts.
 */
package valrarix._engine30;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.opengl.ETC1Util;
import android.opengl.GLES20;
import android.os.Build;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * LargeImage splits a large image into a grid of regions, compresses each
 * region to an ETC1 texture and caches the regions in app-private files, from
 * which they can be loaded as textures.
 * 
 * Usage:  LargeImage largeImage = new LargeImage("test");
 * 
 *         //Set dimensions if you want to override the default.
 *         largeImage.setMaxDimensions(8, 8);
 *           or
 *         largeImage.setFixedDimensions(2, 2);
 * 
 *         //Optionally you can set a data source, or you will only be able
 *         //to access cached images, or source the configuration from a
 *         //standard asset or resource.
 *         largeImage.setContentDataSource(SOME_CONTEXT, someContentUri);
 *           or
 *         largeImage.setUriDataSource(someUri);
 *           or
 *         largeImage.setPathDataSource(Path);
 * 
 *         largeImage.cacheImage();
 * 
 *         //Check largeImage.getWidth() etc if you want to create a
 *         //region to bind the textures.
 * 
 *         //load() can be called before bind() to load all regions ahead of time.
 *         largeImage.load(textureManager);
 * 
 *         //If load() wasn't used, the region will be loaded as part of bind anyway.
 *         largeImage.bind(textureManager, 0, 0);
 * 
 *         //Retrieve a TextureInfo object from the largeImage.
 *         TextureManager.TextureInfo textureInfo = largeImage.getTextureInfo(textureManager, 0, 0);
 */
@SuppressLint("NewApi")
public class LargeImage {
    
    /**
     * Initial value of the version field, which loadFromCache and loadFromStream then overwrite
     * from the config actually found.
     */
    private static final int VERSION = 2;
    
    /**
     * Longest side allowed for a decoded region before sampling, the largest power of two
     * closestPowerOfTwo can pick here, and the threshold for automatic grid division; all three
     * read it through getMaxTextureDimension, so a subclass can change them together.
     */
    private static final int MAX_TEXTURE_DIMENSION = 1024;
    
    /**
     * Cache format in use: 1 selects the older file names plus a separate sizing file per region,
     * any other value the single config that also carries per-region sizes. cacheImage, load,
     * unload, bind and deleteCache all branch on it.
     */
    private int version = VERSION;
    
    //When doing automatic image subdivision, allow optional
    //setting of max rows or columns.
    private int maxRows = 0;
    /**
     * Zero or less means no cap. Read only by initDataSource, and only for an axis whose fixed
     * value is not positive, so it must be set before choosing a data source.
     */
    private int maxColumns = 0;
    
    //Fixed division size, used when greater than zero.
    private int fixedRows = 0;
    /**
     * Like the caps, these are applied only when a data source is set, so setFixedDimensions must
     * come before setContentDataSource, setUriDataSource or setPathDataSource to affect the grid.
     */
    private int fixedColumns = 0;
    
    /**
     * Receives progress as a fraction: cacheImage reports 0.0 at start, rising values per region,
     * and 1.0 at the end, including when there is no data source.
     */
    public interface OnCacheProgressUpdatedListener {
        public void onCacheProgressUpdated(float percentComplete);
    }
    
    /**
     * Null until a data source setter runs; while null, cacheImage returns false without writing
     * anything.
     */
    private DataAccess dataAccess = null;
    
    /**
     * Source size in pixels; for PathAccess it is the EXIF-oriented size. Set by initDataSource or
     * a loaded config, and zero after a failed measurement or load.
     */
    private int width = 0;
    private int height = 0;
    /**
     * Grid counts, reset to 1 on any failure. Rows divide the height and columns the width; both
     * size imageDimensions and infos, which are indexed [column][row].
     */
    private int imageRowDimension = 1;
    private int imageColumnDimension = 1;
    
    /**
     * Part of every file, resource and asset name built from the format strings below; those image
     * names are also the keys passed to the TextureManager.
     */
    private final String name;
    
    
    /**
     * Per-cell state: the loader is created once per cell and kept across unload, and loaded stops
     * load from asking the TextureManager again until unload clears it.
     */
    private class LargeImagePartInfo {
        public TextureLoaderLargeImage textureLoader = null;
        public boolean loaded = false;
    }
    
    /**
     * Allocated on first load with the grid size current at that moment and indexed [column][row];
     * cells stay null until first loaded.
     */
    private LargeImagePartInfo[][] infos = null;
    
    /**
     * Format arguments are the name and, for image names, the row and then the column index,
     * matching saveRegion and TextureLoaderLargeImage. The second config pattern is also the raw
     * resource name that loadFromPath tries.
     */
    private static final String CONFIG_FILE_FORMAT = "largeimage_%s_config";
    private static final String CONFIG_FILE_V2_FORMAT = "%s_largeimage";
    private static final String IMAGE_FILE_FORMAT = "largeimage_%s_%d_%d";
    private static final String IMAGE_FILE_V2_FORMAT = "%s_largeimage_%d_%d";
    
    //Per-region sizing file, only used by version 1 caches
    private static final String IMAGE_CONFIG_FILE_FORMAT = "largeimage_%s_%d_%d_config";
    
    //Sizing info per region, indexed [col][row][type] where type is
    //0 = compressed texture width, 1 = compressed texture height,
    //2 = original region width, 3 = original region height.
    private int[][][] imageDimensions = null;
    
    /**
     * Reads the image through the ContentResolver, opening a fresh read-only asset descriptor on
     * every call, so no descriptor is held between the size query and the region decodes.
     */
    private class ContentAccess extends DataAccess {
        private final Context context;
        private final Uri uri;

        public ContentAccess(Context context, Uri uri) {
            this.context = context;
            this.uri = uri;
        }

        @Override
        public boolean getDimensions(BitmapFactory.Options outOptions) {
            // Success only means the descriptor opened and the bounds decode ran without throwing;
            // the caller's inJustDecodeBounds is saved and restored so the options come back as
            // they went in, apart from the out fields.
            boolean success = false;
            boolean inJustDecodeBounds = outOptions.inJustDecodeBounds;
            outOptions.inJustDecodeBounds = true;

            AssetFileDescriptor fd = null;
            try {
                fd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
                if (fd != null) {
                    BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, outOptions);
                    success = true;
                }
            } catch (Exception ex) {
                // Do nothing
            } finally {
                if (fd != null) {
                    try {
                        fd.close();
                    } catch (Exception ey) {
                    }
                }
            }

            outOptions.inJustDecodeBounds = inJustDecodeBounds;
            return success;
        }

        /**
         * Only FileNotFoundException becomes a null result; other IOExceptions from opening or
         * decoding reach the caller, where saveRegion turns them into a failed region.
         */
        @Override
        protected Bitmap getBitmapRegion(Rect rect, BitmapFactory.Options outOptions) throws IOException {
            Bitmap b = null;
            AssetFileDescriptor fd = null;
            try {
                fd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
                if (fd != null) {
                    // A new decoder is built for each region and recycled once the region is
                    // decoded, and the descriptor is then closed.
                    BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(fd.getFileDescriptor(), true);
                    b = decoder.decodeRegion(rect, outOptions);
                    decoder.recycle();
                }
            } catch (FileNotFoundException ex) {
                b = null;
            } finally {
                if (fd != null) {
                    try {
                        fd.close();
                    } catch (Exception ey) {
                    }
                }
            }

            return b;
        }
    }
    
    /**
     * Fetches the image through java.net.URL, so the Uri string must be a form URL accepts. Each
     * call opens a new stream, so the source is read once for the size and again for every region.
     */
    private class UriAccess extends DataAccess {
        private final Uri uri;
        
        public UriAccess(Uri uri) {
            this.uri = uri;
        }
        
        @Override
        public boolean getDimensions(BitmapFactory.Options outOptions) {
            // Any failure, including a malformed URL or a network error, yields false, after which
            // initDataSource resets the size to zero and the grid to 1 by 1.
            boolean success = false;
            
            boolean inJustDecodeBounds = outOptions.inJustDecodeBounds;
            outOptions.inJustDecodeBounds = true;
            InputStream inputStream = null;
            try {
                inputStream = new URL(uri.toString()).openStream();
                BitmapFactory.decodeStream(inputStream, null, outOptions);
                success = true;
            } catch (Exception ex) {
                //Do nothing
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ey) {
                    }
                }
            }
            outOptions.inJustDecodeBounds = inJustDecodeBounds;
            
            return success;
        }

        /**
         * A MalformedURLException gives null; other IOExceptions, such as a failed connection,
         * propagate to saveRegion, which records the region as failed.
         */
        @Override
        protected Bitmap getBitmapRegion(Rect rect, BitmapFactory.Options outOptions) throws IOException {
            Bitmap b = null;
            InputStream inputStream = null;
            try {
                inputStream = new URL(uri.toString()).openStream();
                if (inputStream != null) {
                    BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(inputStream, true);
                    b = decoder.decodeRegion(rect, outOptions);
                    decoder.recycle();
                }
            } catch (MalformedURLException ex) {
                b = null;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ey) {
                    }
                }
            }
            return b;
        }
    }
    
    //Corrects for images with EXIF orientation metadata
    private class PathAccess extends DataAccess {
        private final String path;
        
        public PathAccess(String path) {
            this.path = path;
        }

        /**
         * Returns true in every case, so initDataSource always takes the size left in the options.
         * The EXIF tag is read after the bounds decode and only swaps the sides for 90 and 270
         * degree rotations; other orientation values, flips included, leave them as stored.
         */
        @Override
        public boolean getDimensions(BitmapFactory.Options outOptions) {
            boolean inJustDecodeBounds = outOptions.inJustDecodeBounds;
            outOptions.inJustDecodeBounds = true;
            
            BitmapFactory.decodeFile(path, outOptions);
            
            outOptions.inJustDecodeBounds = inJustDecodeBounds;
            
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            try {
                ExifInterface exif = new ExifInterface(path);
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (Exception ex) {
                //Do nothing
            }
            
            switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_ROTATE_270:
                int temp = outOptions.outWidth;
                outOptions.outWidth = outOptions.outHeight;
                outOptions.outHeight = temp;
                break;
            default:
                //no orientation change 
            }
            
            return true;
        }

        /**
         * The requested rect is in oriented coordinates, matching getWidth and getHeight, which
         * initDataSource set from the swapped sides. convertRectMatrix maps it back into the
         * file's stored coordinates for the decoder, and convertBitmapMatrix then turns the
         * decoded pixels into the oriented layout. Orientation values without a case leave both
         * matrices as identity and skip the extra bitmap.
         */
        @Override
        protected Bitmap getBitmapRegion(Rect rect, BitmapFactory.Options outOptions) throws IOException {
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            boolean rotateNeeded = false;
            try {
                ExifInterface exif = new ExifInterface(path);
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (Exception ex) {
                //Do nothing
            }

            Matrix convertRectMatrix = new Matrix();
            Matrix convertBitmapMatrix = new Matrix();
            RectF rectF = new RectF(rect);
            Rect convertedRect = new Rect();

            switch (orientation) {
            // Mirrors x about the image width, so x becomes width - x: a rect spanning 0 to 100
            // maps to width - 100 to width, with y unchanged.
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                rotateNeeded = true;
                convertRectMatrix.postScale(-1.0f, 1.0f);
                convertRectMatrix.postTranslate(LargeImage.this.getWidth(), 0.0f);
                
                convertBitmapMatrix.postScale(-1.0f, 1.0f);
                break;

            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                rotateNeeded = true;
                convertRectMatrix.postScale(1.0f, -1.0f);
                convertRectMatrix.postTranslate(0.0f, LargeImage.this.getHeight());
                
                convertBitmapMatrix.postScale(1.0f, -1.0f);
                break;

            // Example: a stored 3000x2000 file tagged 90 has oriented size 2000x3000. Shifting by
            // (-1000,-1500), rotating by -90 and shifting by (1500,1000) sends oriented (0,0) to
            // stored (0,2000) and oriented (2000,3000) to stored (3000,0), so the full oriented
            // rect maps to the stored bounds 0,0,3000,2000.
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotateNeeded = true;
                convertRectMatrix.postTranslate(-0.5f * LargeImage.this.getWidth(), -0.5f * LargeImage.this.getHeight());
                convertRectMatrix.postRotate(-90.0f);
                convertRectMatrix.postTranslate(0.5f * LargeImage.this.getHeight(), 0.5f * LargeImage.this.getWidth());
                
                convertBitmapMatrix.postRotate(90);
                break;

            // The sides are not swapped for this case, so the centre shift uses width then height
            // in both directions, and a point (x,y) ends at (width - x, height - y).
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotateNeeded = true;
                convertRectMatrix.postTranslate(-0.5f * LargeImage.this.getWidth(), -0.5f * LargeImage.this.getHeight());
                convertRectMatrix.postRotate(-180.0f);
                convertRectMatrix.postTranslate(0.5f * LargeImage.this.getWidth(), 0.5f * LargeImage.this.getHeight());
                
                convertBitmapMatrix.postRotate(180);
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                rotateNeeded = true;
                convertRectMatrix.postTranslate(-0.5f * LargeImage.this.getWidth(), -0.5f * LargeImage.this.getHeight());
                convertRectMatrix.postRotate(-270.0f);
                convertRectMatrix.postTranslate(0.5f * LargeImage.this.getHeight(), 0.5f * LargeImage.this.getWidth());
                
                convertBitmapMatrix.postRotate(270);
                break;
            }

            // The int casts below drop the fractional part of each mapped edge, which the
            // half-size shifts produce for an odd width or height.
            convertRectMatrix.mapRect(rectF);
            // mapRect sorts the mapped bounds, so flips need no swap here.
            convertedRect.left = (int) rectF.left;
            convertedRect.top = (int) rectF.top;
            convertedRect.right = (int) rectF.right;
            convertedRect.bottom = (int) rectF.bottom;

            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(path, true);
            Bitmap b = decoder.decodeRegion(convertedRect, outOptions);
            decoder.recycle();
            // The oriented copy, filtered through convertBitmapMatrix, replaces the decoded
            // bitmap, which is recycled at once.
            if (b != null && rotateNeeded) {
                Bitmap oriented = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), convertBitmapMatrix, true);
                b.recycle();
                b = oriented;
            }
            return b;
        }
    }
    
    /**
     * Base for the three sources: a subclass only supplies the size query and an unscaled region
     * decode, and the shared step below turns a region into a power-of-two bitmap ready for ETC1
     * compression.
     */
    protected abstract class DataAccess {
        public abstract boolean getDimensions(BitmapFactory.Options outOptions);
        protected abstract Bitmap getBitmapRegion(Rect rect, BitmapFactory.Options outOptions) throws IOException;
        /*
         * This is where we'll decode by scaling the region.  Bitmap decoders can only
         * decode regions as a bitmap without scaling them.  we want to scale them, then
         * render that to a bit patter that can be rapidly loaded to a texture, so back
         * the height up to the nearest power of two.
         */
        public Bitmap getPowerOfTwoBitmapForRegion(int decodedWidth, int decodedHeight, int left, int top, OnCacheProgressUpdatedListener listener, float overallPercent, float customScalar) throws IOException {
            int w = decodedWidth;
            int h = decodedHeight;
            
            //Pick the smallest sample size that keeps the decoded region within
            //the maximum texture dimension.
            BitmapFactory.Options options = null;
            Rect rect = null;
            Bitmap b = null;
            
            options = new BitmapFactory.Options();
            
            int sampleSize = 1;
            // Sampling grows by one until both sampled sides fit the cap. Example: a 2500x900
            // region gives 2500/1 and 2500/2 above 1024, then 2500/3 = 833, so the sample size is
            // 3.
            while ((w / sampleSize) > LargeImage.this.getMaxTextureDimension() || (h / sampleSize) > LargeImage.this.getMaxTextureDimension()) {
                sampleSize++;
            }
            options.inSampleSize = sampleSize;
            
            rect = new Rect(left, top, left + w, top + h);
            b = getBitmapRegion(rect, options);
            // A null region ends the step before any scaling; saveRegion treats it as a failed
            // region.
            if (b == null)
                return null;
            
            // saveRegion passes a quarter of its share as customScalar, so this update lands one
            // eighth of the way through the region's share.
            if (listener != null)
                listener.onCacheProgressUpdated(overallPercent + 0.5f * customScalar);
            
            //Scale it to power-of-two dimensions.
            int texWidth = 0;
            int texHeight = 0;
            // The longer side picks its power of two first and the other side is scaled by the
            // same ratio before rounding, keeping the aspect as far as powers of two allow.
            // Example: 834x834 takes the portrait branch, 834 is nearer 1024 than 512, and the
            // width follows to 1024; a 1000x400 region gets 1024 wide, 409 scaled height, and 512
            // high.
            if (b.getWidth() > b.getHeight()) { //Landscape
                texWidth = closestPowerOfTwo(b.getWidth(), LargeImage.this.getMaxTextureDimension());
                float widthScalar = (float)texWidth / (float)b.getWidth();
                texHeight = closestPowerOfTwo((int)((float)b.getHeight() * widthScalar), LargeImage.this.getMaxTextureDimension());
                
            } else { //Portrait or square
                texHeight = closestPowerOfTwo(b.getHeight(), LargeImage.this.getMaxTextureDimension());
                float heightScalar = (float)texHeight / (float)b.getHeight();
                texWidth = closestPowerOfTwo((int)((float)b.getWidth() * heightScalar), LargeImage.this.getMaxTextureDimension());
            }

            //Apply any scaling if necessary
            if (texWidth != b.getWidth() || texHeight != b.getHeight()) {
                Bitmap scaled = Bitmap.createScaledBitmap(b, texWidth, texHeight, true);
                b.recycle();
                b = scaled;
            }
            
            return b;
        }
        
        /**
         * Brute force algorithm for determining tightest power of two.
         */
        protected final int closestPowerOfTwo(int size, int max) {
            // Candidates are 1, 2, 4 and so on up to the largest power of two not above max;
            // switching needs a strictly smaller distance, so on a tie the smaller power wins.
            // Example: size 768 with max 1024 sits 256 from both 512 and 1024 and returns 512. A
            // size of 0 or below, or a max below 1, returns 0.
            int closest = 0;
            
            int powerOfTwo = 1;
            while (powerOfTwo <= max) {
                int newDiff = size - powerOfTwo;
                int oldDiff = size - closest;
                if (Math.abs(newDiff) < Math.abs(oldDiff)) {
                    closest = powerOfTwo;
                }
                powerOfTwo *= 2;
            }
            
            return closest;
        }
    }
    
    
    /**
     * 
     * @param name The name you want to give this largeimage.  If you are pulling from 
     * a cache only, the name must match the one used when the cache was created, even 
     * for Uris.
     */
    public LargeImage(String name) {
        // The name is stored before the cache lookups because every config name is built from it.
        // A failed cache read and a failed resource or asset read each leave a zero size and a 1
        // by 1 grid, which a data source setter can then replace.
        this.name = name;
        
        // GINGERBREAD_MR1 is API level 10, the level that added BitmapRegionDecoder, which every
        // data source here uses.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
            throw new RuntimeException("LargeImage requires SDK 10 or better!");
        }
        
        //If we don't load from cache, we'll try to load from a resource or asset.
        if (!loadFromCache())
            loadFromPath();
    }
    
    /**
     * Get the name that was used for creation of this LargeImage.  This name is used
     * in the file names of the cache of the compressed and divided images.
     * @return The name of the image cache.
     */
    public String getName() {
        return name;
    }
    
    /**
     * For a PathAccess source this is the EXIF-oriented width, the coordinate space cacheImage
     * splits into regions.
     */
    public int getWidth() {
        return width;
    }
    
    public int getHeight() {
        return height;
    }
    
    /**
     * Count of regions down the height; bind, getTextureInfo and load take row indexes from 0 to
     * this count minus one.
     */
    public int getImageRowDimension() {
        return imageRowDimension;
    }
    
    public int getImageColumnDimension() {
        return imageColumnDimension;
    }
    
    /**
     * Gets the maximum texture size dimension for large images
     * @return The maximum texture dimension
     */
    protected int getMaxTextureDimension() {
        return MAX_TEXTURE_DIMENSION;
    }
    
    /**
     * Takes effect at the next data source setter, capping a grid that would otherwise grow past
     * the given counts.
     */
    public void setMaxDimensions(int rows, int columns) {
    	maxRows = rows;
    	maxColumns = columns;
    }
    
    /**
     * Positive values replace automatic division for that axis at the next data source setter,
     * even when the resulting regions exceed the texture cap, in which case region decoding
     * samples them down.
     */
    public void setFixedDimensions(int rows, int columns) {
    	fixedRows = rows;
    	fixedColumns = columns;
    }

    /**
     * Attempts to use a Uri from a Content Resolver
     * source.
     * @param context The context to retrieve the content from
     * @param uri The Content Uri of the image you want to load
     */
    public void setContentDataSource(Context context, Uri uri) {
        // Each setter replaces the current source and at once recomputes width, height and the
        // grid from it, overwriting any sizes read from a config.
        initDataSource(new ContentAccess(context, uri));
    }
    
    /**
     * Attempts to use a Uri source.
     * @param uri The Uri of the image to load
     */
    public void setUriDataSource(Uri uri) {
        initDataSource(new UriAccess(uri));
    }
    
    /**
     * Attempts to use a path on the device to load the 
     * original source image (used to generate the large
     * image).  This is usually only needed if you want
     * to create compressed large images at runtime.
     * @param path The path to the original source image
     */
    public void setPathDataSource(String path) {
        initDataSource(new PathAccess(path));
    }
    
    /**
     * Loads and binds the texture of one region.
     * 
     * @param textureManager The textureManager to use for lookups
     */
    public void bind(TextureManager textureManager, int leftDivision, int topDivision) {
        // The first index is checked against the row count and used as the row, the second against
        // the column count as the column; an index outside the grid returns without binding.
        if (leftDivision < 0 || leftDivision > (getImageRowDimension() - 1))
            return;
        
        if (topDivision < 0 || topDivision > (getImageColumnDimension() - 1))
            return;
        
        // load returns at once for a cell already marked loaded, so repeated binds do not reread
        // the region file.
        load(textureManager, leftDivision, topDivision);
        
        
        TextureManager.TextureInfo info = null;
        // The key has to be the same string load used when handing the loader to the
        // TextureManager, so it is built from the same version-dependent pattern.
        if (version == 1)
            info = textureManager.getTextureInfo(String.format(Locale.US, IMAGE_FILE_FORMAT, name, leftDivision, topDivision));
        else
            info = textureManager.getTextureInfo(String.format(Locale.US, IMAGE_FILE_V2_FORMAT, name, leftDivision, topDivision));
        
        GL20.gl.glBindTexture(info.glType, info.glID);
    }
    
    /**
     * Same bounds rules as bind, but an out-of-range index gives null; an in-range cell is loaded
     * first, so no prior load call is needed.
     */
    public TextureManager.TextureInfo getTextureInfo(TextureManager textureManager, int leftDivision, int topDivision) {
        if (leftDivision < 0 || leftDivision > (getImageRowDimension() - 1))
            return null;
        
        if (topDivision < 0 || topDivision > (getImageColumnDimension() - 1))
            return null;
        
        load(textureManager, leftDivision, topDivision);
        
        
        TextureManager.TextureInfo info = null;
        if (version == 1)
            info = textureManager.getTextureInfo(String.format(Locale.US, IMAGE_FILE_FORMAT, name, leftDivision, topDivision));
        else
            info = textureManager.getTextureInfo(String.format(Locale.US, IMAGE_FILE_V2_FORMAT, name, leftDivision, topDivision));
        
        return info;
    }
    
    /**
     * Cache the large image from the data source.
     */
    public void cacheImage() {
        // Drops the success flag returned by the listener version.
        cacheImage(null);
    }
    
    /**
     * Cache the large image from the data source, reporting progress
     * to the listener.
     */
    public boolean cacheImage(OnCacheProgressUpdatedListener listener) {
        boolean success = false;
        if (listener != null)
            listener.onCacheProgressUpdated(0.0f);
        
        // Without a source there is nothing to decode; the listener still sees 0.0 and then 1.0.
        if (dataAccess == null) {
            if (listener != null)
                listener.onCacheProgressUpdated(1.0f);
            return success;
        }
        
        // One share per region plus one for the config file. Example: a 2 by 2 grid gives 5
        // shares, so the region at row 1, column 1 (index 3) spans 0.6 to 0.8, and the config
        // write ends at 1.0.
        float totalFiles = 1 + (imageColumnDimension * imageRowDimension);
        
        boolean failed = false;
        int logicalLeft = 0;
        
        // A fresh sizing table for this run; saveRegion fills one cell per region, and the config
        // loop below reads every cell, so the config is written only when no region failed.
        imageDimensions = new int[imageColumnDimension][imageRowDimension][4];
        for (int x = 0; x < imageColumnDimension; x++) {
            
            int logicalTop = 0;
            // Columns share the width evenly, rounded up, and the last one takes what is left.
            // Example: width 2500 over 3 columns gives 834, 834 and then 2500 - 1668 = 832.
            int leftWidth = (int)Math.ceil((float)width / (float)(imageColumnDimension));
                            
            for (int y = 0; y < imageRowDimension; y++) {
                
                // Rows split the height the same way, with logicalTop restarting at 0 for each
                // column.
                int leftHeight = (int)Math.ceil((float)height / (float)(imageRowDimension));
                
                leftWidth = (leftWidth <= (width - logicalLeft) ? leftWidth
                        : (width - logicalLeft));

                leftHeight = (leftHeight <= (height - logicalTop) ? leftHeight
                        : (height - logicalTop));
                
                // saveRegion takes the row first; the overall fraction counts regions column by
                // column with rows fastest, matching this loop order.
                success = saveRegion(y, x, leftWidth, leftHeight, logicalLeft, logicalTop, 
                        listener, (float)(y + x * imageRowDimension) / totalFiles, 1.0f / totalFiles);
                logicalTop += leftHeight;
                // A failed region stops both loops after its progress update, so later regions are
                // not attempted and the config stays unwritten, while region files already written
                // remain.
                failed = !success;
                
                if (listener != null) {
                    listener.onCacheProgressUpdated((float)(y + x * imageRowDimension + 1) / totalFiles);
                }
                
                if (failed)
                    break;
            }
            
            // Advances by the width actually used, so the next column starts where this one ended.
            logicalLeft += leftWidth;
            
            if (failed)
                break;
        }
        
        if (!failed) {
            //Save sizing info
            FileOutputStream fos = null;
            DataOutputStream dos = null;
            
            try {
                // The layout follows the version field, so a cache first read as version 1 is
                // written again in version 1 layout, together with its per-region sizing files
                // from saveRegion.
                if (version == 1)
                    fos = AppContext.getContext().openFileOutput(String.format(Locale.US, CONFIG_FILE_FORMAT, name), Context.MODE_PRIVATE);
                else
                    fos = AppContext.getContext().openFileOutput(String.format(Locale.US, CONFIG_FILE_V2_FORMAT, name), Context.MODE_PRIVATE);
                
                dos = new DataOutputStream(fos);
                if (version == 1) {
                    dos.writeInt(width);
                    dos.writeInt(height);
                    dos.writeInt(imageRowDimension);
                    dos.writeInt(imageColumnDimension);
                } else {
                    // Layout: version, width, height, rows, columns, then four ints per region
                    // with rows outer and columns inner, the order loadFromStream reads back. A 2
                    // by 2 grid takes 5 + 16 = 21 ints, 84 bytes.
                    dos.writeInt(version);
                    dos.writeInt(width);
                    dos.writeInt(height);
                    dos.writeInt(imageRowDimension);
                    dos.writeInt(imageColumnDimension);
                    for (int y = 0; y < imageRowDimension; y++) {
                        for (int x = 0; x < imageColumnDimension; x++) {
                            dos.writeInt(imageDimensions[x][y][0]);
                            dos.writeInt(imageDimensions[x][y][1]);
                            dos.writeInt(imageDimensions[x][y][2]);
                            dos.writeInt(imageDimensions[x][y][3]);
                        }
                    }
                }
                success = true;
                
            } catch (Exception ex) {
                success = false;
            } finally {
                // Closing the DataOutputStream also closes the file stream beneath it, so only one
                // of the two is closed.
                if (dos == null) {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception ey) {
                            // Ignore
                        }
                    }
                } else {
                    try {
                        dos.close();
                    } catch (Exception ey) {
                        // Ignore
                    }
                }
            }
        }
        
        if (listener != null)
            listener.onCacheProgressUpdated(1.0f);
        
        return success;
    }
    
    public void load(TextureManager textureManager) {
        load(textureManager, false);
    }
    
    /**
     * Visits rows in the outer loop and columns inside, passing the row first; useClamp is handed
     * to the TextureManager with each cell.
     */
    public void load(TextureManager textureManager, boolean useClamp) {
        for (int y = 0; y < imageRowDimension; y++) {
            for (int x = 0; x < imageColumnDimension; x++) {
                load(textureManager, y, x, useClamp);
            }
        }
    }
    
    public void load(TextureManager textureManager, int row, int col) {
        load(textureManager, row, col, false);
    }
    
    /**
     * The cell loader is built before its first texture load and, when the version is not 1, reads
     * its original region size from imageDimensions, so that table must already hold the cell,
     * from a config or from cacheImage. The loaded flag is set once the TextureManager call
     * returns, without checking a result.
     */
    public void load(TextureManager textureManager, int row, int col, boolean useClamp) {
        if (infos == null || infos[col][row] == null) {
            if (infos == null) {
                infos = new LargeImagePartInfo[imageColumnDimension][imageRowDimension];
            }
            
            infos[col][row] = new LargeImagePartInfo();
            
            infos[col][row].textureLoader = new TextureLoaderLargeImage(name, row, col);
        }
        
        if (!infos[col][row].loaded) {
        
            if (version == 1)
                textureManager.loadTextureFromTextureLoader(String.format(Locale.US, IMAGE_FILE_FORMAT, name, row, col), false, useClamp, infos[col][row].textureLoader);
            else
                textureManager.loadTextureFromTextureLoader(String.format(Locale.US, IMAGE_FILE_V2_FORMAT, name, row, col), false, useClamp, infos[col][row].textureLoader);
            
            infos[col][row].loaded = true;
        }
    }
    
    /**
     * Unloads every cell name from the TextureManager, loaded or not, and clears the loaded flags
     * while keeping the loaders, so a later load hands the same loader back to the manager.
     */
    public void unload(TextureManager textureManager) {
        for (int y = 0; y < imageRowDimension; y++) {
            for (int x = 0; x < imageColumnDimension; x++) {
                if (version == 1)
                    textureManager.unload(String.format(Locale.US, IMAGE_FILE_FORMAT, name, y, x));
                else
                    textureManager.unload(String.format(Locale.US, IMAGE_FILE_V2_FORMAT, name, y, x));
                
                if (infos != null && infos[x][y] != null) {
                    infos[x][y].loaded = false;
                }
            }
        }
    }
    
    /**
     * Removes the config for the current version and then each region file over the current grid;
     * the in-memory size, grid and sizing table are left as they are.
     */
    public void deleteCache() {
        if (version == 1)
            AppContext.getContext().deleteFile(String.format(Locale.US, CONFIG_FILE_FORMAT, name));
        else
            AppContext.getContext().deleteFile(String.format(Locale.US, CONFIG_FILE_V2_FORMAT, name));
        
        int x, y;
        for (y = 0; y < imageRowDimension; y++) {
            for (x = 0; x < imageColumnDimension; x++) {
                // deleteCachedImage takes the row first, the same order saveRegion used to name
                // the files.
                deleteCachedImage(y, x);
            }
        }
    }
    
    /**
     * A null source is stored and nothing else changes. Otherwise the size and grid are
     * overwritten from the new source, and a failed measurement leaves a zero size and a 1 by 1
     * grid.
     */
    protected final void initDataSource(DataAccess dataAccess) {
        this.dataAccess = dataAccess;
        if (this.dataAccess != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (this.dataAccess.getDimensions(options)) {
                width = options.outWidth;
                height = options.outHeight;
                
                //Automatically scale up our division size.
                if (fixedRows <= 0) {
	                imageRowDimension = 1;
	                // Rows grow until the height over the count, in integer division, fits the
	                // cap. Example: height 2500 gives 2500, 1250, then 833, so 3 rows; with
	                // maxRows 2 the count reaches 3, goes past the cap, is stepped back to 2 and
	                // the loop stops, leaving 1250-pixel rows for the sampler to halve.
	                while ((height / imageRowDimension) > getMaxTextureDimension()) {
	                    imageRowDimension++;
	                    if (maxRows > 0 && imageRowDimension > maxRows) {
	                    	imageRowDimension--;
	                    	break;
	                    }
	                }
                } else {
                	imageRowDimension = fixedRows;
                }
                
                if (fixedColumns <= 0) {
	                imageColumnDimension = 1;
	                // Columns follow the same rule against the width and maxColumns.
	                while ((width / imageColumnDimension) > getMaxTextureDimension()) {
	                    imageColumnDimension++;
	                    if (maxColumns > 0 && imageColumnDimension > maxColumns) {
	                    	imageColumnDimension--;
	                    	break;
	                    }
	                }
                } else {
                	imageColumnDimension = fixedColumns;
                }
                
            } else {
                width = 0;
                height = 0;
                imageRowDimension = 1;
                imageColumnDimension = 1;
            }
        }
    }
    
    /**
     * leftDivision is used as the row and topDivision as the column in the file names. Version 1
     * also removes the region's separate sizing file.
     */
    protected void deleteCachedImage(int leftDivision, int topDivision) {
        if (version == 1) {
            AppContext.getContext().deleteFile(String.format(Locale.US, IMAGE_CONFIG_FILE_FORMAT, name, leftDivision, topDivision));
            AppContext.getContext().deleteFile(String.format(Locale.US, IMAGE_FILE_FORMAT, name, leftDivision, topDivision));
        } else {
            AppContext.getContext().deleteFile(String.format(Locale.US, IMAGE_FILE_V2_FORMAT, name, leftDivision, topDivision));
        }
    }
    
    private boolean loadFromCache() {
        boolean success = true;
        FileInputStream fis = null;
        DataInputStream dis = null;
        
        try {
            
            // The newer config name is tried first; only when it is missing is the version 1 name
            // opened, and version becomes 1 only after that open succeeds. When both are missing,
            // the second FileNotFoundException reaches the outer catch.
            version = 2;
            try {
                fis = AppContext.getContext().openFileInput(String.format(Locale.US, CONFIG_FILE_V2_FORMAT, name));
            } catch (FileNotFoundException ex) {
                fis = AppContext.getContext().openFileInput(String.format(Locale.US, CONFIG_FILE_FORMAT, name));
                version = 1;
            }
            dis = new DataInputStream(fis);
            // Version 1 configs hold only the size and grid; per-region sizes live in separate
            // files read by the loader, so imageDimensions is not filled here.
            if (version == 1) {
                width = dis.readInt();
                height = dis.readInt();
                imageRowDimension = dis.readInt();
                imageColumnDimension = dis.readInt();
            } else {
                // The newer config stores its own version int, which loadFromStream puts into the
                // version field.
                loadFromStream(dis);
            }
        } catch (Exception ex) {
            // Any failure, a truncated file included, resets to version 2, a zero size, a 1 by 1
            // grid and a matching 1 by 1 sizing table, overwriting fields a partial read may have
            // set, and the constructor then moves on to loadFromPath.
            version = 2;
            width = 0;
            height = 0;
            imageRowDimension = 1;
            imageColumnDimension = 1;
            imageDimensions = new int[imageColumnDimension][imageRowDimension][4];

            success = false;
        } finally {
            if (dis == null) {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception ey) {
                        // Ignore
                    }
                }
            } else {
                try {
                    dis.close();
                } catch (Exception ey) {
                    // Ignore
                }
            }
        }
        return success;
    }
    
    private boolean loadFromPath() {
        boolean success = true;
        InputStream is = null;
        DataInputStream dis = null;
        
        // A raw resource under the newer config name is tried first, then an asset with a .cfg
        // suffix. Both are read with the newer layout, so they must begin with the version int. If
        // the asset lookup also yields null, the first readInt fails and the catch resets the
        // defaults.
        try {
            //try to find as a resource or asset
            try {
                is = AppContext.openResourceRaw(String.format(Locale.US, CONFIG_FILE_V2_FORMAT, name));
            } catch (Exception e) {
                //Do nothing, we'll try asset next.
            }
            if (is == null) {
                //Try to find as an asset.
                is = AppContext.openAsset(String.format(Locale.US, "%s_largeimage.cfg", name));
            }
            
            dis = new DataInputStream(is);
            loadFromStream(dis);
            
        } catch (Exception ex) {
            version = 2;
            width = 0;
            height = 0;
            imageRowDimension = 1;
            imageColumnDimension = 1;
            imageDimensions = new int[imageColumnDimension][imageRowDimension][4];

            success = false;
        } finally {
            if (dis == null) {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ey) {
                        // Ignore
                    }
                }
            } else {
                try {
                    dis.close();
                } catch (Exception ey) {
                    // Ignore
                }
            }
        }
        return success;
    }
    
    private void loadFromStream(DataInputStream dis) throws IOException {
        // Reads the layout cacheImage writes for versions other than 1: five header ints, then
        // four ints per region with rows outer and columns inner, stored at [column][row]. A
        // stream that ends early throws EOFException, which both callers turn into a reset.
        version = dis.readInt();
        width = dis.readInt();
        height = dis.readInt();
        imageRowDimension = dis.readInt();
        imageColumnDimension = dis.readInt();
        
        // Local image dimension array
        imageDimensions = new int[imageColumnDimension][imageRowDimension][4];

        for (int y = 0; y < imageRowDimension; y++) {
            for (int x = 0; x < imageColumnDimension; x++) {
                imageDimensions[x][y][0] = dis.readInt();
                imageDimensions[x][y][1] = dis.readInt();
                imageDimensions[x][y][2] = dis.readInt();
                imageDimensions[x][y][3] = dis.readInt();
            }
        }
    }
    
    /*
     * Decodes one region as a power-of-two bitmap, compresses it to ETC1
     * and writes it to the cache.
     */
    private boolean saveRegion(int regionRow,  int regionColumn, int leftDecodedWidth, int leftDecodedHeight, int left, int top, OnCacheProgressUpdatedListener listener, float overallPercent, float customScalar) {
        boolean success = false;
        int compressedWidth = 0;
        int compressedHeight = 0;
        
        FileOutputStream fos = null;
        DataOutputStream dos = null;
        
        Bitmap b = null;
        try {
            // The decode step gets a quarter of this region's progress share; this method then
            // reports at 0.25, from 0.25 to 0.5 while reading pixels, at 0.5 and at 0.75 of the
            // share, and cacheImage reports the end.
            b = dataAccess.getPowerOfTwoBitmapForRegion(leftDecodedWidth, leftDecodedHeight, left, top, listener, overallPercent, customScalar * 0.25f);
            if (listener != null)
                listener.onCacheProgressUpdated(overallPercent + 0.25f * customScalar);
            
            // A null region is a failure; a collection is requested before returning, as on the
            // path through the end of the method.
            if (b == null) {
                System.gc();
                return false;
            }
            
            int texWidth = b.getWidth();
            int texHeight = b.getHeight();
            
            Bitmap.Config config = b.getConfig();
            
            int pixelSize = 0;

            // Configs mapped to 2 bytes per pixel are rejected by the exception below, which the
            // outer catch turns into a failed region; all others, RGB_565 included, are packed as
            // 3 bytes of RGB.
            switch (config) {
            case ALPHA_8:
            case ARGB_4444:
                pixelSize = 2;
                break;

            case RGB_565:
            default:
                pixelSize = 3;
                break;
            }
            
            if (pixelSize == 2) {
                throw new RuntimeException("Unsupported bitmap config ["
                        + config.toString() + "]");
            }
            
            
            // One direct buffer of width x height x 3 bytes in native order. Example: a 1024x1024
            // region needs 3,145,728 bytes.
            ByteBuffer tempBitmap = ByteBuffer.allocateDirect(texWidth * texHeight * pixelSize);
            tempBitmap.order(ByteOrder.nativeOrder());
            tempBitmap.position(0);
            
            // Progress is posted every quarter of the rows. The rowsPerQuarter != 0 check avoids a
            // modulo by zero for textures under 4 rows tall.
            int rowsPerQuarter = texHeight / 4;
            
            for (int y = 0; y < texHeight; y++) {
                
                // scan through every single pixel
                for (int x = 0; x < texWidth; x++) {
                    
                    // Get the color at the x/y point
                    int color = b.getPixel(x, y);
                    
                    // getPixel returns packed ARGB, so the shifts take red, green and blue in that
                    // order and the alpha byte is dropped, as ETC1 has no alpha channel.
                    tempBitmap.put((byte) ((color >> 16) & 0x00FF));
                    tempBitmap.put((byte) ((color >> 8) & 0x00FF));
                    tempBitmap.put((byte) (color & 0x00FF));
                }
                
                // Example: with 1024 rows, rowsPerQuarter is 256 and updates fire at rows 256, 512
                // and 768, each adding y over height of a quarter share.
                if (y != 0 && rowsPerQuarter != 0) {
                    if ((y % rowsPerQuarter) == 0) {
                        if (listener != null)
                            listener.onCacheProgressUpdated(overallPercent + 0.25f * customScalar + 0.25f * customScalar * ((float)y / (float)texHeight));
                    }
                }
            }
            
            if (listener != null)
                listener.onCacheProgressUpdated(overallPercent + 0.5f * customScalar);
            
            // The position is reset after filling so compression reads from the first byte; the
            // stride is one row of packed RGB, 3 x width bytes.
            tempBitmap.position(0);
            ETC1Util.ETC1Texture texture = ETC1Util.compressTexture(tempBitmap, texWidth, texHeight, pixelSize, pixelSize * texWidth);

            // The bitmap is released once compressed, leaving only the ETC1 data for the write.
            b.recycle();
            b = null;
            
            if (listener != null)
                listener.onCacheProgressUpdated(overallPercent + 0.75f * customScalar);
            
            //Save off compressed/padded texture
            compressedWidth = texWidth;
            compressedHeight = texHeight;
            
            //Save the original sizing info for the front-end (since
            //we may have stretched the decoded region)
            imageDimensions[regionColumn][regionRow][0] = compressedWidth;
            imageDimensions[regionColumn][regionRow][1] = compressedHeight;
            imageDimensions[regionColumn][regionRow][2] = leftDecodedWidth;
            imageDimensions[regionColumn][regionRow][3] = leftDecodedHeight;
            
            try {
                // The sizing stream is closed and both references cleared before the image file is
                // opened, so the finally block then closes only the image stream.
                if (version == 1) {
                    //Save sizing info
                    fos = AppContext.getContext().openFileOutput(String.format(Locale.US, IMAGE_CONFIG_FILE_FORMAT, name, regionRow, regionColumn), Context.MODE_PRIVATE);
                    dos = new DataOutputStream(fos);
                    dos.writeInt(compressedWidth);
                    dos.writeInt(compressedHeight);
                    dos.writeInt(leftDecodedWidth);
                    dos.writeInt(leftDecodedHeight);
                    
                    dos.close();
                    fos = null;
                    dos = null;
                    
                    fos = AppContext.getContext().openFileOutput(String.format(Locale.US, IMAGE_FILE_FORMAT, name, regionRow, regionColumn), Context.MODE_PRIVATE);
                } else {
                    fos = AppContext.getContext().openFileOutput(String.format(Locale.US, IMAGE_FILE_V2_FORMAT, name, regionRow, regionColumn), Context.MODE_PRIVATE);
                }
                // ETC1Util.writeTexture writes the compressed data with its PKM header to the file
                // stream; any write error leaves success false and is printed.
                ETC1Util.writeTexture(texture, fos);
                
                success = true;
            } catch (Exception ex) {
                ex.printStackTrace();
                success = false;
            } finally {
                if (dos == null) {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception ey) {
                            // Ignore
                        }
                    }
                } else {
                    try {
                        dos.close();
                    } catch (Exception ey) {
                        // Ignore
                    }
                }
            }
            
        } catch (Exception ex) {
            ex.printStackTrace();
            success = false;
        }
        
        System.gc();
        return success;
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    // Little custom loader for etc1 textures                                     //
    ////////////////////////////////////////////////////////////////////////////////
    private class TextureLoaderLargeImage extends TextureLoaderKTX {
        
        private final String name;
        private final int row;
        private final int col;
        
        public TextureLoaderLargeImage(String name, int row, int col) {
            // For versions other than 1 the superclass gets the original region width and height
            // from the sizing table, read at construction; version 1 passes -1 for both and reads
            // sizes from the region's own sizing file at load time.
            super(LargeImage.this.version != 1 ? LargeImage.this.imageDimensions[col][row][2] : -1,
                    LargeImage.this.version != 1 ? LargeImage.this.imageDimensions[col][row][3] : -1);
            
            this.name = name;
            this.row = row;
            this.col = col;
        }

        @Override
        public TextureManager.TextureInfo load(String path, int textureType, boolean usingMipmaps) {
            TextureManager.TextureInfo data = null;
            FileInputStream fis = null;

            DataInputStream dis = null;
            // close_dis is true only while the version 1 sizing stream is open; once that is
            // closed, fis is reused for the image stream, which the finally block then closes
            // directly.
            boolean close_dis = false;
            
            try {
                
                // Version 1 reads four ints, compressed width and height and then the original
                // region size, in the order saveRegion wrote them.
                if (LargeImage.this.version == 1) {
                    fis = AppContext.getContext().openFileInput(String.format(Locale.US, IMAGE_CONFIG_FILE_FORMAT, name, row, col));
                    dis = new DataInputStream(fis);
                    close_dis = true;
                    
                    int width = dis.readInt();
                    int height = dis.readInt();
                    int logical_width = dis.readInt();
                    int logical_height = dis.readInt();

                    dis.close();
                    dis = null;
                    close_dis = false;

                    fis = AppContext.getContext().openFileInput(String.format(Locale.US, IMAGE_FILE_FORMAT, name, row, col));
                    
                    ETC1Util.ETC1Texture texture = ETC1Util.createTexture(fis);
                    // GL_RGB and GL_UNSIGNED_BYTE are the format ETC1Util decodes to when the
                    // device lacks ETC1 support; only mip level 0 is uploaded, into the texture
                    // currently bound to the target passed in.
                    ETC1Util.loadTexture(textureType, 0, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, texture);
                    
                    int err = 0;
                    // glGetError is checked right after the upload, so a GL error leaves data null
                    // and only logs the error code with the cell.
                    if ((err = GL20.gl.glGetError()) != GLES20.GL_NO_ERROR) {
                        SysLog.writeD("Error loading large image etc1 texture 0x%x (%d, %d)", err, row, col);
                        data = null;
                    } else {
                        data = new TextureManager.TextureInfo(0, textureType, width, height, logical_width, logical_height, false);
                    }
                    
                } else {
                    // For the newer version, any failure reading or uploading the ETC1 file falls
                    // back to the superclass KTX loader, using the same file name as its path.
                    try {
                        fis = AppContext.getContext().openFileInput(String.format(Locale.US, IMAGE_FILE_V2_FORMAT, name, row, col));
                        
                        ETC1Util.ETC1Texture texture = ETC1Util.createTexture(fis);
                        ETC1Util.loadTexture(textureType, 0, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, texture);
                        
                        int err = 0;
                        if ((err = GL20.gl.glGetError()) != GLES20.GL_NO_ERROR) {
                            SysLog.writeD("Error loading large image etc1 texture 0x%x (%d, %d)", err, row, col);
                            data = null;
                        } else {
                            // The info carries the texture's stored power-of-two size together
                            // with the inherited originalWidth and originalHeight.
                            data = new TextureManager.TextureInfo(0, textureType, texture.getWidth(), texture.getHeight(), originalWidth, originalHeight, false);
                        }
                        
                    } catch (Exception ex) {
                        //try the KTX load.
                        data = super.load(String.format(Locale.US, IMAGE_FILE_V2_FORMAT, name, row, col), textureType, usingMipmaps);
                    }
                }
            } catch (Exception ex) {
                data = null;
            } finally {
                if (close_dis) {
                    if (dis == null) {
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        try {
                            dis.close();
                        } catch (Exception e) {
                        }
                    }
                } else {
                    if (fis != null)
                        try {
                            fis.close();
                        } catch (Exception e) {
                            // do nothing
                        }
                }
            }
            
            return data;
        }
    }
}
