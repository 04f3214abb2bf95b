/*
 * Draws gift animations on a transparent surface kept above the window, in modes that share one
 * surface and one Timer. The spec modes redraw one bitmap at each point read from an XML resource,
 * and the HH mode redraws one centred bitmap; both run every 100 ms on the Timer thread. The
 * draw-meta mode queues timed bitmaps, and a handler on a dedicated thread draws them at random
 * spots. That handler reschedules itself until the queue drains, then clears the surface and hides
 * the view. Every draw waits for surfaceReady, which the surface callbacks set and clear.
 */
package com.mellatec.common.view;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.melmenex.common.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.xmlpull.v1.XmlPullParser;

public class GiftSurfaceView extends SurfaceView implements SurfaceHolder.Callback{
	public static final long UPDATE_DELAY = 100;
	/**
	 * Set and cleared on the main thread by the surface callbacks, and read by the Timer and draw
	 * threads; a draw requested outside that window returns without touching the canvas.
	 */
	private boolean surfaceReady = false;
	public static final int WHAT_UPDATE_DRAW_META = 0x1;
	private Timer timer = null;
	private TimerTask task = null;
	private int gresid;
	private int hhresid;
	private int current_degress;
	private HandlerThread mDrawThread = new HandlerThread("draw_thread");	
	private boolean mDrawThreadQuit = false;
	private Handler mMainHandler = new Handler(Looper.getMainLooper());
	private Handler mDrawHandler;
	/**
	 * Concurrent, because addDrawMeta adds from the caller's thread while the draw thread iterates
	 * the queue and removes expired entries.
	 */
	private ConcurrentLinkedQueue<DrawMeta> mDrawMetas = new ConcurrentLinkedQueue<DrawMeta>();
	private List<Point> mTargetPoints;
	private Paint paint = new Paint();

	public GiftSurfaceView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public GiftSurfaceView(Context context) {
		super(context);

		paint.setAntiAlias(true);
		getHolder().addCallback(this);
		setZOrderOnTop(true);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);

