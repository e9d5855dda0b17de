/*
 * Draws an animated "NOW LOADING" line for LoadingView until the view's run flag becomes 0. Any
 * run value other than 1 gives one blank frame and then sets run to 0, which ends the loop so that
 * stop() can return.
 */
package com.d3.oden.view;

import com.allelia.lib.color.ThemeColors;

class LoadingRunnable implements Runnable{

	final LoadingView view;
	LoadingRunnable(LoadingView loadingView)
	{
		view = loadingView;
	}
	@Override
	public void run() {
		
		while(view.run != 0)
		{
			view.beginDraw();
			if(view.run == 1){
				
				
				view.setColor(ThemeColors.TEXT);
				// The number of dots follows frame%24: 0–11 none, 12–14 one, 15–17 two, 18–20
				// three, 21–23 four.
				if(view.frame%24 > 20){
					view.drawTextAt("NOW LOADING ....", view.pos, 820);
				
					
				}else if(view.frame%24 > 17){
					view.drawTextAt("NOW LOADING ...", view.pos, 820);
				}else if(view.frame%24 > 14){
					view.drawTextAt("NOW LOADING ..", view.pos, 820);
				}else if(view.frame%24 > 11){
					view.drawTextAt("NOW LOADING .", view.pos, 820);
				}else{
					view.drawTextAt("NOW LOADING ", view.pos, 820);
				}
				
			}else{
				view.run = 0;
			}
			
			
			view.frame++;
			if(view.frame > 11999)
			{
				view.frame = 0;
			}

			view.endDraw();
			
			view.throttleFrame(60);

		}
	}
}
