package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Item de menu
public final class MenuItem extends Widget
{
	// Construtor privado para impedir uso
	private MenuItem()
	{
		// Leaves position and size at the Widget defaults.
		text = null;
		prefix = '-';
	}

	// Construtor público
	public MenuItem( int x, int y, short width, short height, String text, char prefix )
	{
		// Obtém referência ao tema padrão
		UiTheme theme = UiTheme.getInstance();

		// Corrige altura do item para que o número de linhas seja inteiro
		Image img = theme.getTopLeftImage( (byte)0 );
        // Trims the height so the body holds a whole number of middle rows. For example, top 6,
        // bottom 6, middle 4 and height 31 give dh = 19 % 4 = 3. Then y moves down (3 + 1) / 2 = 2
        // and the height becomes 28.
        short dh = (short)img.getHeight();
        img = theme.getBottomLeftImage( (byte)0 );
        dh += img.getHeight();
        img = theme.getMidLeftImage( (byte)0 );
        dh = (short)( ( height - dh ) % img.getHeight() );
        y = (short)( y + ( dh + 1 ) / 2 );
        height -= dh;

		// Inicializa os campos
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.text = text;
		this.prefix = prefix;
		setFocused( false );
	}

	// Aumenta ou diminui a altura de um item quando ele é selecionado ou desselecionado, otimizando o espaço disponível
	public final short applySelection( boolean selected, byte emptyRows )
	{
		short reduction = 0;

		// Altera o estado do item se necessário
		if ( selected != this.selected )
		{
			// Altera estado
			this.selected = selected;

			// Calcula a redução da altura do item
			Image img = UiTheme.getInstance().getMidLeftImage( (byte)0 );
			// Rounds emptyRows up to a multiple of the middle-row height. For example, 5 with rows
			// of 4 gives 8. Zero or a negative value gives 0.
			for ( ; reduction < emptyRows; reduction += img.getHeight() );

			// Reduz ou restaura a altura original do item conforme o estado
			if ( selected )
			{
				// The original height is saved so that deselecting restores it. The amount
				// returned then is how much the item grew back. An unchanged state returns 0.
				savedHeight = (short)height;
				height -= reduction;
			}
			else
			{
				reduction = (short)( savedHeight - height );
				height = savedHeight;
			}
		}

		return reduction;
	}

	// Associa uma dica a esse item
	public final void setHint( String hint )
	{
		// A new or null hint drops the icon. Setting the same hint again keeps it.
		if ( hint == null || !hint.equals( this.hint ) )
		{
			this.hint = null;
			this.icon = null;
		}

		this.hint = hint;
	}

	// Retorna a posição Y do texto dentro do item
	public final short getTextY()
	{
		UiTheme theme = UiTheme.getInstance();
		Font f = theme.getItemFont( (short)height );
		// Distance from the item top to the text baseline, leaving two margins below.
		short labelY = (short)( height - f.getBaselinePosition() - theme.getMargin() * 2 );

		return labelY;
	}

