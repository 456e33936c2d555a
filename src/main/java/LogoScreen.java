/*
 * Shows a logo image centred on a black full-screen canvas. Any key release restarts the
 * background music when sound is on, then shows a freshly built main menu of the owning MIDlet.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScreen extends Canvas
{

    private Realtor owner;
    
	private Image logo;

	private int width;

	private int height;

	public LogoScreen(Realtor ower)
	{
		this.owner=ower;
		
		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();

		try
		{
			logo = Image.createImage("/logo.png");
		}
		catch (IOException e)
		{
			System.out.println(e.getMessage());
		}
	}

	public void keyReleased(int keyCode)
	{
		if (owner.sound==1)
		{
			try{
				owner.p.setMediaTime(0);
				owner.p.start();
			  }catch (Exception e) {
				}
		  }
		
		owner.setMenu(owner.new MainMenu());
		owner.getDisplay().setCurrent(owner.getMenu());
	}

	public void paint(Graphics g)
	{
		// Height may grow if the canvas later reports a taller size; width keeps the value read in
		// the constructor.
		if (height < this.getHeight())
			height = this.getHeight();
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		g.drawImage(logo, width / 2, height / 2, Graphics.HCENTER
				| Graphics.VCENTER);

	}

}
