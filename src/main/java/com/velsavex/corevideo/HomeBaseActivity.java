/*
 * Sends each home-screen button to a feature screen by building an Intent for an activity class
 * that getActivityClass resolves from a numeric code. Most video features open a selector screen
 * and pass the feature activity as the "ACTION_FORWARD_ACTIVITY" extra, so the selector hands the
 * chosen media onward. Button ids that match none of the branches go to the photo home base
 * superclass. Camera recording on older platforms uses the system capture intent, and
 * cameraOutPath carries the chosen output file from goCamera to onActivityResult, which then opens
 * the clip list with the recorded path.
 */
package com.velsavex.corevideo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.velsavex.corephoto.support.AssetUtils;
import com.velsavex.corephoto.support.FileNameUtil;
import com.velsavex.corevideo.storage.VideoHelper;

import java.io.File;

@SuppressLint("NewApi")
public class HomeBaseActivity extends com.velsavex.corephoto.HomeBaseActivity
{
    /**
     * Request code used only by the system capture intent in goCamera and matched in
     * onActivityResult; the other launches here that expect a result use request code 1, so their
     * results go to the superclass.
     */
    protected static final int CAMERA_VIDEO_REQUEST = 201;

    /**
     * Codes passed to getActivityClass to resolve the activity that performs each video feature;
     * most of them are only used as the forward target of a selector.
     */
    protected static final int VIDEO_MODE_DEFAULT = 1001;
    protected static final int VIDEO_MODE_SQUARE = 1002;
    protected static final int VIDEO_MODE_VIV = 1003;
    protected static final int VIDEO_MODE_CAMERA = 1004;
    protected static final int VIDEO_MODE_SLIDESHOW = 1005;
    protected static final int VIDEO_MODE_COLLAGE = 1006;
    protected static final int VIDEO_MODE_REVERSE = 1007;
    protected static final int VIDEO_MODE_SPEED = 1008;
    protected static final int VIDEO_MODE_COMPRESS = 1009;
    protected static final int VIDEO_MODE_VIDEO2AUDIO = 1010;

    /**
     * Codes for the clip list, the template screen and the two selector screens, which are
     * launched directly rather than forwarded to.
     */
    protected static final int MODE_VIDEO_LIST = 2001;
    protected static final int MODE_VIDEO_TEMPLATE = 2002;
    protected static final int MODE_MULTI_VIDEO_SELECTOR = 3001;
    protected static final int MODE_MULTI_PHOTO_VIDEO_SELECTOR = 3002;

    /**
     * The file the system camera app is asked to record into.
     */
    private String cameraOutPath;

    private void goCamera()
    {
        // On API 18 and later, recording goes to the screen for code 302 with the camera activity
        // in the "SplashScreen" extra, started with request code 1, so its result is handled by
        // the superclass rather than the camera branch below.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 )
        {
            Class pickerActivity = getActivityClass( 302 );
            Class modeActivity = getActivityClass( VIDEO_MODE_CAMERA );
            Intent intent = new Intent( this, pickerActivity );
            intent.putExtra( "SplashScreen", modeActivity );
            startActivityForResult( intent, 1 );
        }
        else
        {
            Intent intent = new Intent( MediaStore.ACTION_VIDEO_CAPTURE );
            // The file chosen here is kept, for a camera app that returns no data URI.
            File videoFile = new File( VideoHelper.getCachedInstance().getCacheFile(), FileNameUtil.generateName() + ".mp4" );
            cameraOutPath = videoFile.getAbsolutePath();
            Uri videoUri = Uri.fromFile( videoFile );
            intent.putExtra( MediaStore.EXTRA_OUTPUT, videoUri );
            intent.putExtra( MediaStore.EXTRA_VIDEO_QUALITY, 1 ); // set the
                                                                  // video image
                                                                  // quality to
                                                                  // high
            // start the Video Capture Intent
            startActivityForResult( intent, CAMERA_VIDEO_REQUEST );
        }
    }

    private void goClips()
    {
        Class modeActivity = getActivityClass( MODE_VIDEO_LIST );
        Intent intent = new Intent( this, modeActivity );
        startActivityForResult( intent, 1 );
    }

