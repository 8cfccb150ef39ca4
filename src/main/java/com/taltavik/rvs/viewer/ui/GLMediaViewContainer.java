/*
 * Hosts a GLMediaView for one camera id and overlays a full-screen button and an optional
 * recording layout on it. The (Context, Long) constructor creates and centers the video view, and
 * init then adds the overlays, binds the camera and wires the callbacks. Link events are passed on
 * to an outside listener. Render-position reports are posted to a Handler, which pins the overlays
 * to the bottom of the drawn picture in portrait and resets them in landscape. stopLink removes
 * every child view.
 */
package com.taltavik.rvs.viewer.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class GLMediaViewContainer extends FrameLayout {
	
	private GLMediaView mGLMediaView;
	
	private static final int DEFAULT_CAMERA_INDEX = 0;
	
	private  Long mCid;
	private  Context mContext;
	
	private GLMediaView.LinkCameraStatusListener mLinkCameraStatusListener;

    private GLMediaView.RenderPostionCallBack mRenderPostionCallBack;
    
    private ImageView full_screen;
    
    private LayoutInflater mInflater;
    
    private Handler mHandler = new Handler();
    
    private RelativeLayout recording_text_image;
    
    private int mRes = -1;
    private int mLayoutRes = -1;
    
    

    /**
     * Leaves mContext, mCid and mGLMediaView unset, while init reads all three, which only the
     * other constructor fills.
     */
    public GLMediaViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	
	
	public  GLMediaViewContainer(Context context,Long cid) {
		super(context);
		mContext = context;
		mCid = cid;
		this.setBackgroundColor(Color.WHITE);
        mGLMediaView = new GLMediaView(context);
        
        this.addView(mGLMediaView);
        // addView has already given the child FrameLayout default params, so changing gravity on
        // the returned object centers it without another setLayoutParams call.
        FrameLayout.LayoutParams params= (LayoutParams) mGLMediaView.getLayoutParams();
        params.gravity = Gravity.CENTER;

	}
	
	/**
	 * Reads mRes and mLayoutRes, so setFullImgRes and setRecordTextRes take effect only when
	 * called before this. The click handler and the link callbacks call mIFullCall and
	 * mLinkCameraStatusListener with no null check, so those have to be set before clicks or link
	 * events happen.
	 */
	public void init(){
		mInflater = LayoutInflater.from(mContext);
		full_screen = new ImageView(mContext);

        full_screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIFullCall.onFullImage();
            }
        });
        if (mRes != -1) {
            full_screen.setImageResource(mRes);
        }
		full_screen.setVisibility(View.GONE);

        addView(full_screen);


		if (mLayoutRes != -1) {
            recording_text_image = (RelativeLayout) mInflater.inflate(mLayoutRes, this, false);
            addView(recording_text_image);
        }

        // Added after the video view, the overlays are raised again so the recording layout ends
        // up above the button and both sit above the picture.
        full_screen.bringToFront();
        if (recording_text_image != null) {
            recording_text_image.bringToFront();
        }
		
		mGLMediaView.bindCid(mCid,DEFAULT_CAMERA_INDEX);
		
		mGLMediaView.setOnLinkCameraStatusListener(new GLMediaView.LinkCameraStatusListener() {
            @Override
            public void startToLink() {
                mLinkCameraStatusListener.startToLink();
            }

            @Override
            public void linkSucces() {
                mLinkCameraStatusListener.linkSucces();
            }

            @Override
            public void linkFailed(AbstractMediaView.LinkCameraError error) {
                mLinkCameraStatusListener.linkFailed(error);
            }
        });
		
		mGLMediaView.setRenderPostionCallBack(new GLMediaView.RenderPostionCallBack() {
			
			@Override
			public void setRenderPos(int left, int top, int right, final int display_h) {
				// The Handler was created on the thread that built this view, so layout changes
				// run there and not on the caller's thread.
				mHandler.post(new Runnable() {
					public void run() {
						// stopLink sets mGLMediaView to null, so a runnable still queued after
						// teardown does nothing.
						if(mGLMediaView !=null){
							if(mContext.getResources().getConfiguration().orientation ==Configuration.ORIENTATION_PORTRAIT){
								FrameLayout.LayoutParams fullParams = (FrameLayout.LayoutParams)full_screen.getLayoutParams();
								fullParams.width = LayoutParams.WRAP_CONTENT;
								fullParams.height= LayoutParams.WRAP_CONTENT;
                                fullParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
								fullParams.rightMargin = 5;

                                // Only display_h is used. With a container height of 800 and
                                // display_h of 600, the margin is (800 - 600) / 2 = 100, which
                                // puts the button on the bottom edge of a vertically centered
                                // picture. A picture as tall as the container or taller gives 0.
                                if (GLMediaViewContainer.this.getHeight() <= display_h) {
                                    fullParams.bottomMargin= 0;
                                } else {
                                    fullParams.bottomMargin = (GLMediaViewContainer.this.getHeight() - display_h) / 2;
                                }

                                if (recording_text_image != null) {
                                    FrameLayout.LayoutParams recordImgParams = (LayoutParams) recording_text_image.getLayoutParams();
                                    if (GLMediaViewContainer.this.getHeight() <= display_h) {
                                        recordImgParams.bottomMargin = 0;
                                    } else {
                                        recordImgParams.bottomMargin = (GLMediaViewContainer.this.getHeight() - display_h) / 2;
                                    }
                                    recording_text_image.setLayoutParams(recordImgParams);
                                }

                                full_screen.bringToFront();

								full_screen.setLayoutParams(fullParams);
								full_screen.setVisibility(View.VISIBLE);

							}
							// In landscape the button is hidden but keeps its space, and the
							// recording layout drops back to the bottom edge.
							if(mGLMediaView !=null && mContext.getResources().getConfiguration().orientation ==Configuration.ORIENTATION_LANDSCAPE){
								if (recording_text_image != null) {
                                    FrameLayout.LayoutParams recordImgParams = (LayoutParams) recording_text_image.getLayoutParams();
                                    recordImgParams.bottomMargin = 0;
                                    recording_text_image.setLayoutParams(recordImgParams);
                                }
								full_screen.setVisibility(View.INVISIBLE);
							}

						}
					}
				});
			}



            @Override
            public void onTapup() {
                // Tap-ups are passed on only when an outside callback is set. Unlike the link
                // events, this one is null-checked.
                if (mRenderPostionCallBack != null) {
                    mRenderPostionCallBack.onTapup();
                }
            }
        });
	}
	
	public void stopLink(){
		if(full_screen !=null){
			full_screen.setVisibility(View.GONE);
		}
		if(mGLMediaView !=null){
			this.removeView(mGLMediaView);
			mGLMediaView=null;
		}
		// Also removes the button and the recording layout, so the container is empty afterwards
		// and getGLMedia returns null.
		this.removeAllViews();
	}
	
	public  GLMediaView getGLMedia(){
		return mGLMediaView;
	}

    /**
     * recording_text_image exists only when a layout resource was set before init.
     */
    public void setRecordImgGone() {
        recording_text_image.setVisibility(GONE);
    }

    public void setRecordImgVis() {
        recording_text_image.setVisibility(VISIBLE);
    }
    
    public void setFullImgGone() {
    	full_screen.setVisibility(GONE);
    }

    public void setFullImgVis() {
    	full_screen.setVisibility(VISIBLE);
    }
    
    /**
     * Stored for init. -1 means no image.
     */
    public void setFullImgRes(int Res) {
    	mRes = Res;
    }
    
    public void setRecordTextRes(int textRes) {
    	mLayoutRes = textRes;
    }

    public void setOnLinkCameraStatusListener(GLMediaView.LinkCameraStatusListener linkCameraStatusListener) {
        mLinkCameraStatusListener = linkCameraStatusListener;
    }

    public void setRenderPostionCallBack(GLMediaView.RenderPostionCallBack renderPostionCallBack) {
        mRenderPostionCallBack = renderPostionCallBack;
    }

    protected IFullImageCall mIFullCall;
	
	public interface IFullImageCall {
		
		void onFullImage();
		
	}
	
	public void setIFullCall(IFullImageCall call) {
		mIFullCall = call;
	}

}
