/*
 * GLSurfaceView that owns an OpenGLRender and draws only on demand: frames come only from
 * DrawFrame or setClearFlag, which request a render. Device id and channel calls are forwarded to
 * the renderer. mHandler, set through SetHandler, receives the renderer's snapshot message.
 */
package com.dorlarel.android.vanguard.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.dorlarel.android.ap.mobilefocuspluses.ui.MultiView;

public class OpenGLSurfaceView extends GLSurfaceView implements SurfaceHolder.Callback{
    
    private final static String TAG = OpenGLSurfaceView.class.getSimpleName(); 
   
    public Handler mHandler;
    public OpenGLRender mRenderer;
    public Bitmap snapshotBitmap;
    
    public MultiView multiView = null;
    
    public OpenGLSurfaceView(Context context){
    	super(context);
    	init();
    }
    
    public OpenGLSurfaceView(Context context, AttributeSet attrs){
    	super(context, attrs);
    	init();
    }
    
    public void init(){
    	
    	// The ES 2.0 version must be set before setRenderer, and the render mode can only be set
    	// after it.
    	setEGLContextClientVersion(2);
        mRenderer = new OpenGLRender();
        setRenderer(mRenderer);
        mRenderer.setView(this);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }
 
    public void SetHandler(Handler _handler){
    	mHandler = _handler;
    }
    
    public void setRenderDevice(int dvrId ,int channel){
    	mRenderer.setRenderDevice(dvrId ,channel);
    }
    
    public int getRenderDeviceId(){
    	return mRenderer.getDeviceId();
    }
    
    public int getRenderDeviceChannel(){
    	return mRenderer.getDeviceChannel();
    }
    
    public void DrawFrame(){
    	requestRender();
    }
    
    public void setClearFlag(boolean isClear){
    	// The flag is read on the GL thread in the frame requested next.
    	mRenderer.clearScreen = isClear;
    	DrawFrame();
    }

}