    private void goCompress()
    {
        // Compress, reverse, speed, picture-in-picture (viv) and video-to-audio all use the same
        // single-pick video selector and differ only in the forwarded activity.
        Intent intent = new Intent( this, getActivityClass( MODE_MULTI_VIDEO_SELECTOR ) );
        intent.setAction( "ACTION_PICK" );
        intent.putExtra( "ACTION_FORWARD_ACTIVITY", getActivityClass( VIDEO_MODE_COMPRESS ) );
        startActivity( intent );
    }

    private void goMixer()
    {
        Class modeActivity = getActivityClass( MODE_VIDEO_TEMPLATE );
        Intent intent = new Intent( this, modeActivity );
        startActivity( intent );
    }

    private void goPhotoEditor()
    {
        // Code 103 is the forward target and code 301 is the photo selector that is launched; this
        // follows the same pick-then-forward pattern as the video features.
        Class modeActivity = getActivityClass( 103 );
        Intent intent = new Intent( this, getActivityClass( 301 ) );
        intent.setAction( "ACTION_PICK" );
        intent.putExtra( "ACTION_FORWARD_ACTIVITY", modeActivity );
        startActivity( intent );
    }

    private void goPickMultiplePhotos()
    {
        Intent intent = new Intent( this, getActivityClass( 301 ) );
        // The collage picker accepts between 1 and 15 photos and uses its own action string
        // instead of a forward activity.
        intent.putExtra( "INTENT_MULTIPLE_PICK_MIN_NUM", 1 );
        intent.putExtra( "INTENT_MULTIPLE_PICK_MAX_NUM", 15 );
        intent.setAction( "ACTION_MULTIPLE_PICK_FOR_COLLAGE" );
        startActivity( intent );

    }

    private void goReverse()
    {
        Intent intent = new Intent( this, getActivityClass( MODE_MULTI_VIDEO_SELECTOR ) );
        intent.setAction( "ACTION_PICK" );
        intent.putExtra( "ACTION_FORWARD_ACTIVITY", getActivityClass( VIDEO_MODE_REVERSE ) );
        startActivity( intent );
    }

    private void goSlideShow()
    {
        Intent intent = new Intent( this, getActivityClass( 301 ) );
        // The slideshow accepts between 1 and 99 items, far more than the collage or square
        // limits.
        intent.putExtra( "INTENT_MULTIPLE_PICK_MAX_NUM", 99 );
        intent.putExtra( "INTENT_MULTIPLE_PICK_MIN_NUM", 1 );
        intent.setAction( "ACTION_MULTIPLE_PICK" );
        intent.putExtra( "ACTION_FORWARD_ACTIVITY", getActivityClass( VIDEO_MODE_SLIDESHOW ) );
        startActivity( intent );
    }

    private void goSpeed()
    {
        Intent intent = new Intent( this, getActivityClass( MODE_MULTI_VIDEO_SELECTOR ) );
        intent.setAction( "ACTION_PICK" );
        intent.putExtra( "ACTION_FORWARD_ACTIVITY", getActivityClass( VIDEO_MODE_SPEED ) );
        startActivity( intent );
    }

    private void goSquare()
    {
        // Square mode uses the mixed photo-and-video selector and accepts between 1 and 10 items
        // before forwarding to the square activity.
        Intent intent = new Intent( this, getActivityClass( MODE_MULTI_PHOTO_VIDEO_SELECTOR ) );
        intent.setAction( "ACTION_MULTIPLE_PICK_FOR_VIDEO" );
        intent.putExtra( "INTENT_MULTIPLE_PICK_MIN_NUM", 1 );
        intent.putExtra( "INTENT_MULTIPLE_PICK_MAX_NUM", 10 );
        intent.putExtra( "ACTION_FORWARD_ACTIVITY", getActivityClass( VIDEO_MODE_SQUARE ) );
        startActivity( intent );

    }

    private void goTemplate()
    {
        Intent intent = new Intent( this, getActivityClass( 303 ) );
        startActivity( intent );
    }