	// Desenha o item de menu
	public final void paint( Graphics g )
	{
		// Obtém referência às configurações do tema padrão
        short x0 = (short)x;
        short y0 = (short)y;
        short dx = (short)width;
        short dy = (short)height;
		UiTheme theme = UiTheme.getInstance();

		// Translada o contexto gráfico caso o item esteja em foco
		byte xOutline = 0, yOutline = 0;
		Image outlineStrip = null;
		if ( focused )
		{
			xOutline = theme.getPaddingSmall();
			yOutline = theme.getPaddingLarge();
			outlineStrip = theme.getIconImage();

			// The outline shifts outward from the anchored side and upward. The same condition
			// must undo it at the end of paint.
			if ( x > dx )
				g.translate( xOutline, -yOutline );
			else
				g.translate( -xOutline, -yOutline );
		}

		// Define deslocamento do gradiente, independente do contexto
		int grad_off = 0;
		// With fewer than 3 alpha levels, the top and bottom bands start one pixel in.
		if ( theme.alphaLevels < 3 )
			grad_off = 1;

		// Item posicionado à esquerda?
		if ( x > dx )
		{
			int primaryTopLeft = 0, primaryMidLeft = 0, primaryBottomLeft = 0;
			Image outlineTop = null, outlineMid = null, outlineBottom = null;

			// O item está em foco?
			if ( focused )
			{
				primaryTopLeft = 1;
				outlineTop = theme.getTopLeftImage( (byte)2 );
				primaryMidLeft = 1;
				outlineMid = theme.getMidLeftImage( (byte)2 );
				primaryBottomLeft = 1;
				outlineBottom = theme.getBottomLeftImage( (byte)2 );
			}

			// Obtém imagens das bordas
			Image topLeft = theme.getTopLeftImage( (byte)primaryTopLeft );
			Image midLeft = theme.getMidLeftImage( (byte)primaryMidLeft );
			Image bottomLeft = theme.getBottomLeftImage( (byte)primaryBottomLeft );
			byte margin = theme.getMargin();

			// Cálculos relativos ao gradiente
			short slant = (short)( 2 + ( dy - ( topLeft.getHeight() + bottomLeft.getHeight() ) ) / midLeft.getHeight() );
			short bodyWidth = (short)( dx - topLeft.getWidth() - slant + 1 );
			short bodyX = (short)( x0 - bodyWidth );

			// Preenche a área superior do item
			g.setColor( 0x00FF00 );
			g.fillRect( bodyX, y0 + grad_off, bodyWidth, margin - grad_off );

			// Desenha o corpo do item
			g.setColor( focused ? 0x4040D0 : 0x31319C );
			if ( focused )
				g.drawImage( outlineTop, bodyX - xOutline, y0 + yOutline, Graphics.TOP | Graphics.RIGHT );
			g.drawImage( topLeft, bodyX, y0, Graphics.TOP | Graphics.RIGHT );
			short cx = (short)( bodyX - 1 );
			short cy = (short)( y0 + topLeft.getHeight() );
			short k;
			// Each middle row moves the edge one pixel left. The fill next to it widens by one
			// pixel to close the gap.
			for ( k = 1; slant > k + 1; k++ )
			{
				if ( focused )
					g.drawImage( outlineMid, cx - xOutline, cy + yOutline, Graphics.TOP | Graphics.RIGHT );
				g.drawImage( midLeft, cx, cy, Graphics.TOP | Graphics.RIGHT );
				g.fillRect( cx, cy, k, midLeft.getHeight() );

				cx--;
				cy += midLeft.getHeight();
			}
			if ( focused )
			{
				short ox = (short)( cx - xOutline );
				g.drawImage( outlineBottom, ox, cy + yOutline, Graphics.TOP | Graphics.RIGHT );
				short oy = (short)( cy + yOutline + outlineBottom.getHeight() - outlineStrip.getHeight() );
				// Tiles the focus strip along the bottom edge until it reaches the right edge x0.
				for ( ; ox < x0; ox += outlineStrip.getWidth() )
					g.drawImage( outlineStrip, ox, oy, Graphics.TOP | Graphics.LEFT );
			}
			g.fillRect( cx + k, y0 + margin, bodyWidth, dy - margin * 2 );
			g.drawImage( bottomLeft, cx, cy, Graphics.TOP | Graphics.RIGHT );
			g.fillRect( cx, cy, k, bottomLeft.getHeight() - margin );

			// Preenche a área inferior do item
			g.setColor( 0x00FF00 );
			g.fillRect( cx, y0 + dy - margin, bodyWidth + slant, margin - grad_off );

			// Desenha um prefixo, se houver
			if ( prefix != ' ' )
			{
				g.setColor( 0xBBBBBB );
				g.setFont( theme.getPlainFont() );
				g.drawChar( prefix, x0 - margin, y0 + margin, Graphics.TOP | Graphics.RIGHT );
			}

			// Converte a coordenada X para o canto esquerdo do item
			x0 -= dx;
		}

		// Item está posicionado à direita
		else
		{
			int primaryTopRight = 0, primaryMidRight = 0, primaryBottomRight = 0;
			Image outlineTop = null, outlineMid = null, outlineBottom = null;

			// O item está em foco?
			if ( focused )
			{
				primaryTopRight = 1;
				outlineTop = theme.getTopRightImage( (byte)2 );
				primaryMidRight = 1;
				outlineMid = theme.getMidRightImage( (byte)2 );
				primaryBottomRight = 1;
				outlineBottom = theme.getBottomRightImage( (byte)2 );
			}

			// Obtém imagens das bordas
			Image topRight = theme.getTopRightImage( (byte)primaryTopRight );
			Image midRight = theme.getMidRightImage( (byte)primaryMidRight );
			Image bottomRight = theme.getBottomRightImage( (byte)primaryBottomRight );
			byte margin = theme.getMargin();

			// Cálculos relativos ao gradiente
			short slant = (short)( 2 + ( dy - ( topRight.getHeight() + bottomRight.getHeight() ) ) / midRight.getHeight() );
			// In this layout the slant grows to the right of bodyWidth, so bodyWidth does not subtract
			// slant.
			short bodyWidth = (short)( dx - topRight.getWidth() );

			// Preenche a área superior do item
			g.setColor( 0x00FF00 );
			g.fillRect( x0, y0 + grad_off, bodyWidth, margin - grad_off );

			// Define cor do corpo do item
			g.setColor( focused ? 0x4040D0 : 0x31319C );

			// Desenha o corpo do item
			short cx = (short)( x0 + bodyWidth );
			short cy = y0;
			if ( focused )
				g.drawImage( outlineTop, cx + xOutline, cy + yOutline, Graphics.TOP | Graphics.LEFT );
			g.drawImage( topRight, cx, cy, Graphics.TOP | Graphics.LEFT );
			g.fillRect( cx - slant, cy + margin, slant, topRight.getHeight() - margin );
			cx--;
			cy += topRight.getHeight();
			short k;
			// k counts down, so the fill beside the edge narrows as the edge moves left.
			for ( k = (short)( slant - 1 ); k > 1; k-- )
			{
				if ( focused )
					g.drawImage( outlineMid, cx + xOutline, cy + yOutline, Graphics.TOP | Graphics.LEFT );
				g.drawImage( midRight, cx, cy, Graphics.TOP | Graphics.LEFT );
				g.fillRect( cx - k, cy, k, midRight.getHeight() );

				cx--;
				cy += midRight.getHeight();
			}
			if ( focused )
			{
				short ox = (short)( cx + xOutline );
				g.drawImage( outlineBottom, ox, cy + yOutline, Graphics.TOP | Graphics.LEFT );
				short oy = (short)( cy + yOutline + outlineBottom.getHeight() - outlineStrip.getHeight() );
				for ( ; ox > x0; ox -= outlineStrip.getWidth() )
					g.drawImage( outlineStrip, ox, oy, Graphics.TOP | Graphics.RIGHT );
			}
			g.fillRect( x0, y0 + margin, cx - x0, dy - margin * 2 );
			g.drawImage( bottomRight, cx, cy, Graphics.TOP | Graphics.LEFT );

			// Preenche a área inferior do item
			g.setColor( 0x00FF00 );
			g.fillRect( x0, y0 + dy - margin, cx - x0, margin - grad_off );

			// Desenha um prefixo, se houver
			if ( prefix != ' ' )
			{
				g.setColor( 0xBBBBBB );
				g.setFont( theme.getPlainFont() );
				g.drawChar( prefix, x0 + margin, y0 + margin, Graphics.TOP | Graphics.LEFT );
			}
		}

		// Calcula a posição do texto e desenha o ícone caso necessário
		short tx = theme.getTextInset( dy );
		short tAnchor;
		// Text is anchored against the slanted side, past the slant, with the side test of the body.
		if ( x <= dx )
		{
			tx = (short)( x0 + dx - tx );
			tAnchor = Graphics.RIGHT;
		}
		else
		{
			tx = (short)( x0 + tx );
			tAnchor = Graphics.LEFT;
		}
		if ( selected && icon != null )
			g.drawImage( icon, tx + theme.getBorderWidth(), y0 + theme.getMargin() + theme.getBorderWidth(), tAnchor | Graphics.TOP );

		// Desenha o texto do item se houver
		if ( text != null )
		{
			Font textFont;

			// Configura cor e fonte da legenda
			if ( focused )
			{
				textFont = theme.getTitleFont( dy );
				g.setColor( 0xFFFFFF );
			}
			else
			{
				textFont = theme.getItemFont( dy );
				g.setColor( 0xBFBFBF );
			}
			g.setFont( textFont );

			// Imprime o texto do item numa única linha
			int tOffset;
			// Only the first pipe splits the text. Any later pipes stay in the second line.
			if ( ( tOffset = text.indexOf( "|" ) ) < 0 )
			{
				if ( selected )
					g.drawString( text, tx, y0 + ( dy - ( 2 * theme.getMargin() ) - 1 ), tAnchor | Graphics.BASELINE );
				else
					g.drawString( text, tx, y0 + ( dy - textFont.getHeight() ) / 2, tAnchor | Graphics.TOP );
			}

			// Dois textos
			else
			{
				String s1 = text.substring( 0, tOffset ), s2 = text.substring( tOffset + 1 );
				// Half the font's descent, rounded up. It keeps both lines centred around the
				// middle of the item.
				byte sOffset = (byte)( ( textFont.getHeight() - textFont.getBaselinePosition() + 1 ) / 2 );
				byte lineOffset = sOffset;
				// Items shorter than two text lines plus margins get lineOffset 1, which pulls the
				// lines tight around the middle.
				if ( dy < 2 * ( textFont.getHeight() + theme.getMargin() ) )
					lineOffset = 1;
				g.drawString( s1, tx, y0 + dy / 2 - sOffset - lineOffset, tAnchor | Graphics.BASELINE );
				g.drawString( s2, tx, y0 + dy / 2 - sOffset + lineOffset, tAnchor | Graphics.TOP );
			}
		}

		// Restaura coordenadas do contexto, se necessário
		if ( focused )
		{
			// Mirrors the translation applied at the top of paint. Both must use the same
			// condition.
			if ( x > dx )
				g.translate( -xOutline, yOutline );
			else
				g.translate( xOutline, yOutline );
		}
	}

	// Flag que indica se este item está em estado selecionado ou não
	public boolean selected = false;

	// Dica sobre o item de menu
	public String hint = null;

	// Ícone do item de menu
	public Image icon = null;

	// Armazena a altura original do menu
	private short savedHeight;

	// Armazena o texto do item
	public String text = null;

	// Armazena o prefixo do item
	private char prefix;

}
