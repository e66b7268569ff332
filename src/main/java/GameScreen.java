/*
 * Runs the game loop on a full-screen canvas: run repaints and sleeps to hold a fixed frame
 * period, and each paint advances the game through GameController update and then render. Key
 * events leave a one-frame action in pressedAction and a held value in heldKeys, both static.
 * paint clears pressedAction after update, so one frame handles a press. Show and hide
 * notifications toggle the active flag.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends FullCanvas implements Runnable
{
	public static int canvasWidth;
	public static int canvasHeight;
	
	private static byte paintCount;
	
	public static GameScreen instance = null;

	public static boolean running = true;
	private static boolean notShown = false;
	
	public static int frameDelayMs;
	
	private int sleepMs;

	public static int pressedAction;
	
	private static short heldKeys = 0;

	public static boolean active = false;
	public static boolean wasHidden = false;

	public GameScreen()
	{
		instance = this;
		frameDelayMs = 60;
		canvasWidth = getWidth();
		canvasHeight = getHeight();
	}
	
	protected final void paint( Graphics g )
	{

		if( !isShown() )
		{
			return;
		}
		
		// Elapsed time is clamped to 500 ms so that a long stall cannot become one huge step; a
		// gap over 3000 ms is also reported through wasHidden.
		Util.updateTime();

		if( Util.elapsedTime > 500 )
		{
			if( Util.elapsedTime > 3000 )
			{
				wasHidden = true;
			}

			Util.elapsedTime = 500;
		}

		// During the first ten paints the size is re-read, and the height only grows, taking the
		// larger of getHeight and the clip height.
		if( paintCount < 10 )
		{
			canvasWidth = getWidth();

			int height;

			if( ( height = getHeight() ) > canvasHeight )
			{
				canvasHeight = height;
			}

			int clipHeight;

			if( ( clipHeight = g.getClipHeight() ) > canvasHeight )
			{
				canvasHeight = clipHeight;
			}

			paintCount++;
		}
		
		// Update runs before pressedAction is cleared and before the Graphics is handed to
		// Renderer, so render draws with the current context.
		GameController.instance.update();

		pressedAction = 0;

		Renderer.setGraphics( g );
		
		g.setClip( 0, 0, canvasWidth, canvasHeight );
		
		GameController.instance.render();
	}
	
	public final void run()
	{
		
		while( running )
		{
			if( !notShown )
			{
				repaint();
				serviceRepaints();
			}
			
			// Sleeps for what is left of the frame period, measured from Util.lastTime: with a 60
			// ms period and 45 ms used, it sleeps 15 ms; an overrun skips the sleep.
			sleepMs = ( int ) ( frameDelayMs - ( System.currentTimeMillis() - Util.lastTime ) );
			
			if( sleepMs > 0 )
			{
				try
				{
					Thread.sleep( sleepMs );
	            }
	            catch( InterruptedException ie )
	            {
	            	
	            }
			}
			
			notShown = !isShown();
		}

		Util.exitApp();
	}
	
	/**
	 * Each press replaces heldKeys with a single value rather than combining bits; soft and
	 * directional codes arrive as small positive or negative numbers.
	 */
	public final void keyPressed( int key )
	{
		switch( key )
		{
			case -8:
			case 8:
				pressedAction = 97;
				break;
			case -7:
			case 7:
				pressedAction = -7;
				break;
			case -6:
			case 6:
				pressedAction = -6;
				break;
			case -5:
			case 5:
				pressedAction = 8;
				break;
			case -4:
			case 4:
				pressedAction = 5;
				break;
			case -3:
			case 3:
				pressedAction = 2;
				break;
			case -2:
			case 2:
				pressedAction = 6;
				break;
			case -1:
			case 1:
				pressedAction = 1;
				break;
			case KEY_POUND:
				heldKeys = 1;
				break;
			case KEY_STAR:
				heldKeys = ( short ) 32768;
				break;
			case KEY_NUM0:
				heldKeys = 0;
				break;
			case KEY_NUM1:
				heldKeys = 128;
				break;
			case KEY_NUM2:
				pressedAction = 1;
				break;
			case KEY_NUM3:
				heldKeys = 256;
				break;
			case KEY_NUM4:
				pressedAction = 2;
				break;
			case KEY_NUM5:
				pressedAction = 8;
				break;
			case KEY_NUM6:
				pressedAction = 5;
				break;
			case KEY_NUM7:
				heldKeys = 512;
				break;
			case KEY_NUM8:
				pressedAction = 6;
				break;
			case KEY_NUM9:
				heldKeys = 1024;
				break;
		}

		// map the pressed game action to its held-key bit
		switch( pressedAction )
		{
			case 2:
				heldKeys = 2;
				break;
			case 5:
				heldKeys = 4;
				break;
			case 1:
				heldKeys = 8;
				break;
			case 6:
				heldKeys = 16;
				break;
			case 8:
				heldKeys = 64;
				break;
		}

	}

	/**
	 * A key with no game action, or a getGameAction failure, gives 0; otherwise the result uses
	 * the same action codes as keyPressed.
	 */
	private int toGameAction( int key )
	{
		int action = 0;

		try
		{
			action = getGameAction( key );
		}
		catch( Exception e )
		{	}

		switch( action )
		{
			case LEFT:
				action = 2;
				break;
			case RIGHT:
				action = 5;
				break;
			case UP:
				action = 1;
				break;
			case DOWN:
				action = 6;
				break;
			case FIRE:
				action = 8;
				break;
			default:
				action = 0;
		}

		return action;
	}
	
	/**
	 * A held direction is cleared only by releasing that same direction; for example, holding 2
	 * and releasing fire keeps it.
	 */
	public final void keyReleased( int key )
	{
		int action = toGameAction( key );

		if( heldKeys == 2 && action == 2 )
		{
			heldKeys = 0;
		}
		else if( heldKeys == 4 && action == 5 )
		{
			heldKeys = 0;
		}
		else if( heldKeys == 8 && action == 1 )
		{
			heldKeys  = 0;
		}
		else if( heldKeys == 16 && action == 6 )
		{
			heldKeys = 0;
		}
		else if( heldKeys != 2 && heldKeys != 4 && heldKeys != 8 && heldKeys != 16 )
		{
			// any other held key is cleared by any release
			heldKeys = 0;
		}
	}



	public static void setActive( boolean newActive )
	{
		if( active != newActive )
		{
			active = newActive;
		}
	}

	/**
	 * Only the first hide after wasHidden is cleared deactivates the game.
	 */
	protected final void hideNotify()
	{
		if( !wasHidden )
		{
			wasHidden = true;
			setActive( false );
		}
	}
	
	protected final void showNotify()
	{
		setActive( true );
	}

}
