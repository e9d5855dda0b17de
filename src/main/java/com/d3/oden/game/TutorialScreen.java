/*
 * Runs a fourteen-page illustrated tutorial. Each page pairs two or three lines of text, fed to a
 * TextScroller, with a scene that render draws from a chain of switches on pageIndex. Once per
 * unpaused frame, update advances the scroller, the shared timer and the inherited animation tick,
 * and then draws. processEvent turns drags and arrow taps into page changes, and going forward
 * from the last page wraps to the first. pendingAction links each press to its release, so a
 * control acts only when released over the control it was pressed on; render reads the same value
 * to draw pressed images.
 */
package com.d3.oden.game;

import com.d3.oden.text.TextScroller;
import com.allelia.lib.color.ThemeColors;
import com.allelia.lib.core.ScreenInfo;
import com.allelia.lib.gl.InputEvent;
import com.allelia.lib.gl.GLView;
import com.allelia.lib.render.SpriteRenderer;
import com.allelia.lib.render.TextOverlayView;
import com.allelia.lib.sound.SoundManager;

public class TutorialScreen extends BaseScreen {

	private TextScroller textLabel;
	/**
	 * One inner array per page, each holding the lines shown together. render's switch cases are
	 * keyed to these indexes, so inserting or reordering pages means renumbering those cases and
	 * the page checks for 10 and 12.
	 */
	private static final String tutorialText[][] = {
		{"居酒屋モードの操作説明よ。","下の矢印を押すか画面をスライドすると","説明が進むわよ。"},
		{"「すたーと」を押すと、説明を終了して","いつでもゲームを始めることが出来るわ。",},
		{"このモードはお客さんの注文通りに串に","おでんを刺して売り上げを競うのよ。",},
		{"鍋を流れている具とお客さんの注文を合","わせて、おでんを刺していってね。","順番も合わせないとダメよ。",},
		{"時々流れてくるキラキラしたのはオール","マイティの「金の玉子」よ。","金額も高いから積極的に狙うのよ。",},
		{"画面を下方向にスライドすると、鍋の中","の具を串にひとつだけ刺すわ。",},
		{"画面をタッチすると具を２個、上方向に","スライドすると３個の具を一気に刺すこ","とが出来るのよ。",},
		{"３個の具を一気に刺して注文を完成させ","ると「コンボ」になるわ。","ドカンと売り上げGETよ。やったね！",},
		{"「コンボ」を続けて「５連続」させると","売上げ倍増のボーナスタイムへ突入よ。","名付けて「金玉子タイム」！！",},
		{"金の玉子がいっぱいよ。","とっても簡単におでんが出来ちゃうから","もりもり注文をこなしてね。",},
		{"でも世の中いいことばかりじゃないの。","あんまり注文を作るのが遅いとお客さん","のご機嫌が悪くなっちゃうわ。",},
		{"これがお客さんの「ご機嫌ゲージ」よ。","ゲージがなくなっちゃうと、残念、ゲー","ムオーバーだわ。",},
		{"ゲージを減らさないように手早くコンボ","を続けるのが売り上げアップのコツって","とこかしら。",},
		{"居酒屋モードの説明は以上ね。","「すたーと」を押してゲーム開始よ。","がんばってね。",}
		};
	/**
	 * Evaluates to 13. Going forward from this page wraps to page 0, and render swaps the forward
	 * arrow image here.
	 */
	private static final int lastPageIndex = tutorialText.length - 1;
	private int pageIndex = 0;
	/**
	 * Press state: 1 means the back arrow was pressed, 2 the forward arrow and 5 the return
	 * button. 3 and 4 mark that a left or right drag has already turned a page. Every release
	 * resets it to 0.
	 */
	private int pendingAction = 0;
	/**
	 * Shared by pages 10 to 13. It counts down on the gauge pages and counts up on the result
	 * pages, and its value drives both the gauge width and the result intro.
	 */
	private int timer = 0;

	public TutorialScreen() {
		nextState = 5;
		timer = 0;
		textLabel = new TextScroller();
		textLabel.setLineSpacing(26);
		// Page 0's text is started here because pageIndex begins at 0.
		textLabel.start(tutorialText[0]);
	}
	
