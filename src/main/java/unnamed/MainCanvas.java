package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Tela principal da aplicação
public final class MainCanvas extends Canvas
{
	// Construtor público padrão
	public MainCanvas()
	{
		// Full screen mode gives paint the whole display, with no title or command area.
		setFullScreenMode( true );
	}

    // Pinta a tela do aparelho
	public final void paint( Graphics g )
	{
	}

}
