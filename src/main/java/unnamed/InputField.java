package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import wit.mobileatm.core.TMB;

// Caixa de texto das telas de pedido, formulário e lista
public final class InputField extends Widget
{
	// Construtor público
	public InputField( short x, short y, short width, short height )
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		fullHeight = height;
		setTitle( "" );
	}

	// Define o texto exibido
	public final void setTitle( String text )
	{
		// "|" starts a new line, "{}" is an input field on a line of its own and "{#text}" a choice
		// line. A new title starts with empty values, no command and the field's own height.
		title = ( text == null ) ? "" : text;
		height = fullHeight;
		label = null;
		top = 0;

		UiTheme theme = UiTheme.getInstance();
		breaker.font = theme.getPlainFont();
		short lineWidth = (short)( width - 4 * theme.getMargin() );
		rows = new Vector();
		rowSlots = new Vector();
		Vector choices = new Vector();
		StringBuffer line = new StringBuffer();

		for ( int i = 0; i < title.length(); i++ )
		{
			char c = title.charAt( i );
			int end;
			if ( c == '|' )
			{
				addRows( line.toString(), -1, lineWidth );
				line.setLength( 0 );
			}
			else if ( c == '{' && ( end = title.indexOf( '}', i ) ) > i )
			{
				addRows( line.toString(), -1, lineWidth );
				line.setLength( 0 );
				// Um campo ocupa uma linha; uma escolha, as linhas do seu texto
				boolean choice = title.charAt( i + 1 ) == '#';
				if ( choice )
					addRows( title.substring( i + 2, end ), choices.size(), lineWidth );
				else
				{
					rows.addElement( "" );
					rowSlots.addElement( new Integer( choices.size() ) );
				}
				choices.addElement( choice ? Boolean.TRUE : Boolean.FALSE );
				i = end;
			}
			else
				line.append( c );
		}
		addRows( line.toString(), -1, lineWidth );

		values = new String[ choices.size() ];
		this.choices = new boolean[ choices.size() ];
		for ( int s = 0; s < values.length; s++ )
		{
			values[s] = "";
			this.choices[s] = ( (Boolean)choices.elementAt( s ) ).booleanValue();
		}
		current = -1;
		focusFirst();
	}

	// Exibe a mensagem de uma resposta no lugar do texto, ou depois dele
	public final void setMessage( String message, boolean append )
	{
		// A reply without MSG leaves the text as it is.
		if ( message != null )
			setTitle( append ? title + "|" + message : message );
	}

	// Retorna os valores dos campos, na ordem do texto
	public final Vector getValues()
	{
		Vector result = new Vector( values.length );
		for ( int s = 0; s < values.length; s++ )
			result.addElement( values[s] );
		return result;
	}

	// Define o valor de um campo, ou o valor devolvido por uma escolha
	public final void setValue( int index, String value )
	{
		// An index the title has no field for is ignored. A choice without a value cannot be
		// selected.
		if ( index < 0 || index >= values.length )
			return;
		values[index] = ( value == null ) ? "" : value;
		if ( current < 0 || !isSelectable( current ) )
			focusFirst();
	}

	// Retorna o valor da escolha em foco
	public final String getText()
	{
		return ( current < 0 ) ? null : values[current];
	}

	// Informa se o item se interessa pela tecla
	public final boolean acceptsKey( int key )
	{
		boolean field = current >= 0 && !choices[current];

		// Digits go into the focused field and are not handled further.
		if ( key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9 )
		{
			if ( !field )
				return true;
			values[current] += (char)key;
			return false;
		}
		if ( key == MainCanvas2.clearKeyCode )
		{
			if ( field && values[current].length() > 0 )
				values[current] = values[current].substring( 0, values[current].length() - 1 );
			return false;
		}
		// Select in a field moves the focus to the default button, whose command then fires. On a
		// choice it fires the command of this field.
		if ( key == MainCanvas2.selectKeyCode )
		{
			if ( !field )
				return current >= 0;
			if ( defaultButton == null || !defaultButton.selectable )
				return false;
			setFocused( false );
			defaultButton.setFocused( true );
			return true;
		}

		int action;
		if ( key == MainCanvas2.motoUpKeyCode )
			action = Canvas.UP;
		else if ( key == MainCanvas2.motoDownKeyCode )
			action = Canvas.DOWN;
		else
			action = TMB.getInstance().getTMBScreen().getGameAction( key );

		// Up and down move between fields and choices; past the first or the last the focus may
		// leave for the buttons.
		if ( action == Canvas.UP || action == Canvas.DOWN )
		{
			int step = ( action == Canvas.UP ) ? -1 : 1;
			for ( int s = current + step; s >= 0 && s < values.length; s += step )
			{
				if ( isSelectable( s ) )
				{
					current = s;
					return false;
				}
			}
		}
		return true;
	}

	// Põe o foco no campo ou na escolha sob o ponteiro
	public final boolean acceptsPointer( short x, short y )
	{
		int row = top + ( y - this.y - UiTheme.getInstance().getMargin() ) / getLineHeight();
		if ( row >= 0 && row < rows.size() )
		{
			int slot = ( (Integer)rowSlots.elementAt( row ) ).intValue();
			if ( slot >= 0 && isSelectable( slot ) )
				current = slot;
		}
		return true;
	}

	// Desenha a caixa, o texto e os campos
	public final void paint( Graphics g )
	{
		UiTheme theme = UiTheme.getInstance();
		Font font = breaker.font;
		int margin = theme.getMargin();
		int lineHeight = getLineHeight();

		g.setColor( 0xFFFFFF );
		g.fillRect( x, y, width, height );
		g.setColor( focused ? 0x4040D0 : 0x31319C );
		g.drawRect( x, y, width - 1, height - 1 );

		// Scrolls so that the rows of the focused field or choice are shown
		int shown = ( height - 2 * margin ) / lineHeight;
		for ( int r = 0; r < rows.size(); r++ )
		{
			if ( ( (Integer)rowSlots.elementAt( r ) ).intValue() != current || current < 0 )
				continue;
			if ( r < top )
				top = r;
			else if ( r >= top + shown )
				top = r - shown + 1;
		}

		g.setFont( font );
		for ( int r = top; r < rows.size() && r < top + shown; r++ )
		{
			int slot = ( (Integer)rowSlots.elementAt( r ) ).intValue();
			int rowY = y + margin + ( r - top ) * lineHeight;
			boolean marked = focused && slot >= 0 && slot == current;
			if ( slot >= 0 && !choices[slot] )
			{
				g.setColor( marked ? 0x4040D0 : 0x808080 );
				g.drawRect( x + margin, rowY, width - 2 * margin - 1, font.getHeight() );
				g.setColor( 0x000000 );
				g.drawString( values[slot] + ( marked ? "_" : "" ), x + 2 * margin, rowY + 1, Graphics.TOP | Graphics.LEFT );
			}
			else
			{
				if ( marked )
				{
					g.setColor( 0x4040D0 );
					g.fillRect( x + margin, rowY, width - 2 * margin, lineHeight );
					g.setColor( 0xFFFFFF );
				}
				else
					g.setColor( ( slot >= 0 && values[slot].length() == 0 ) ? 0x808080 : 0x000000 );
				g.drawString( (String)rows.elementAt( r ), x + 2 * margin, rowY, Graphics.TOP | Graphics.LEFT );
			}
		}
	}

	// Quebra um bloco de texto em linhas da largura dada
	private final void addRows( String text, int slot, short lineWidth )
	{
		text = text.trim();
		breaker.text = text;
		short i = 0;
		while ( i < text.length() )
		{
			rows.addElement( breaker.nextLine( lineWidth, i, (short)text.length() ) );
			rowSlots.addElement( new Integer( slot ) );
			// nextLine does not skip the spaces that end the text, so they are skipped here
			for ( i = breaker.lineEnd; i < text.length() && text.charAt( i ) == ' '; i++ );
		}
	}

	// Informa se um campo ou escolha pode receber o foco
	private final boolean isSelectable( int slot )
	{
		return !choices[slot] || values[slot].length() > 0;
	}

	// Põe o foco no primeiro campo ou escolha selecionável
	private final void focusFirst()
	{
		for ( int s = 0; s < values.length; s++ )
		{
			if ( isSelectable( s ) )
			{
				current = s;
				return;
			}
		}
	}

	// Retorna a altura de uma linha
	private final int getLineHeight()
	{
		return breaker.font.getHeight() + UiTheme.getInstance().getMargin();
	}

	// Botão acionado pela tecla de seleção num campo
	public Widget defaultButton = null;

	// Altura original do campo
	private final int fullHeight;

	// Texto atual, com as marcas dos campos
	String title;

	// Linhas exibidas e o campo ou escolha de cada uma (-1 para texto)
	private Vector rows;
	private Vector rowSlots;

	// Valores dos campos e escolhas, e quais são escolhas
	private String[] values;
	private boolean[] choices;

	// Campo ou escolha em foco (-1 se não há)
	private int current = -1;

	// Primeira linha exibida
	private int top = 0;

	// Quebra de linhas do texto
	private final LineBreaker breaker = new LineBreaker();
}