    private void goVideo2Audio()
    {
        Intent intent = new Intent( this, getActivityClass( MODE_MULTI_VIDEO_SELECTOR ) );
        intent.setAction( "ACTION_PICK" );
        intent.putExtra( "ACTION_FORWARD_ACTIVITY", getActivityClass( VIDEO_MODE_VIDEO2AUDIO ) );
        startActivity( intent );
    }

    private void goVideoPlayer( String outpath )
    {
        Class modeActivity = getActivityClass( MODE_VIDEO_LIST );
        Intent intent = new Intent( this, modeActivity );
        // A null path leaves out the extra, so the clip list opens with no particular file, which
        // is what happens when a returned URI cannot be resolved.
        if( outpath != null )
        {
            intent.putExtra( "INTENT_OUT_PATH", outpath );
        }
        startActivity( intent );
    }

    private void goViv()
    {
        Intent intent = new Intent( this, getActivityClass( MODE_MULTI_VIDEO_SELECTOR ) );
        intent.setAction( "ACTION_PICK" );
        intent.putExtra( "ACTION_FORWARD_ACTIVITY", getActivityClass( VIDEO_MODE_VIV ) );
        startActivity( intent );
    }

    @Override
    public void onBtnClick( int btnId )
    {
        // The branches compare button ids one by one, and the first match launches its feature.
        // Unmatched ids fall through to the superclass at the end, so adding a button means adding
        // a branch before the final else.
        if( btnId == R.id.btn_slideshow )
        {
            goSlideShow();
        }
        else if( btnId == R.id.btn_video_square )
        {
            goSquare();
        }
        else if( btnId == R.id.btn_video_reverse )
        {
            goReverse();
        }
        else if( btnId == R.id.btn_video_compress )
        {
            goCompress();
        }
        else if( btnId == R.id.btn_video2audio )
        {
            goVideo2Audio();
        }
        else if( btnId == R.id.btn_home_speed )
        {
            goSpeed();
        }
        else if( btnId == R.id.btn_video_viv )
        {
            goViv();
        }
        else if( btnId == R.id.btn_video_mixer )
        {
            goMixer();
        }
        else if( btnId == R.id.btn_home_camera )
        {
            goCamera();
        }
        else if( btnId == R.id.btn_home_square )
        {
            goPhotoEditor();
        }
        else if( btnId == R.id.btn_home_collage )
        {
            goPickMultiplePhotos();
        }
        else if( btnId == R.id.btn_clips )
        {
            goClips();
        }
        else if( btnId == R.id.btn_home_template )
        {
            goTemplate();
        }
        else
        {
            super.onBtnClick( btnId );
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent intent )
    {
        // Results other than RESULT_OK, including a cancelled recording, are dropped here and
        // never reach the superclass, whatever their request code.
        if( resultCode == RESULT_OK )
        {
            if( requestCode == CAMERA_VIDEO_REQUEST )
            {
                // The returned intent may be null, so the URI defaults to null and the path stored
                // in goCamera is used instead.
                Uri originalUri = null;
                if( intent != null )
                {
                    originalUri = intent.getData();
                }
                String outPath = cameraOutPath;
                if( originalUri != null )
                {
                    outPath = AssetUtils.getPathFromUri( this, originalUri );
                }
                // If the camera returns no URI, the file it was given is opened; if a returned URI
                // cannot be resolved, outPath is null and the clip list opens without it.
                goVideoPlayer( outPath );
            }
            else
            {
                super.onActivityResult( requestCode, resultCode, intent );
            }
        }
    }

    private void scanFolder( String type )
    {

        // Scans the top-level entries of the public directory for the given type, one call to
        // FileNameUtil.scanFile each, without descending into subfolders. It returns silently if
        // the folder does not exist or if listFiles returns null, which happens when the path is
        // not a directory or cannot be read.
        File path = Environment.getExternalStoragePublicDirectory( type );
        if( !path.exists() )
        {
            return;
        }
        File[] files = path.listFiles();
        if( files == null )
        {
            return;
        }
        for( File file : files )
        {
            FileNameUtil.scanFile( this, file.getAbsolutePath() );
        }

    }

}