	private void nextPage()
	{
		playButtonSe();
		pageIndex++;
		// Entering page 10 refills the countdown to 320, the value at which the gauge in render is
		// drawn full.
		if (pageIndex == 10)
			timer = 320;
		// Arriving on page 12 from page 11 restarts the count-up, so the result intro plays from
		// the beginning.
		if (pageIndex == 12)
			timer = 0;
		textLabel.start(tutorialText[pageIndex]);
	}
	private void gotoPage(int page)
	{
		playButtonSe();
		// No bounds check is made; the only shown callers pass 0.
		pageIndex = page;
		if (pageIndex == 12)
			timer = 0;
		textLabel.start(tutorialText[pageIndex]);
	}
	private void prevPage()
	{
		playButtonSe();
		// No lower bound is checked here, so every caller first tests that pageIndex is not 0.
		pageIndex--;
		// Stepping back from page 13 lands on page 12 and replays its intro from 0.
		if (pageIndex == 12)
			timer = 0;
		textLabel.start(tutorialText[pageIndex]);
	}
	
    @Override
    public int update(SpriteRenderer renderer, TextOverlayView text, GLView view, boolean paused) {
    	// While paused, text scrolling, timer and animTick all freeze, the audio
    	// stops and the text is not drawn.
    	if (!paused)
    	{
    		playBgm("bgm4");
       		textLabel.advance();
       		// On the result pages the timer counts up. Wrapping from 1000 to 100 keeps it above
       		// 60, so every timed element stays visible and the slide-in does not replay.
       		if (pageIndex == 12 || pageIndex == 13)
       		{
       			if (++timer > 999)
       				timer = 100;
       		}
       		else 
       			if (--timer < 0)
       				timer = 320;
	    	advanceTick();
    	}
    	else
    		stopAudio();
        render(renderer, text, view, paused);
		return nextState;
	}

	@Override
	protected void drawSoundButton(SpriteRenderer renderer, GLView view)
	{
		// The mute state picks the icon. The icon is drawn opaque while pressed and at alpha 192
		// otherwise, in the same 64-pixel box at (2, 50) that onSoundPressed hit-tests.
		if (SoundManager.getInstance().isMuted()) {
			if (soundPressed)
				renderer.drawAt(view.getImage("off"),2,50);
			else
				renderer.drawAtAlpha(view.getImage("off"),2,50,192);
		} else {
			if (soundPressed)
				renderer.drawAt(view.getImage("on"),2,50);
			else
				renderer.drawAtAlpha(view.getImage("on"),2,50,192);
		}
	}
	
    @Override
    public void processEvent(InputEvent touch, GLView view) 
    {
    	float tx = touch.getX();
    	float ty = touch.getY();
    	// Drag events. A horizontal travel of more than 30 pixels from the start point turns one
    	// page. pendingAction must be 0, so a single drag turns only one page, however far it
    	// continues.
    	if (hasActionFlag(touch,512) || hasActionFlag(touch,256))
    	{
    		if (touch.getStartX() - tx > 30 && pendingAction == 0)
    		{
       			if (pageIndex != 0)
       				prevPage();
       			// The value is set even on page 0, where no page turns, so the rest of that drag
       			// is still consumed.
       			pendingAction = 3;
    		}
    		if (tx - touch.getStartX() > 30 && pendingAction == 0)
    		{
    			// A rightward drag on the last page wraps to the first, the same as the forward
    			// arrow.
    			if (pageIndex == lastPageIndex)
    				gotoPage(0);
    			else
    				nextPage();
       			pendingAction = 4;
    		}
    	}

    	// On press, the sound and start handlers get the raw coordinates and scale them
    	// themselves. The screen's own buttons are tested below in scaled space.
    	if (hasActionFlag(touch,1))
		{
    		if (onSoundPressed(view, tx,ty))
       			return;
    		if (onStartPressed(view, tx,ty))
       			return;
    		// return and arrow buttons are hit-tested in screen-scaled coordinates
        	tx = touch.getX() * ScreenInfo.getScaleX();
        	ty = touch.getY() * ScreenInfo.getScaleY();
    		// The return button's 82-pixel square at (264, 898) matches where render draws it.
    		if (tx > 264 && tx < 346 && ty > 898 && ty < 980)
       			pendingAction = 5;
        	// The back arrow's hit box is 92 by 42 pixels from the h10 image's origin. Because of
        	// the else-if, a press inside it never also arms the forward arrow. On page 0 the
        	// arrow is not drawn, so nothing is armed.
        	if (tx > view.getImage("h10").getX() && tx < view.getImage("h10").getX() + 92
        			&& ty > view.getImage("h10").getY() && ty < view.getImage("h10").getY() + 42){
        		if (pageIndex != 0)
        			pendingAction = 1;
        	}
        	else if (tx > view.getImage("h8").getX() && tx < view.getImage("h8").getX() + 92
        			&& ty > view.getImage("h8").getY() && ty < view.getImage("h8").getY() + 42){
        		pendingAction = 2;
        	}
		}
		
		// On release, each action fires only if the matching press armed pendingAction, which lets
		// a finger slide off a button to cancel.
		if (hasActionFlag(touch,2))
		{
    		if (onSoundTouched(view, tx, ty)) {
            	pendingAction = 0;
                return;
            }
    		if (onStartTouched(view, tx, ty)) {
    			playButtonSe();
            	pendingAction = 0;
                return;
            }
               		
       		tx = touch.getX() * ScreenInfo.getScaleX();
        	ty = touch.getY() * ScreenInfo.getScaleY();
       		// Leaving through the return button stops audio and sets status 101.
       		if (tx > 264 && tx < 346 && ty > 898 && ty < 980 && pendingAction == 5)
       		{
       			playButtonSe();
       			setStatus(101);
       			stopAudio();
       		}

        	if (tx > view.getImage("h10").getX() && tx < view.getImage("h10").getX() + 92
        			&& ty > view.getImage("h10").getY() && ty < view.getImage("h10").getY() + 42){
        		if (pageIndex != 0 && pendingAction == 1)
        			prevPage();
        	}
        	else if (tx > view.getImage("h8").getX() && tx < view.getImage("h8").getX() + 92
        			&& ty > view.getImage("h8").getY() && ty < view.getImage("h8").getY() + 42){
        		if (pendingAction == 2)
        		{
            		if (pageIndex == lastPageIndex)
            			gotoPage(0);
            		else
            			nextPage();
        		}
        	}
   			// The state is cleared on every release that reaches here, which also ends a drag's
   			// one-page lock (3 or 4).
   			pendingAction = 0;
		}
    }

