package proj.core;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ViewProtocol {		
	public static final int designResolutionSize_width  = 1280;
	public static final int designResolutionSize_height = 720;
	/**
	 * Viewport in screen pixels: {x margin, y margin, width, height}. Set by init.
	 */
	public static double[] ViewPortRect  	  = {0,0,0,0};
	public static float ScaleX		  	  = 0;
	public static float ScaleY			  = 0;
	public static double[] VisibleOrigin 	  = {0,0};
	
	/**
	 * Scales a design-space length to pixels without the margin offset, so it suits sizes rather
	 * than positions.
	 */
	public static float designHeight(float pro_y) {
		return ScaleY * pro_y;
	}

	public static float designWidth(float pro_x) {
		return ScaleX * pro_x;
	}

	/**
	 * Converts a design x coordinate to a screen pixel by scaling it and adding the left margin.
	 */
	public static float designX(float pro_x) {
		return (float)(ScaleX * pro_x + ViewPortRect[0]);
	}

	public static float designY(float pro_y) {
		return (float)(ScaleY * pro_y + ViewPortRect[1]);
	}

	/**
	 * 13 × ScaleY clamped to 18..20. For example, ScaleY 1.5 gives 19. Before init, ScaleY is 0,
	 * which gives 18.
	 */
	public static int fontSize() {
		int size = (int) (13f * ScaleY);
		if (size < 18) {
			size = 18;// min font size
		}
		if (size > 20) {
			size = 20;// max font size
		}
		return size;
	}

	/**
	 * Same as fontSize but with only a lower bound. ScaleY 2 gives 26.
	 */
	public static int fontSizeForGraphics(){
		int size = (int) (13f * ScaleY);
		if (size < 18) {
			size = 18;// min font size
		}
		return size;
	}

	public enum ResolutionPolicy
	{
		// The entire application is visible in the specified area without trying to preserve the original aspect ratio.
		// Distortion can occur, and the application may appear stretched or compressed.
		EXACT_FIT,
		// The entire application fills the specified area, without distortion but possibly with some cropping,
		// while maintaining the original aspect ratio of the application.
		NO_BORDER,
		// The entire application is visible in the specified area without distortion while maintaining the original
		// aspect ratio of the application. Borders can appear on two sides of the application.
		SHOW_ALL,
		// The application takes the height of the design resolution size and modifies the width of the internal
		// canvas so that it fits the aspect ratio of the device
		// no distortion will occur however you must make sure your application works on different
		// aspect ratios
		FIXED_HEIGHT,
		// The application takes the width of the design resolution size and modifies the height of the internal
		// canvas so that it fits the aspect ratio of the device
		// no distortion will occur however you must make sure your application works on different
		// aspect ratios
		FIXED_WIDTH,
		
		UNKNOWN,
	};

	public static void init(Activity activity, ResolutionPolicy resolutionPolicy)
	{
		double scaleX = 0;
        double scaleY = 0;
		double marginX = 0;
        double marginY = 0;
        double frameOriginalWidth    = 0;
	    double frameOriginalHeight   = 0;
        double widthBoundary         = 0;
        double heightBoundary        = 0;

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        double pyFrameWidth = dm.widthPixels;
        double pyFrameHeight= dm.heightPixels;
     	frameOriginalWidth = pyFrameWidth;
        frameOriginalHeight = pyFrameHeight;
       
		double designWidth = 0;
		double designHeight = 0;
		
		designWidth = designResolutionSize_width;
		designHeight = designResolutionSize_height;

        // A degenerate display leaves every output at zero, so the design* helpers return 0.
        if (pyFrameWidth <= 0 || pyFrameHeight <= 0 || designWidth <= 0.0f || designHeight <= 0.0f)
        {
        	ViewPortRect[0] = 0;
        	ViewPortRect[1] = 0;
        	ViewPortRect[2] = 0;
        	ViewPortRect[3] = 0;
            ScaleX      = 0;
            ScaleY      = 0;
            VisibleOrigin[0] = 0;
            VisibleOrigin[1] = 0;
            return;
        }
        
		// For example, a 2340x1080 screen gives scaleX 1.828125 and scaleY 1.5. EXACT_FIT and
		// UNKNOWN keep the two scales independent, which makes both margins 0.
		scaleX = pyFrameWidth / designWidth;
		scaleY = pyFrameHeight / designHeight;

		if (resolutionPolicy == ResolutionPolicy.NO_BORDER)
		{
			// With 2340x1080, the scale is 1.828125. The height becomes 1316.25, so marginY is
			// -118.125 and the top and bottom are cropped.
			scaleY = scaleX = Math.max(scaleX, scaleY);
		}
		else if (resolutionPolicy == ResolutionPolicy.SHOW_ALL)
		{
			// With 2340x1080, the scale is 1.5. The width becomes 1920, so marginX is 210 on each
			// side.
			scaleY = scaleX = Math.min(scaleX, scaleY);
		}
		else if (resolutionPolicy == ResolutionPolicy.FIXED_HEIGHT)
		{
			scaleX = scaleY;
			// With 2340x1080, designWidth becomes ceil(2340 / 1.5) = 1560, so marginX is 0.
			designWidth = Math.ceil(pyFrameWidth/scaleX);
		}
		else if (resolutionPolicy == ResolutionPolicy.FIXED_WIDTH)
		{
			scaleY = scaleX;
			designHeight = Math.ceil(pyFrameHeight/scaleY);
		}

		widthBoundary = scaleX * designWidth;
		heightBoundary = scaleY * designHeight;
		
		marginX = (frameOriginalWidth - widthBoundary) / 2.0f;
		marginY = (frameOriginalHeight- heightBoundary) / 2.0f;

		ViewPortRect[0] = marginX;
		ViewPortRect[1] = marginY;
		ViewPortRect[2] = widthBoundary;
		ViewPortRect[3] = heightBoundary;
		
	    ScaleX = (float)scaleX;
	    ScaleY = (float)scaleY;

		// Design-space coordinate of the screen's top-left corner. Under SHOW_ALL with 2340x1080
		// it is (1280 - 1560) / 2 = -140 for x.
		VisibleOrigin[0] = (designWidth - (frameOriginalWidth / scaleX)) / 2;
		VisibleOrigin[1] = (designHeight- (frameOriginalHeight/ scaleY)) / 2;
	}
}
