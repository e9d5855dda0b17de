/*
 * Drives the game's OpenGL frame loop. Each drawWithEvent call advances an asset-loading state
 * machine, then runs either the intro (logo fade, then the title scene) or the current scene. It
 * turns scene statuses and one input flag into listener codes and plays a four-phase fade between
 * scenes. Scene numbers 1–6 are the screens built in createScene. onPause sends loading back to
 * the start and sets needsRestore, which makes the state machine reload the assets of the scene
 * that was next.
 */
package com.d3.oden.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.d3.oden.game.BaseScreen;
import com.d3.oden.game.ExplanationScreen;
import com.d3.oden.game.GameScreen;
import com.d3.oden.game.StackScreen;
import com.d3.oden.game.TitleScene;
import com.d3.oden.game.TutorialScreen;
import com.d3.oden.game.TutorialScreen2;
import com.allelia.lib.color.ThemeColors;
import com.allelia.lib.core.ContextException;
import com.allelia.lib.core.GameConfig;
import com.allelia.lib.core.ScreenInfo;
import com.allelia.lib.file.KvStore;
import com.allelia.lib.gl.InputEvent;
import com.allelia.lib.gl.GLRendererListener;
import com.allelia.lib.gl.GLView;
import com.allelia.lib.render.SpriteRenderer;
import com.allelia.lib.render.TextOverlayView;
import com.allelia.lib.sound.SoundManager;
import com.allelia.lib.util.Log2;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 画像系の処理を担当する。
 *
 */
public class MainLayout extends BaseLayout implements GLRendererListener {
	
	private GLView glView;
	private SpriteRenderer renderer;
	private TextOverlayView overlayText;
	private LoadingView loadingView;
	private KvStore store;
	/**
	 * Stays null until the intro creates the title scene; the running branch of drawWithEvent is
	 * reached only after that, because currentScene is then nonzero.
	 */
	private BaseScreen scene;
	
	// --- State management ---
	private final int stateInit = 0;
	
	/**
	 * Load flow: boot assets, then the logo fade (AfterBoot), then one of the request states 3–7.
	 * Each request state moves to SceneLoading, which waits until the assets report status 1 and
	 * then moves to Running.
	 */
	private final int stateBootLoad = 1;
	private final int stateAfterBoot = 2;
	
	private final int stateMainLoad = 3; 
	private final int stateGame1Load = 4;
	private final int stateGame2Load = 5;
	
	private final int stateHowto1Load = 6;
	private final int stateHowto2Load = 7;
	
	private final int stateSceneLoading = 8;
	private final int stateRunning = 9;

	// 画像名一覧
	private final String[] resourceNames = new String[] {
			"d3plogo","catch1-1","catch2-1","on","off","run","stop","return","return2","title1","title2",
			"b8",
			"a4",
			"a37","a38","a39","a39-2","a64","a65","a66","a67","a75","a76","a77","a78-1","a78-2",
			"h1","h2","h3","h3-2","h3-3","h4","h5","h6", "h6-2","h7",
			"start-1", "start-2"};
	
	/**
	 * currentScene is the scene on screen (0 during the intro). nextScene is what the scene's
	 * update asked for. pendingScene is what dismissDialog chose, and when it differs from
	 * currentScene it overrides nextScene.
	 */
	private int currentScene = 0;
	private int nextScene = 0;
	private int pendingScene = 0;
	
	private int loadState = stateInit;
	private int logoAlpha = 0;
	/**
	 * Phase 0 is idle, 1 fades the catch image in, 2 waits for assets, 3 fades out. The alpha
	 * moves 15 per frame, so each fade takes 17 frames (255/15).
	 */
	private int transitionPhase = 0;
	private int transitionAlpha = 0;
	/**
	 * Set by onPause. The boot step then jumps to nextScene's assets, and once running, code 15 is
	 * sent again if a dialog was open.
	 */
	private boolean needsRestore = false;
	
	// timing fields
	private int transitionTarget = 0;
	private int drawFrameCount = 0;
	private long sceneStartTime;
	
	// FPS計測
	long fpsStartTime = 0;
	int fpsFrameCount = 0;
	int fpsWindow = 0;
	long fps = 0;
	