	/**
	 * Draws from back to front: background, page scene, overlays and animations, the text panel,
	 * buttons and the text. Later draws cover earlier ones.
	 */
	public void render(SpriteRenderer renderer, TextOverlayView text, GLView view, boolean paused) 
	{
		int i;
		float ftx = 0;
		renderer.draw(view.getImage("a50"));
		renderer.draw(view.getImage("a1-5"));
		// Pages 8 and 9 add an extra background layer over a1-5.
		if (pageIndex == 8 || pageIndex == 9)
			renderer.draw(view.getImage("a1-7"));
		// Places the scene's sprites per page. The last two arguments select a frame from each
		// sheet.
		switch(pageIndex)
		{
		case 0:
		case 1:
		case 10:
		case 11:
		case 12:
			renderer.drawAtFrame(view.getImage("a16"), 166, 456, 1, 0);
			renderer.drawAtFrame(view.getImage("a17"), 252, 214, 2, 0);
			renderer.drawAtFrame(view.getImage("a18"), -92, 216, 3, 0);
			renderer.drawAtFrame(view.getImage("a20"), -60, 588, 1, 0);
			renderer.drawAtFrame(view.getImage("a21"), 48, 310, 2, 0);
			renderer.drawAtFrame(view.getImage("a22"), -162, 424, 1, 0);
			break;
		case 6:
		case 7:
			renderer.drawAtFrame(view.getImage("a18"), -96, 110, 2, 0);
			renderer.drawAtFrame(view.getImage("a17"), 252, 214, 2, 0);
			renderer.drawAtFrame(view.getImage("a20"), -60, 588, 1, 0);
			renderer.drawAtFrame(view.getImage("a23"), -162, 424, 1, 0);
			break;
		case 8:
		case 9:
			renderer.drawAtFrame(view.getImage("a25"), 166, 456, 1, 0);
			renderer.drawAtFrame(view.getImage("a21"), 252, 214, 2, 0);
			renderer.drawAtFrame(view.getImage("a25"), -92, 216, 3, 0);
			renderer.drawAtFrame(view.getImage("a25"), -60, 588, 1, 0);
			renderer.drawAtFrame(view.getImage("a25"), 48, 310, 2, 0);
			renderer.drawAtFrame(view.getImage("a18"), -162, 424, 1, 0);
			break;
		case 2:
			renderer.drawAtFrame(view.getImage("a17"), 252, 214, 2, 0);
			renderer.drawAtFrame(view.getImage("a18"), -92, 216, 3, 0);
			renderer.drawAtFrame(view.getImage("a20"), -60, 588, 1, 0);
			renderer.drawAtFrame(view.getImage("a21"), 48, 310, 2, 0);
			renderer.drawAtFrame(view.getImage("a22"), -162, 424, 1, 0);
			break;
		case 4:
			renderer.drawAtFrame(view.getImage("a25"), 166, 456, 1, 0);
			renderer.drawAtFrame(view.getImage("a17"), 252, 214, 2, 0);
			renderer.drawAtFrame(view.getImage("a18"), -92, 216, 3, 0);
			renderer.drawAtFrame(view.getImage("a20"), -60, 588, 1, 0);
			renderer.drawAtFrame(view.getImage("a21"), 48, 310, 2, 0);
			renderer.drawAtFrame(view.getImage("a22"), -162, 424, 1, 0);
			break;
		case 5:
			renderer.drawAtFrame(view.getImage("a18"), -96, 110, 2, 0);
			renderer.drawAtFrame(view.getImage("a17"), 252, 214, 2, 0);
			renderer.drawAtFrame(view.getImage("a17"), -92, 216, 3, 0);
			renderer.drawAtFrame(view.getImage("a20"), -60, 588, 1, 0);
			renderer.drawAtFrame(view.getImage("a22"), 48, 310, 2, 0);
			renderer.drawAtFrame(view.getImage("a23"), -162, 424, 1, 0);
			break;
		case 3:
			renderer.drawAtFrame(view.getImage("a17"), 286, 276, 2, 0);
			renderer.drawAtFrame(view.getImage("a17"), -70, 138, 3, 0);
			renderer.drawAtFrame(view.getImage("a18"), -162, 256, 3, 0);
			renderer.drawAtFrame(view.getImage("a21"), -196, 442, 1, 0);
			renderer.drawAtFrame(view.getImage("a20"), 168, 102, 2, 0);
			renderer.drawAtFrame(view.getImage("a23"), -124, 582, 1, 0);
			break;
		}
		// Positions the a36-2 panel and its companion image. Page 7 uses a14, and pages 2, 3, 5
		// and 6 move the pair up and left. Page 13 draws neither.
		switch (pageIndex)
		{
		case 0:
		case 1:
		case 4:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
			renderer.drawAt(view.getImage("a36-2"), 398, 742);
			renderer.drawAt(view.getImage("a13"), 494, 832);
			break;
		case 7:
			renderer.drawAt(view.getImage("a36-2"), 398, 602);
			renderer.drawAt(view.getImage("a14"), 494, 692);
			break;
		case 2:
		case 3:
		case 5:
		case 6:
			renderer.drawAt(view.getImage("a36-2"), 238, 576);
			renderer.drawAt(view.getImage("a13"), 348, 686);
			break;
		}
		
		// Page-specific items, with a39 and a39-2 drawn at alpha 218.
		switch (pageIndex)
		{
		case 2:
			renderer.drawAtFrame(view.getImage("a16"), 190, 534, 0, 0);
			renderer.drawAtFrameAlpha(view.getImage("a39-2"), 314, 550, 2, 0,218);
			renderer.drawAtFrameAlpha(view.getImage("a39"), 146, 576, 1, 0,218);
			break;
		case 3:
			renderer.drawAtFrame(view.getImage("a22"), 190, 534, 0, 0);
			renderer.drawAtFrame(view.getImage("a21"), 270, 608, 0, 0);
			renderer.drawAtFrameAlpha(view.getImage("a39-2"), 322, 542, 2, 0,218);
			renderer.drawAtFrameAlpha(view.getImage("a39"), 158, 588, 1, 0,218);
			break;
		case 5:
			renderer.drawAtFrame(view.getImage("a21"), 190, 534, 0, 0);
			renderer.drawAtFrameAlpha(view.getImage("a39-2"), 322, 550, 2, 0,218);
			renderer.drawAtFrameAlpha(view.getImage("a39"), 146, 588, 1, 0,218);
			break;
		case 6:
			renderer.drawAtFrame(view.getImage("a17"), 110, 460, 0, 0);
			renderer.drawAtFrame(view.getImage("a22"), 190, 534, 0, 0);
			renderer.drawAtFrame(view.getImage("a21"), 270, 608, 0, 0);
			renderer.drawAtFrameAlpha(view.getImage("a39-2"), 242, 476, 2, 0,218);
			renderer.drawAtFrameAlpha(view.getImage("a39"), 78, 502, 1, 0,218);
			break;
		case 7:
			renderer.drawAtFrame(view.getImage("a17"), 270, 486, 0, 0);
			break;
		}

		
		renderer.draw(view.getImage("a1-1"));
		renderer.draw(view.getImage("h22")); //掛け少
		renderer.draw(view.getImage("h23")); //掛け多

		renderer.draw(view.getImage("a78-2"));
		renderer.draw(view.getImage("a77"));

		int frame;
		switch(pageIndex)
		{
		case 4:
			// The value advances every 5 ticks and cycles through 10 steps. The first sparkle
			// shows frames 0–3 on steps 0–3. The second shows frames 1–4 on steps 5–8. The third
			// shows frames 0–3 on steps 6–9. Step 4 draws nothing; for example, animTick 47 gives
			// 47/5 = 9, so frame 9 shows only the third sparkle at frame 3.
			frame = animTick / 5 % 10;
			if (frame < 4)
			{
				renderer.drawAtFrame(view.getImage("a72"), 182, 494, frame, 0);
			}
			if (frame > 4 && frame < 9)
			{
				renderer.drawAtFrame(view.getImage("a72"), 270, 454, frame - 4, 0);
			}
			if (frame > 5)
			{
				renderer.drawAtFrame(view.getImage("a72"), 318, 510, frame - 6, 0);
			}
			break;
		case 7:
			renderer.drawAtFrame(view.getImage("a22"), 350, 560, 0, 0);
			renderer.drawAtFrame(view.getImage("a21"), 422, 626, 0, 0);

			// Reduces to animTick % 12, so the frame changes every tick. Each of the three
			// sparkles moves 12 pixels right and 6 down per step. It ramps its frame up and then
			// back down, starting 3 and 5 steps after the previous sparkle.
			frame = animTick * 5 / 5 % 12;
			if (frame < 4)
			{
				renderer.drawAtFrame(view.getImage("a72"), 282 + frame * 12, 486 + frame * 6, frame, 0);
			}
			else if (frame < 7)
				renderer.drawAtFrame(view.getImage("a72"), 282 + frame * 12, 486 + frame * 6, 6-frame, 0);
			if (frame > 2)
			{
				if (frame < 7)
					renderer.drawAtFrame(view.getImage("a72"), 362 + frame * 12, 572 + frame * 6, frame - 2, 0);
				else if (frame < 10)
					renderer.drawAtFrame(view.getImage("a72"), 362 + frame * 12, 572 + frame * 6, 9 - frame, 0);
			}
			if (frame > 4)
			{
				if (frame < 9)
					renderer.drawAtFrame(view.getImage("a72"), 424 + frame * 12, 626 + frame * 6, frame - 2, 0);
				else if (frame < 12)
					renderer.drawAtFrame(view.getImage("a72"), 424 + frame * 12, 626 + frame * 6, 11 - frame, 0);
			}
			// Turns 0–5 into the ping-pong sequence 0, 1, 2, 3, 3, 2. The y position also bobs by
			// up to 2 pixels every other tick.
			frame = animTick % 6;
			if (frame == 4)
				frame = 3;
			else if (frame == 5)
				frame = 2;
			renderer.drawAtPixelsFrame(view.getImage("a68"),36, 512 - animTick / 2 % 3, 0, frame); //盛り合わせ 
			break;
		case 8:
		case 9:
			if (pageIndex == 8)
			{
				// On page 8 only, a69 cycles through four frames every 5 ticks, and its y position
				// rises by one pixel per frame.
				renderer.drawAtPixelsFrame(view.getImage("a69"),-60, 6-animTick / 5 % 4, 0,animTick / 5 % 4); //お皿
			}
			frame = animTick / 5 % 10;
			if (frame < 4)
			{
				renderer.drawAtFrame(view.getImage("a72"), 214, 492, frame, 0);
			}
			if (frame > 4 && frame < 9)
			{
				renderer.drawAtFrame(view.getImage("a72"), 302, 452, frame - 4, 0);
			}
			if (frame > 5)
			{
				renderer.drawAtFrame(view.getImage("a72"), 350, 508, frame - 6, 0);
			}

			// The same three-sparkle cycle as the first group, at a new spot. Adding 30 ticks
			// shifts it 6 steps ahead, and later groups shift by 50 and 80 ticks, so the groups
			// twinkle out of step.
			frame = (animTick + 30) / 5 % 10;
			if (frame < 4)
			{
				renderer.drawAtFrame(view.getImage("a72"), -44, 252, frame, 0);
			}
			if (frame > 4 && frame < 9)
			{
				renderer.drawAtFrame(view.getImage("a72"), 44, 212, frame - 4, 0);
			}
			if (frame > 5)
			{
				renderer.drawAtFrame(view.getImage("a72"), 92, 268, frame - 6, 0);
			}

			frame = (animTick + 50) / 5 % 10;
			if (frame < 4)
			{
				renderer.drawAtFrame(view.getImage("a72"), -12, 624, frame, 0);
			}
			if (frame > 4 && frame < 9)
			{
				renderer.drawAtFrame(view.getImage("a72"), 76, 584, frame - 4, 0);
			}
			if (frame > 5)
			{
				renderer.drawAtFrame(view.getImage("a72"), 124, 640, frame - 6, 0);
			}

			frame = (animTick + 80) / 5 % 10;
			if (frame < 4)
			{
				renderer.drawAtFrame(view.getImage("a72"), 96, 346, frame, 0);
			}
			if (frame > 4 && frame < 9)
			{
				renderer.drawAtFrame(view.getImage("a72"), 184, 306, frame - 4, 0);
			}
			if (frame > 5)
			{
				renderer.drawAtFrame(view.getImage("a72"), 232, 362, frame - 6, 0);
			}
			break;
		case 10:
		case 11:
			// a78-2 and a77 are drawn again so the moving gauge bar sits between them, above the
			// copies drawn earlier.
			renderer.draw(view.getImage("a78-2"));
			// The bar's x slides with the timer. At 320 it gives 502 - (0/960)*464 = 502, a full
			// gauge. At 0 it gives 502 - 464 = 38, the empty position used on page 12.
			renderer.drawAtPixels(view.getImage("a78-1"), 502 - ((960.0f - timer * 3.0f) / 960.0f) * 464, 7);
			renderer.draw(view.getImage("a77"));

			// The timer picks one of four images in bands of 64. Above 255, and at 0, none is
			// drawn.
			if (timer < 256)
			{
				if (timer > 192)
					renderer.draw(view.getImage("a51"));
				else if (timer > 128)
					renderer.draw(view.getImage("a52"));
				else if (timer > 64)
					renderer.draw(view.getImage("a53"));
				else if (timer > 0)
					renderer.draw(view.getImage("a54"));
			}
			renderer.draw(view.getImage("h22")); //掛け少
			renderer.draw(view.getImage("h23")); //掛け多
			break;
		case 12:
			renderer.draw(view.getImage("a78-2"));
			renderer.drawAtPixels(view.getImage("a78-1"), 38, 7);
			renderer.draw(view.getImage("a77"));
			renderer.drawAtPixels(view.getImage("a54"), 307, 41);
			renderer.draw(view.getImage("h22")); //掛け少
			renderer.draw(view.getImage("h23")); //掛け多

			// During the first 20 ticks the two a73 halves slide in from the sides by 13.5 pixels
			// per remaining tick, and a74 drops in from above. At timer 0, for example, a73-1
			// starts at 270 + 20*13.5 = 540.
			if (timer < 20)
			{
				renderer.drawAtPixels(view.getImage("a73-1"), 270 + ((20 - timer) * 13.5f) , 0);
				renderer.drawAtPixels(view.getImage("a73-2"), -((20 - timer) * 13.5f), 0);
				renderer.drawAtPixelsFrame(view.getImage("a74"), 4, -(74 + (20 - timer) * 12.8f), 0,timer / 4 % 4);
			}
			else
			{
				renderer.drawAtPixels(view.getImage("a73-1"), 270, 0);
				renderer.drawAtPixels(view.getImage("a73-2"), 0, 0);
				if (timer < 40)
					renderer.drawAtPixelsFrame(view.getImage("a74"), 0, -74, 0,timer / 4 % 4);
				else
					renderer.drawAtPixelsFrame(view.getImage("a74"), 0, -74, 0,0);
			}
			// From tick 10 onward the h6 images and a6 appear. At ticks 18–20 they fade in at
			// alpha (timer-17)*64, giving 64, 128 and 192, and after that they are drawn opaque.
			if (timer > 9)
			{
				if (timer > 20)
				{
					renderer.drawAtPixels(view.getImage("h6"), 48, 200);
					renderer.drawAtPixels(view.getImage("h6-2"), 107, 310);
				}
				else if (timer > 17)
				{
					renderer.drawAtPixelsAlpha(view.getImage("h6"), 48, 200, (timer - 17) * 64);
					renderer.drawAtPixelsAlpha(view.getImage("h6-2"), 107, 310, (timer - 17) * 64);
				}
				if (timer > 20)
				{
					renderer.drawAtPixelsFrame(view.getImage("a6"), -8, 280, 0,timer / 4 % 4);
				}
				else if (timer > 17)
				{
					renderer.drawAtPixelsFrameAlpha(view.getImage("a6"), -8, 280, 0,timer / 4 % 4,(timer - 17) * 64);
				}
				// The two figures appear in turn, after 40 and then 60 ticks.
				if (timer > 40)
				{
					String digits = "38";
					// Integer arithmetic: for two digits this is 1*48/2 + 270 = 294, which centres
					// the figure on x = 270. The b8 suffix goes at 294, and the digits are drawn
					// right to left at 246, then 198.
					ftx = (digits.length() - 1) * 48 / 2 + 270;
					renderer.drawAtPixelsFrame(view.getImage("b8"),ftx,468,1,0);
					ftx -= 48;
					for (i = digits.length() - 1; i >= 0; i--)
					{
						// Each digit selects a cell in the a76 sheet, with 8 columns per row.
						// Digit 8 maps to column 0 of row 1, and digits 0–7 map to row 0.
						frame = Integer.parseInt("38".substring(i,i + 1));
						renderer.drawAtPixelsFrame(view.getImage("a76"),ftx,420,frame % 8,frame / 8);
						ftx -= 48;
					}
				}
				if (timer > 60)
				{
					String digits = "12872";
					// Five digits give 4*48/2 + 270 = 366 for the suffix, with the digits at 318
					// down to 126.
					ftx = (digits.length() - 1) * 48 / 2 + 270;
					renderer.drawAtPixelsFrame(view.getImage("b8"),ftx,584,0,0);
					ftx -= 48;
					for (i = digits.length() - 1; i >= 0; i--)
					{
						frame = Integer.parseInt("12872".substring(i,i + 1));
						renderer.drawAtPixelsFrame(view.getImage("a76"),ftx,536,frame % 8,frame / 8);
						ftx -= 48;
					}
				}
			}
			break;
		case 13:
			// Page 13 shows the finished state of page 12 with no intro or delays.
			renderer.drawAtPixels(view.getImage("a73-1"), 270, 0);
			renderer.drawAtPixels(view.getImage("a73-2"), 0, 0);
			if (timer < 40)
				renderer.drawAtPixelsFrame(view.getImage("a74"), 0, -74, 0,timer / 4 % 4);
			else
				renderer.drawAtPixelsFrame(view.getImage("a74"), 0, -74, 0,0);
			renderer.drawAtPixels(view.getImage("h6"), 48, 200);
			renderer.drawAtPixels(view.getImage("h6-2"), 107, 310);
			renderer.drawAtPixelsFrame(view.getImage("a6"), -8, 280, 0,timer / 4 % 4);

			String digits = "38";
			ftx = (digits.length() - 1) * 48 / 2 + 270;
			renderer.drawAtPixelsFrame(view.getImage("b8"),ftx,468,1,0);
			ftx -= 48;
			for (i = digits.length() - 1; i >= 0; i--)
			{
				frame = Integer.parseInt("38".substring(i,i + 1));
				renderer.drawAtPixelsFrame(view.getImage("a76"),ftx,420,frame % 8,frame / 8);
				ftx -= 48;
			}
			digits = "12872";
			ftx = (digits.length() - 1) * 48 / 2 + 270;
			renderer.drawAtPixelsFrame(view.getImage("b8"),ftx,584,0,0);
			ftx -= 48;
			for (i = digits.length() - 1; i >= 0; i--)
			{
				frame = Integer.parseInt("12872".substring(i,i + 1));
				renderer.drawAtPixelsFrame(view.getImage("a76"),ftx,536,frame % 8,frame / 8);
				ftx -= 48;
			}
			break;
		}
		renderer.draw(view.getImage("h24"));
		// Once the text has finished scrolling, the h3 variant stays fixed by page number modulo
		// 3. While the text is still scrolling, the variant cycles every 4 ticks.
		if (textLabel.isFinished()) {
			if (pageIndex % 3 == 0)
				renderer.drawAt(view.getImage("h3"),0,922);
			if (pageIndex % 3 == 1)
				renderer.drawAt(view.getImage("h3-2"),0,922);
			if (pageIndex % 3 == 2)
				renderer.drawAt(view.getImage("h3-3"),0,922);
		} else {
			if (animTick / 4 % 3 == 0)
				renderer.drawAt(view.getImage("h3"),0,922);
			if (animTick / 4 % 3 == 1)
				renderer.drawAt(view.getImage("h3-2"),0,922);
			if (animTick / 4 % 3 == 2)
				renderer.drawAt(view.getImage("h3-3"),0,922);
		}
		renderer.drawAt(view.getImage("h5"),276,922);
		// Page 0 has no back arrow, which matches the hit test that ignores it there. Pressed
		// images show while pendingAction holds that arrow's code.
		if (pageIndex != 0)
		{
			if (pendingAction == 1)
				renderer.draw(view.getImage("h11"));
			else
				renderer.draw(view.getImage("h10"));
		}
		if (pageIndex == lastPageIndex)
		{
			if (pendingAction == 2)
				renderer.draw(view.getImage("h13"));
			else
				renderer.draw(view.getImage("h12"));
		}
		else
		{
			if (pendingAction == 2)
				renderer.draw(view.getImage("h9"));
			else
				renderer.draw(view.getImage("h8"));
		}
		// While paused the text is not drawn, although the rest of the scene still is.
		if (!paused) {
			text.setFontSize(16);
			text.setColor(ThemeColors.TEXT);
			textLabel.draw(text, 236, 710);
		}
		// Pointer hints on certain pages bob by 0, 4 or 8 pixels, and the h7 arrow by 0, 8 or 16
		// pixels, changing every 10 ticks.
		switch(pageIndex)
		{
		case 0:
			renderer.drawAtPixelsFrame(view.getImage("h0"), 340, 670 - animTick / 10 % 3 * 4, 2, 0);
			break;
		case 1:
			renderer.drawAtPixelsFrame(view.getImage("h0"), 214, 670 - animTick / 10 % 3 * 4, 2, 0);
			break;
		case 3:
			renderer.drawAtPixelsFrame(view.getImage("h0"), 418 + (animTick / 10 % 3 * 4), 464 + (animTick / 10 % 3 * 4), 0, 0);
			break;
		case 4:
			renderer.drawAtPixelsFrame(view.getImage("h0"), 268 + (animTick / 10 % 3 * 4), 334, 1, 0);
			break;
		case 5:
			renderer.drawAtFrame(view.getImage("h7"), 460, 707 - animTick / 10 % 3 * 8, 1, 0); 
			break;
		case 6:
			renderer.drawAtFrame(view.getImage("h7"), 460, 707 + animTick / 10 % 3 * 8, 0, 0); 
			break;
		case 11:
			renderer.drawAtPixelsFrame(view.getImage("h0"), 102 - animTick / 10 % 3 * 4, 18 - animTick / 10 % 3 * 4, 0, 0);
			break;
		}
		drawSoundButton(renderer, view);
		drawStartButton(renderer, view);
		// Frame 1 is the pressed look, shown while a press on the return button is pending.
		if (pendingAction == 5)
			renderer.drawAtFrame(view.getImage("return"), 264, 898,1,0);
		else
			renderer.drawAtFrame(view.getImage("return"), 264, 898,0,0);
	}

