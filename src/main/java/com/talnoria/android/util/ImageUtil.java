/*
 * Loads avatar images into ImageViews through the shared Universal Image Loader instance: the
 * current user's saved picture, drawable resources and friend pictures. A friend identifier is
 * first turned into a Facebook Graph picture URL, from an email matched to a stored friend with an
 * fbuid or from an all-digit identifier. Failing that, it is looked up as the email of a device
 * contact with a photo. The selection-aware overload also turns the loaded picture grey when the
 * friend is not selected. Loader calls sit inside try blocks that swallow exceptions, which leaves
 * the view as it was.
 */
package com.talnoria.android.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;

import com.talnoria.android.R;
import com.talnoria.android.core.TalnoRiaApp;
import com.talnoria.android.data.TalnoRiaDataSource;
import com.talnoria.android.data.Friend;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;

public class ImageUtil {

    /**
     * Display settings used only by the selection-aware replaceFriendImage. The default avatar
     * stands in while loading or for an empty URI, and the view is cleared first. Loading waits
     * 1000 ms, results are cached in memory and on disc, and images fade in over 1000 ms.
     */
    static DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showStubImage(R.drawable.default_avpic)
            .showImageForEmptyUri(R.drawable.default_avpic)
            .resetViewBeforeLoading()
            .delayBeforeLoading(1000)
            .cacheInMemory()
            .cacheOnDisc()
            .displayer(new FadeInBitmapDisplayer(1000))
            .build();

    /** Load the user profile picture to view. */
    public static void replaceUserImage(ImageView avpic){
        // The picture is expected as the user's objectId plus .png in the app's files directory;
        // if that file is absent the view is left untouched.
        String fileName = TalnoRiaApp.getInstance().getCurrentUser().getObjectId() + ".png";
        String fileDirPath = TalnoRiaApp.getInstance().getFilesDirPath();
        File imageFile = new File(fileDirPath, fileName);
        if(imageFile.exists()){
            try{
                ImageLoader.getInstance().displayImage( "file:///"+fileDirPath+"/"+fileName, avpic );
            }catch (Exception e) {}
        }
    }

    public static void replaceImage(ImageView avpic, int avpic_id){
        try{
            ImageLoader.getInstance().displayImage( "drawable://"+avpic_id, avpic );
        }catch (Exception e) {}
    }

    public static void replaceFriendImage(ImageView avpic, String friendIdentifier){
        try{
            // An empty identifier does nothing; a null one throws inside the try and is swallowed.
            if(friendIdentifier.length() > 0){
                String url = "";
                // check for email address
                if(android.util.Patterns.EMAIL_ADDRESS.matcher(friendIdentifier).matches()) {
                    // User referenced by email.
                    Friend f = TalnoRiaDataSource.getInstance().getFriendWithEmail(friendIdentifier);
                    // A stored fbuid is skipped when it is null or the literal text null in any
                    // case, so such a friend falls through to the contacts lookup.
                    if(f != null && f.getFbuid() != null && !f.getFbuid().equalsIgnoreCase("null")){
                        url = "https://graph.facebook.com/" + f.getFbuid() + "/picture/";
                    }
                // check for facebook id
                }else if(friendIdentifier.matches("[0-9]+")) { // check if it's a facebook fbuid
                    // User referenced by fbuid
                    url = "https://graph.facebook.com/" + friendIdentifier + "/picture/";
                }

                // Example: identifier 12345 matches only the digits rule and loads the Graph
                // picture for 12345. An email whose friend has no usable fbuid leaves url empty
                // and goes to the contacts branch.
                if(url.length() > 0) {
                    ImageLoader.getInstance().displayImage( url, avpic );
                }else{
                    // The identifier is looked up as a contact email address; no match or no photo
                    // leaves the view unchanged.
                    Uri photo_uri = getPhotoUri(TalnoRiaApp.getInstance().getContentResolver(), friendIdentifier);
                    if(photo_uri != null){
                        // The photo URI's encoded path is re-attached to the contacts authority so
                        // the loader gets a content URI it can open.
                        ImageLoader.getInstance().displayImage("content://com.android.contacts"+photo_uri.getEncodedPath(), avpic);
                    }
                }
            }
        }catch(Exception e){}
    }