	/**
	 * コンストラクタ
	 * @param root
	 */
	public MainLayout(ViewGroup root){
		
		Context ctx = null;
		try {
			ctx = ScreenInfo.getContext();
		} catch (ContextException e){
			e.printStackTrace();
			// Without a Context the constructor returns here, leaving glView, overlayText,
			// loadingView and store null.
			return;
		}
		
		//Android依存初期化
        SoundManager.getInstance().loadAssets("sound");
        
		/* glSurface設定。画像経由での描画を行なう */
        FrameLayout frame = new FrameLayout(ctx);
        frame.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        //Android依存初期化終わり
        
        glView = new GLView(ctx, this);
    	glView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		frame.addView(glView);
        
		/* テキスト表示のためのSurface */
		overlayText = new TextOverlayView(ctx);
		overlayText.setFontSize(16f);
		overlayText.updateTextSize();
		overlayText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		frame.addView(overlayText);
		
		/* NOW LOADING アニメーション */
		loadingView = new LoadingView(ctx);
		loadingView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		frame.addView(loadingView);
		
		// A FrameLayout draws children in the order they were added, so the loading view sits
		// above the text overlay, which sits above the GL surface.
		root.addView(frame);
		
		store = new KvStore();
	}
	
	/**
	 * Returns the next load state for one frame. Request states start an async load and move on at
	 * once; wait states stay put until getLoadAssetsStatus returns 1. Example after a pause with
	 * nextScene 3: Init, BootLoad (until ready), Game2Load, SceneLoading, Running.
	 */
	private int advanceLoadState(GL10 gl, int currentState) {
		switch (currentState) {
			case stateInit:
				SoundManager.getInstance().loadAllAssets();
				glView.loadImageAssetsAsync(gl, "boot.dat");
				return stateBootLoad;
			case stateBootLoad:
				if (glView.getLoadAssetsStatus() == 1) {
					// After a pause, the logo is skipped and the asset set of the scene that was
					// next is loaded; scenes 1 and 4 both use main.dat.
					if (needsRestore) {
						if (nextScene == 2) return stateGame1Load;
						if (nextScene == 3) return stateGame2Load;
						if (nextScene == 5) return stateHowto1Load;
						if (nextScene == 6) return stateHowto2Load;
						return stateMainLoad;
					}
					return stateAfterBoot;
				}
				return stateBootLoad;
			case stateMainLoad:
				glView.loadImageAssetsAsync(gl, "main.dat");
				return stateSceneLoading;
			case stateGame1Load:
				glView.loadImageAssetsAsync(gl, "game1.dat");
				return stateSceneLoading;
			case stateGame2Load:
				glView.loadImageAssetsAsync(gl, "game2.dat");
				return stateSceneLoading;
			case stateHowto1Load:
				glView.loadImageAssetsAsync(gl, "howto1.dat");
				return stateSceneLoading;
			case stateHowto2Load:
				glView.loadImageAssetsAsync(gl, "howto2.dat");
				return stateSceneLoading;
			case stateSceneLoading:
				if (glView.getLoadAssetsStatus() == 1) {
					// This time feeds the one-second hold in updateIntro and the 500 ms minimum in
					// transition phase 2.
					sceneStartTime = System.currentTimeMillis();
					return stateRunning;
				}
				return stateSceneLoading;
			case stateRunning:
				if (needsRestore) {
					needsRestore = false;
					if (isDialogShowing()) {
						notifyListener(15);
					}
				}
				return stateRunning;
			default:
				return currentState;
		}
	}
	
	// 遷移先と現在のシーンに応じたキャッチ画像を描画する
	private void drawCatchImage(SpriteRenderer gl, int alpha, int target) {
		switch (target) {
			case 2:
			case 5:
				gl.drawAlpha(glView.getImage("catch1-1"), alpha);
				return;
			case 3:
			case 6:
				gl.drawAlpha(glView.getImage("catch2-1"), alpha);
				return;
			case 1:
				// When returning to scene 1, coming from 3 or 6 shows catch2-1 and coming from 2
				// or 5 shows catch1-1; any other origin shows catch2-1.
				if (currentScene == 2 || currentScene == 3 || currentScene == 5 || currentScene == 6) {
					if (currentScene == 3 || currentScene == 6) {
						gl.drawAlpha(glView.getImage("catch2-1"), alpha);
						return;
					}
					gl.drawAlpha(glView.getImage("catch1-1"), alpha);
					return;
				}
				gl.drawAlpha(glView.getImage("catch2-1"), alpha);
				return;
			default:
				gl.drawAlpha(glView.getImage("catch1-1"), alpha);
				return;
		}
	}
	