    @Override
    protected boolean onStartTouched(GLView view, float tx,float ty) {
        boolean touched = false;
        float x = view.getImage("start-1").getX();
        float y = view.getImage("start-1").getY();
        tx *= ScreenInfo.getScaleX();
        ty *= ScreenInfo.getScaleY();
        if ((tx > x && tx < x + 194) &&
            (ty > y && ty < y + 56) && startPressed) {
            playButtonSe();
            startPressed = false;
            setStatus(102);
            stopAudio();
            touched = true;
        }
        else
            startPressed = false;
        return touched;
    }
    @Override
    protected boolean onSoundPressed(GLView view, float tx, float ty) {
		boolean pressed = true;
		tx *= ScreenInfo.getScaleX();
		ty *= ScreenInfo.getScaleY();
		if (tx > 2 && tx < 2 + 64 && ty > 50 && ty < 50 + 64)
			soundPressed = true;
		else
			pressed = false;
        return pressed;
	}
	@Override
	protected boolean onSoundTouched(GLView view, float tx,float ty) {
		boolean touched = true;
		tx *= ScreenInfo.getScaleX();
		ty *= ScreenInfo.getScaleY();
		if (tx > 2 && tx < 2 + 64 && ty > 50 && ty < 50 + 64 && soundPressed)
		{
			setMuted(!SoundManager.getInstance().isMuted());
			soundPressed = false;
		} else {
            soundPressed = false;
			touched = false;
		}
        return touched;
	}

}