		mDrawThread.start();
	}
	public GiftSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		paint.setAntiAlias(true);
		getHolder().addCallback(this);
		setZOrderOnTop(true);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);

		mDrawThread.start();
	}

	public Handler getDrawHandler() {
		if (null == mDrawHandler) {
			mDrawHandler = new Handler(mDrawThread.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case WHAT_UPDATE_DRAW_META:
						// Size is checked before expired entries are dropped, so the tick that
						// empties the queue still posts a cleared frame; the next tick finds the
						// queue empty and tears down.
						if (mDrawMetas.size() > 0) {
							rejectDiedDrawMeta();
							drawDrawMeta();
							if (mDrawHandler.hasMessages(WHAT_UPDATE_DRAW_META)) {
								mDrawHandler.removeMessages(WHAT_UPDATE_DRAW_META);
							}
							mDrawHandler.sendEmptyMessageDelayed(WHAT_UPDATE_DRAW_META, UPDATE_DELAY);
						} else {
							// Once the queue drains, every mode stops and the surface is erased;
							// the visibility change is posted because views may only be changed on
							// the main thread.
							stopHHTimer();
							clear();
							mMainHandler.post(new Runnable() {
								@Override
								public void run() {
									setVisibility(View.GONE);
								}
							});
						}
						break;
					default:
						break;
					}
				}
			};
		}
		return mDrawHandler;
	}

	/**
	 * One queued bitmap, live from mStart for mDuration milliseconds on the
	 * SystemClock.uptimeMillis clock; a left or top of 0 means no position yet, and drawDrawMeta
	 * then picks one at random.
	 */
	public static class DrawMeta {
		private int mResId;
		private int mLeft;
		private int mTop;
		private long mStart;
		private long mDuration;

		public DrawMeta(int resId, long start, long duration, int left, int top) {
			this.mResId = resId;
			this.mStart = start;
			this.mDuration = duration;
			this.mLeft = left;
			this.mTop = top;
		}

		public int getResId() {
			return mResId;
		}

		public long getDuration() {
			return mDuration;
		}

		public int getLeft() {
			return mLeft;
		}

		public int getTop() {
			return mTop;
		}

		public long getStart() {
			return mStart;
		}

		public void setResId(int resId) {
			mResId = resId;
		}

		public void setDuration(long duration) {
			mDuration = duration;
		}

		public void setLeft(int left) {
			mLeft = left;
		}

		public void setTop(int top) {
			mTop = top;
		}

		public void setStart(long start) {
			mStart = start;
		}
	}

	/**
	 * When lockCanvas returns null, as it does with no surface, only the queue and pending updates
	 * are reset.
	 */
	public void clear() {
		mDrawMetas.clear();
		getDrawHandler().removeMessages(WHAT_UPDATE_DRAW_META);
		Canvas lockCanvas = getHolder().lockCanvas();
		if (null != lockCanvas) {
			lockCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			getHolder().unlockCanvasAndPost(lockCanvas);
		}
	}

	// Points are scaled uniformly from the frame given on <points> and centered in the view
	private void parseTargetPoints2(int resid) {
		// Call after layout, since scale and offsets come from the view size; until the points
		// element is read, scale is 1 with no offset. Example: a 1000x480 view and an 800x480
		// frame give rw 1.25 and rh 1.0, so scale is 1.0, dleft is (1000-800)/2 = 100 and dtop is
		// 0, and point (40,20) lands at (140,20). Point x and y are read by attribute position, so
		// they must come first and second.
		mTargetPoints = new ArrayList<Point>();
		try {
			float scale=1;
			int dleft=0;
			int dtop=0;
			XmlResourceParser xmlParser = this.getResources().getXml(resid);
		     int evtType=xmlParser.getEventType();
		     while(evtType!=XmlPullParser.END_DOCUMENT){     
		    	  String tag=xmlParser.getName();
		          switch(evtType){
		           case XmlPullParser.START_TAG:
		        	   if ("point".equals(tag)){
				    		int x=Integer.parseInt(xmlParser.getAttributeValue(0));
				    		int y=Integer.parseInt(xmlParser.getAttributeValue(1));
				    		x=(int)(x*scale);						
							x+=dleft;
				    		y=(int)(y*scale);	
							y+=dtop;
							mTargetPoints.add(new Point(x,y));
				    	}else if ("points".equals(tag)){
				    		String pw=xmlParser.getAttributeValue(null,"width");
				    		String ph=xmlParser.getAttributeValue(null,"height");
				    		int tw=Integer.parseInt(pw);
				    		int th=Integer.parseInt(ph);
				    		float rw=(float)this.getWidth()/(float)tw;
				    		float rh=(float)this.getHeight()/(float)th;
				    		if (rw<rh)
				    			scale=rw;
				    		else
				    			scale=rh;
				    		dleft=(int)(this.getWidth()-tw*scale);
				    		dleft>>=1;
				    		dtop=(int)(this.getHeight()-th*scale);
				    		dtop>>=1;
				    	}				    	
		        	   break;
		           case XmlPullParser.END_TAG:
		        	   break;
		           case XmlPullParser.END_DOCUMENT:
		        	   break;
		          }          
		          evtType=xmlParser.next();

		     }
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	// Points are given in an 800x480 reference frame and stretched to the view size
	private void parseTargetPoints(int resid) {
		// Each point maps by x*W/800 and y*H/480, rounded by the added half divisor, then shifts
		// 60 px left and 20 px up. Example on a 1600x960 view: x 400 gives 640400/800 = 800, minus
		// 60 is 740; y 240 gives 230640/480 = 480, minus 20 is 460.
		mTargetPoints = new ArrayList<Point>();
		try {
			int movex=0;
			int movey=0;
			XmlResourceParser xmlParser = this.getResources().getXml(resid);
		     int evtType=xmlParser.getEventType();
		     while(evtType!=XmlPullParser.END_DOCUMENT){     
		    	  String tag=xmlParser.getName();
		          switch(evtType){
		           case XmlPullParser.START_TAG:
				    	if ("point".equals(tag)){
				    		int x=Integer.parseInt(xmlParser.getAttributeValue(0));
				    		int y=Integer.parseInt(xmlParser.getAttributeValue(1));
				    		x=(x*this.getWidth()+400)/800-60;						
							x+=movex;
				    		y=(y*this.getHeight()+240)/480-20;	
							y+=movey;
							mTargetPoints.add(new Point(x,y));
				    	} 		    	
		        	   break;
		           case XmlPullParser.END_TAG:
		        	   break;
		           case XmlPullParser.END_DOCUMENT:
		        	   break;
		          }          
		          evtType=xmlParser.next();

		     }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void drawSpec(int resid){
		if (!surfaceReady)
			return;
		Canvas lockCanvas = getHolder().lockCanvas();
		if (null != lockCanvas) {
			lockCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			for (Point p:mTargetPoints){
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), resid);
				lockCanvas.drawBitmap(bmp, p.x, p.y, paint);
			}
			getHolder().unlockCanvasAndPost(lockCanvas);
		}		
	}
	public void drawHH(int resid,int degress){
		if (!surfaceReady)
			return;
		Canvas lockCanvas = getHolder().lockCanvas();
		if (null != lockCanvas) {
			lockCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			paint.setColor(Color.WHITE);
			int cWidth=getWidth();
			int cHeight=getHeight();
			Bitmap bmpbg = BitmapFactory.decodeResource(getResources(), R.drawable.bg_gift_scence);
			// The background appears on a random half of the ticks, and the gift bitmap is always
			// drawn over it, centred; for example, a 200-wide bitmap in a 1080-wide view gets left
			// 540-100 = 440.
			if (Math.random()>.5)
				lockCanvas.drawBitmap(bmpbg, cWidth/2-bmpbg.getWidth()/2, cHeight/2-bmpbg.getHeight()/2, paint);
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), resid);
			lockCanvas.drawBitmap(bmp, cWidth/2-bmp.getWidth()/2, cHeight/2-bmp.getHeight()/2, paint);
			getHolder().unlockCanvasAndPost(lockCanvas);
		}		
	}	
	public void startSpecTimer(int xmlid,int _gresid){
		// All modes share timer, so any running mode is cancelled first; a cancelled Timer cannot
		// be scheduled again, hence the new one. The first draw comes 100 ms after the call.
		stopHHTimer();
		gresid=_gresid;
		parseTargetPoints(xmlid);

		timer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				drawSpec(gresid);
			}
		};
		timer.schedule(task, 100, 100);		
	}
	public void startSpecTimer2(int xmlid,int _gresid){
		stopHHTimer();
		gresid=_gresid;
		parseTargetPoints2(xmlid);

		timer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				drawSpec(gresid);
			}
		};
		timer.schedule(task, 100, 100);		
	}	
	public void startHHTimer(int _hhresid){
		stopHHTimer();
		hhresid=_hhresid;
		// Each tick adds 10 before passing the value, so drawHH receives 10, 20, 30 and so on.
		current_degress=0;

		timer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				drawHH(hhresid,current_degress+=10);
			}
		};
		timer.schedule(task, 100, 100);		
	}	
	public void stopHHTimer(){
		if (null!=timer){
			timer.cancel();
			timer=null;
		}
	}
	public void addDrawMeta(int resId, int num, long start, long duration) {
		// Each copy starts at 0,0, so it gets its own random spot on its first frame. The
		// immediate update replaces any pending delayed one; with nothing queued, that update
		// clears the surface and hides the view.
		for (int i = 0; i < num; i++) {
			mDrawMetas.add(new DrawMeta(resId, start, duration, 0, 0));
		}
		if (getDrawHandler().hasMessages(WHAT_UPDATE_DRAW_META)) {
			getDrawHandler().removeMessages(WHAT_UPDATE_DRAW_META);
		}
		getDrawHandler().sendEmptyMessage(WHAT_UPDATE_DRAW_META);
	}

	private void rejectDiedDrawMeta() {
		Iterator<DrawMeta> iterator = mDrawMetas.iterator();
		while (iterator.hasNext()) {
			DrawMeta drawMeta = iterator.next();
			// An entry expires once start plus duration reaches the current uptime; for example,
			// start 5000 with duration 3000 is dropped on the first tick at 8000 ms or later.
			if (drawMeta.getStart() + drawMeta.getDuration() <= SystemClock.uptimeMillis()) {
				iterator.remove();
			}
		}
	}

	private void drawDrawMeta() {
		if (!surfaceReady)
			return;
		Canvas lockCanvas = getHolder().lockCanvas();
		if (null != lockCanvas) {
			lockCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			paint.setColor(Color.WHITE);
			int cWidth=getWidth();
			int cHeight=getHeight();

			for (DrawMeta drawMeta : mDrawMetas) {
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), drawMeta.getResId());
				// A random result of 0 leaves the coordinate unset, so it is picked again on the
				// next frame; a bitmap wider or taller than the view gets 0 from randRand on that
				// axis every time.
				if (drawMeta.getLeft() == 0) {
					drawMeta.setLeft(randRand(0, cWidth - bmp.getWidth()));
				}
				if (drawMeta.getTop() == 0) {
					drawMeta.setTop(randRand(0, cHeight - bmp.getHeight()));
				}
				lockCanvas.drawBitmap(bmp, drawMeta.getLeft(), drawMeta.getTop(), paint);
			}
			getHolder().unlockCanvasAndPost(lockCanvas);
		}
	}

	private int randRand(int min, int max) {
		if (max <= min) {
			return min;
		}
		Random random = new Random();
		// nextInt(max) gives 0 to max-1, which is folded into max-min+1 values and shifted by min.
		// With min 0, as every call here uses, and max 880, the modulo changes nothing and the
		// result is 0 to 879, so max itself is never returned.
		int s = random.nextInt(max) % (max - min + 1) + min;
		return s;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A quit HandlerThread cannot be started again, so a new one is started and the cached
		// handler is dropped, which makes getDrawHandler bind to the new looper.
		if (mDrawThreadQuit) {
			mDrawThreadQuit = false;
			mDrawThread = new HandlerThread("draw_thread");
			mDrawThread.start();
			mDrawHandler = null;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		getDrawHandler().removeMessages(WHAT_UPDATE_DRAW_META);
		mDrawThread.quit();
		mDrawThreadQuit = true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Pending updates are removed, but queued entries stay.
		surfaceReady = false;
		getDrawHandler().removeMessages(WHAT_UPDATE_DRAW_META);
	}
}