	private static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    static {
    	decodeOptions.inScaled = false;
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
	}
    
	
	private void drawLogo(SpriteRenderer gl, TextOverlayView text) {
		
		gl.drawAlpha(glView.getImage("d3plogo"), logoAlpha);
	}
	
	/**
	 * Draws nothing while boot assets load. The logo then fades in by 8 per frame, reaching 255 in
	 * 32 frames; at that point the store is loaded, the mute flag restored and main assets
	 * requested. After those assets have run for more than a second, the title scene is created,
	 * and setting currentScene to 1 ends the intro.
	 */
	private void updateIntro(GL10 gl, TextOverlayView text) {
		if (loadState <= stateBootLoad) {
			return;
		}
		drawLogo(renderer, text);
		
		if (loadState == stateAfterBoot) {
			logoAlpha += 8;
			if (logoAlpha >= 255) {
				logoAlpha = 255;
				store.load();
				SoundManager.getInstance().setMuted(store.getBoolean("sound"));
				loadState = stateMainLoad;
			}
		} else if (loadState != stateRunning || System.currentTimeMillis() - sceneStartTime <= 1000) {
		} else {
			scene = new TitleScene(store);
			currentScene = 1;
			nextScene = currentScene;
			pendingScene = currentScene;
		}
	}
	
	
	/**
	 * Unknown numbers return the current scene, so an unmatched target keeps the old screen.
	 */
	private BaseScreen createScene(int targetScene) {
		switch (targetScene) {
			case 1:
				return new TitleScene(store);
			case 2:
				return new GameScreen(store);
			case 3:
				return new StackScreen(store);
			case 4:
				return new ExplanationScreen(store);
			case 5:
				return new TutorialScreen();
			case 6:
				return new TutorialScreen2();
			default:
				return scene;
		}
	}
	

	/**
	 * Saves the mute flag under "sound", which updateIntro reads back at the next start; does
	 * nothing if the constructor returned early.
	 */
	private void saveSoundState() {
		if (store != null) {
			store.putBoolean("sound", SoundManager.getInstance().isMuted());
			store.save();
		}
	}
	
	
	/**
	 * Turns a confirmed dialog code into a pending scene: 10 and 18 lead to scene 1, 16 to scene 2
	 * and 17 to scene 3. The dialog flag is cleared and transitioning is set, so input stays
	 * blocked until drawWithEvent picks up pendingScene. Any other code changes nothing.
	 */
	@Override
	public void dismissDialog(int confirmedState) {
		
		Log2.logVerbose("[TopLayout:::dismissDialog] NextScene " + confirmedState);
		
		switch(confirmedState){
		
			case 10:
				Log2.logVerbose("[TopLayout:::dismissDialog] NextScene = Scene.TITLE");
				pendingScene = 1;
				setDialogShowing(false);
				setTransitioning(true);
				break;
				
			case 16:
				Log2.logVerbose("[TopLayout:::dismissDialog] NextScene = Scene.TITLE");
				pendingScene = 2;
				setDialogShowing(false);
				setTransitioning(true);
				break;
				
			case 17:
				Log2.logVerbose("[TopLayout:::dismissDialog] NextScene = Scene.TITLE");
				pendingScene = 3;
				setDialogShowing(false);
				setTransitioning(true);
				break;
				
			case 18:
				Log2.logVerbose("[TopLayout:::dismissDialog] NextScene = GAME TO TITLE");
				pendingScene = 1;
				setDialogShowing(false);
				setTransitioning(true);
				break;
				
		}
	
	}
	
	// GLRendererListenerインターフェース実装
	@Override
	public void surfaceCreated(GL10 gl, EGLConfig config) {
		Log2.logVerbose("[MainLayout:::glSurfaceCreated] thread name:" + Thread.currentThread().getName());

	}
	
	@Override
	public void surfaceChanged(GL10 gl, int w, int h) {
		Log2.logVerbose("[MainLayout:::onSurfaceChanged] thread name:" + Thread.currentThread().getName());
		// The renderer is created once and kept across later surface changes.
		if (renderer == null) {
			renderer = new SpriteRenderer(gl);
		}
		renderer.setClearColor(0, 0, 0);
	}
	