    /**
     * Resolves the identifier the same way as the two-argument version, but loads with the shared
     * options and a listener; a selected friend keeps the colour image.
     */
    public static void replaceFriendImage(final ImageView avpic, String friendIdentifier, final boolean selected){
        try{
            if(friendIdentifier.length() > 0){
                String url = "";
                // check for email address
                if(android.util.Patterns.EMAIL_ADDRESS.matcher(friendIdentifier).matches()) {
                    // User referenced by email.
                    Friend f = TalnoRiaDataSource.getInstance().getFriendWithEmail(friendIdentifier);
                    if(f != null && f.getFbuid() != null && !f.getFbuid().equalsIgnoreCase("null")){
                        url = "https://graph.facebook.com/" + f.getFbuid() + "/picture/";
                    }
                // check for facebook id
                }else if(friendIdentifier.matches("[0-9]+")) { // check if it's a facebook fbuid
                    // User referenced by fbuid
                    url = "https://graph.facebook.com/" + friendIdentifier + "/picture/";
                }

                if(url.length() > 0) {
                    ImageLoader.getInstance().displayImage(url, avpic, options, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, android.view.View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, android.view.View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String s, android.view.View view, Bitmap bitmap) {
                            // An unselected friend's picture is swapped for a greyscale copy once
                            // loaded; the loaded bitmap itself is not altered, since the
                            // conversion works on a copy.
                            if (!selected) {
                                avpic.setImageBitmap(convertGreyScaleImage(bitmap));
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {

                        }
                    });
                }else{
                    Uri photo_uri = getPhotoUri(TalnoRiaApp.getInstance().getContentResolver(), friendIdentifier);
                    if(photo_uri != null){
                        ImageLoader.getInstance().displayImage("content://com.android.contacts"+photo_uri.getEncodedPath(), avpic, options, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, android.view.View view) {

                            }

                            @Override
                            public void onLoadingFailed(String s, android.view.View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String s, android.view.View view, Bitmap bitmap) {
                                // Same greyscale step as for Graph pictures, applied to the
                                // contact photo.
                                if (!selected) {
                                    avpic.setImageBitmap(convertGreyScaleImage(bitmap));
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {

                            }
                        });
                    }

                }
            }
        }catch(Exception e){}
    }

    /**
     * Returns a new ARGB_8888 bitmap with zero saturation, and the input bitmap is left unchanged.
     */
    public static Bitmap convertGreyScaleImage(Bitmap originalImage){
        // Create a color matrix with 0 saturation
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter colorFilter= new ColorMatrixColorFilter(colorMatrix);

        // Convert the bitmap to mutable form
        Bitmap greyScaledImage = originalImage.copy(Bitmap.Config.ARGB_8888, true);

        // Create a paint object
        Paint paint = new Paint();
        paint.setColorFilter(colorFilter);

        // Create a canvas to draw on the new image
        Canvas canvas = new Canvas(greyScaledImage);
        // The copy is drawn onto its own canvas through the zero-saturation filter, so each pixel
        // is replaced by its grey value.
        canvas.drawBitmap(greyScaledImage, 0, 0, paint);

        return greyScaledImage;
    }


    /**
     * Returns the photo URI of the first contact email row whose address equals the argument. It
     * returns null when the query gives no cursor or no row, when the photo column is null, or
     * when it throws.
     */
    public static Uri getPhotoUri(ContentResolver cr, String email_address){
        final String[] PROJECTION = new String[] { ContactsContract.CommonDataKinds.Email.PHOTO_URI };
        Cursor cur = null;
        try {
            cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, ContactsContract.CommonDataKinds.Email.DATA1 + "=?", new String[] { email_address }, null);
            if (null == cur) {return null;} else {
                if (cur.moveToFirst()) {
                    return (cur.getString(0) == null) ? null : Uri.parse(cur.getString(0));
                } else { return null; }
            }
        } catch (Exception e) {e.printStackTrace();return null;
        }finally {
            // The cursor is closed on every path, including the early returns inside the try.
            if (null != cur) {cur.close();}
        }
    }
}