	/**
	 * The order within a frame matters: loading advances first, then the intro or the scene logic
	 * runs, then the transition step draws the catch image over everything at transitionAlpha.
	 */
	@Override
	public void drawWithEvent(GL10 gl, InputEvent event) {
		/* OpenGLレンダリングメイン */
		if (drawFrameCount == 0) {
			Log2.logVerbose("[MainLayout:::glDrawFrame] thread name:" + Thread.currentThread().getName());
		}
		
		// FPS計測の開始時刻
		if (fpsFrameCount == 0) {
			fpsStartTime = System.currentTimeMillis();
		}
		fpsFrameCount++;
		
		if (fpsFrameCount >= GameConfig.getTargetFps()) {
			// FPS is measured over a window of target-FPS frames. With a target of 60 and 1200 ms
			// elapsed, 1200/60 gives 20 ms per frame and fps is 1000/20 = 50; integer division
			// truncates.
			fps = 1000L / ((System.currentTimeMillis() - fpsStartTime) / GameConfig.getTargetFps());
			Log2.logDebug("GL FPS => " + fps);
			fpsFrameCount = 0;
		}
		
		overlayText.beginDraw();
        renderer.setClearColor(ThemeColors.BACKGROUND);
		renderer.clear();

        loadState = advanceLoadState(gl, loadState);

        if (currentScene == 0) {
            updateIntro(gl, overlayText);
        } else {
            // While assets reload after a pause, only the restore notice is drawn; the scene is
            // neither updated nor drawn.
            if (loadState != stateRunning) {
                if (needsRestore) {
                    // 復帰中の表示
                    overlayText.setFontSize(24f);
                    overlayText.setColor(ThemeColors.TEXT);
                    overlayText.drawText("復帰処理中");
                    overlayText.endDraw();
                    return;
                }
            } else {
                if (event != null) {
                    Log2.logVerbose("[GLRenderer] ACTION ::: " + event.getFlags() + " :: " + isBusy());

                    // Input is handled only while no transition phase is active.
                    if (transitionPhase == 0) {
                        // When nothing is busy, the 0x1000 flag opens a dialog: on the title only
                        // if its result is 0 (code 99), elsewhere with code 10. If a dialog is
                        // already open, code 14 is sent instead.
                        if ((event.getFlags() & 0x1000) > 0) {
                            if (!isBusy()) {
                                if (currentScene == 1) {
                                    if (scene.getResult() == 0) {
                                        notifyListener(99);
                                        setDialogShowing(true);
                                    }
                                } else if (currentScene == 2 || currentScene == 2) {
                                    notifyListener(10);
                                    setDialogShowing(true);
                                } else {
                                    notifyListener(10);
                                    setDialogShowing(true);
                                }
                            } else if (isDialogShowing()) {
                                notifyListener(14);
                            }
                        }
                        // Scene input is skipped while busy, so a dialog or a transition freezes
                        // the scene's controls.
                        if (!isBusy()) {
                            scene.processEvent(event, glView);
                        }
                    }
                }

                // The scene keeps updating and drawing while busy and is told so through the last
                // argument; the return value is the scene it wants next.
                nextScene = scene.update(renderer, overlayText, glView, isBusy());

                // Statuses 101–104 request dialogs with codes 10, 16, 17 and 18. Resetting the
                // status to 100 keeps each request from firing again on the next frame.
                if (scene.getStatus() == 101) {
                    notifyListener(10);
                    scene.setStatus(100);
                    setDialogShowing(true);
                }
                if (scene.getStatus() == 102) {
                    notifyListener(16);
                    scene.setStatus(100);
                    setDialogShowing(true);
                }
                if (scene.getStatus() == 103) {
                    notifyListener(17);
                    scene.setStatus(100);
                    setDialogShowing(true);
                }
                if (scene.getStatus() == 104) {
                    notifyListener(18);
                    scene.setStatus(100);
                    setDialogShowing(true);
                }
            }

            // A scene chosen through dismissDialog takes priority over what update returned.
            if (pendingScene != currentScene) {
                nextScene = pendingScene;
            }

            if (nextScene != currentScene) {
                if (transitionPhase == 0) {
                    // The recorded target picks the loading text position and the catch image for
                    // the whole transition.
                    transitionTarget = nextScene;
                    setTransitioning(true);
                    transitionPhase = 1;
                } else if (transitionPhase == 1) {
                    transitionAlpha += 15;
                    // Once the fade-in is complete, the loading animation starts only for moves
                    // into scenes 2, 3, 5 or 6, or from them back to 1. It is placed at x 330 for
                    // 2 and 5 and at x 40 for 3 and 6.
                    if (transitionAlpha >= 255) {
                        loadingView.setFontSize(20f);
                        if (transitionTarget == 2) {
                            loadingView.setPos(330);
                            loadingView.start();
                        } else if (transitionTarget == 3) {
                            loadingView.setPos(40);
                            loadingView.start();
                        } else if (transitionTarget == 5) {
                            loadingView.setPos(330);
                            loadingView.start();
                        } else if (transitionTarget == 6) {
                            loadingView.setPos(40);
                            loadingView.start();
                        } else if (transitionTarget == 1 && (currentScene == 2 || currentScene == 3 || currentScene == 5 || currentScene == 6)) {
                            if (currentScene == 2 || currentScene == 5) {
                                loadingView.setPos(330);
                            } else {
                                loadingView.setPos(40);
                            }
                            loadingView.start();
                        }

                        // The new scene is built before its assets are requested. A move between
                        // scenes that share main.dat, such as 1 to 4 or 4 to 1, needs no loading
                        // and goes straight to Running.
                        scene = createScene(nextScene);
                        sceneStartTime = System.currentTimeMillis();
                        transitionPhase = 2;

                        if (nextScene == 2) {
                            glView.setImages(resourceNames);
                            loadState = stateGame1Load;
                        } else if (nextScene == 3) {
                            glView.setImages(resourceNames);
                            loadState = stateGame2Load;
                        } else if (nextScene == 5) {
                            glView.setImages(resourceNames);
                            loadState = stateHowto1Load;
                        } else if (nextScene == 6) {
                            glView.setImages(resourceNames);
                            loadState = stateHowto2Load;
                        } else if (currentScene == 0 || currentScene == 2 || currentScene == 3 || currentScene == 5 || currentScene == 6) {
                            glView.setImages(resourceNames);
                            loadState = stateMainLoad;
                        } else {
                            loadState = stateRunning;
                        }
                    }
                } else if (transitionPhase == 2) {
                    // Waits for Running, then stops the loading thread. For scenes other than 2
                    // and 3 it also holds at least 500 ms past sceneStartTime before fading out.
                    if (loadState == stateRunning) {
                        loadingView.stop();
                        if (nextScene == 2 || nextScene == 3) {
                            saveSoundState();
                            setTransitioning(false);
                            transitionPhase = 3;
                        } else if (System.currentTimeMillis() - sceneStartTime > 500) {
                            saveSoundState();
                            setTransitioning(false);
                            transitionPhase = 3;
                        }
                    }
                } else {
                    // At zero the new scene becomes current, and pendingScene is synced so the
                    // pendingScene check above stops triggering.
                    transitionAlpha -= 15;
                    if (transitionAlpha <= 0) {
                        currentScene = nextScene;
                        pendingScene = currentScene;
                        transitionAlpha = 0;
                        transitionPhase = 0;
                        setTransitioning(false);
                    }
                }

                drawCatchImage(renderer, transitionAlpha, transitionTarget);
            }
        }
		
        drawFrameCount++;
		if (drawFrameCount > 11999) {
			// Wraps to 100 rather than 0, so the first-frame log runs only once.
			drawFrameCount = 100;
		}
		overlayText.endDraw();
	}
	
	
	@Override
	public void drawFrame(GL10 gl) {
		// This callback only stops all sounds and draws nothing.
		SoundManager.getInstance().stopAll();
	}
	
	@Override
    public void onEnter() {
    	setDialogShowing(false);
	}
	
	@Override
	public void onPause() {
		// After saving and stopping everything, loading is reset to stateInit with needsRestore
		// set, so the next frames reload boot assets and then the assets of nextScene.
		saveSoundState();
		
		if(glView != null){
			glView.onPause();
		}
		
		if(loadingView != null){
			loadingView.stop();
		}
        SoundManager.getInstance().stopAll();
        loadState = stateInit;
        needsRestore = true;
	}

	@Override
	public void onResume() {
		if(glView != null){
			glView.onResume();
		}
	}

	@Override
	public void onDestroy() {
	}
	
	
}
